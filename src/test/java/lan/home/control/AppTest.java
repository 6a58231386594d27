/*
 * Base for the app's Robolectric tests: it builds the real MainActivity and reaches its views,
 * WebView client and page bridge the way the page and a person would. Each test first stamps the
 * daily update check as just done, so no test touches the network unless it clears that stamp.
 * start builds the activity and attach collects its parts; attach must run again whenever the
 * activity is recreated. The other helpers drive the WebView client and let main-looper work, or
 * answers from other threads, run before asserting.
 */
package lan.home.control;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Starts the real MainActivity and reaches it the way the page and a person do.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PORTAL = "https://homelab.example/";
    SharedPreferences prefs;
    ActivityController<MainActivity> ctl;
    MainActivity act;
    ViewGroup root;
    WebView web;
    ShadowWebView sweb;
    MainActivity.Bridge bridge;

    // The automatic update check is kept off the network unless a test asks for it.
    @Before public void quietUpdates() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("hc", 0);
        // commit writes synchronously, so the stamp is in place before the activity's automatic
        // check reads it, and the check then falls inside the day gate.
        prefs.edit().putLong("updcheck", System.currentTimeMillis()).commit();
    }

    void start(Intent launch) {
        // setup takes the activity through create, start and resume.
        ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
        attach();
    }

    void attach() {
        act = ctl.get();
        // The app's root layout is the content view's first child; the tests read its child 1 as
        // the home button and child 2 as the lock screen.
        root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        sweb = shadowOf(web);
        // The bridge is the object the app registered for the page under the name HCApp.
        bridge = (MainActivity.Bridge) sweb.getJavascriptInterface("HCApp");
    }

    WebViewClient client() { return sweb.getWebViewClient(); }

    // The top frame is now this page.
    void at(String url) { client().onPageStarted(web, url, null); }

    /**
     * True means the app took the link over instead of letting the WebView load it.
     */
    boolean go(String url) { return client().shouldOverrideUrlLoading(web, req(url)); }

    static WebResourceRequest req(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Taps a dialog button; the dialog hands the tap on through the main looper.
    static void tap(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // Idles the main looper until the app's other threads have answered.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
