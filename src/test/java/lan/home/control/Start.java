/*
 * Starts the app under Robolectric from the manifest's launcher intent and prints what it shows:
 * the loaded URL, the user agent, whether the page is hidden behind the lock, and any dialog that
 * appears. It does not stamp the update check in advance, so the automatic check runs against the
 * server address, and the loop waits for its answer.
 */
package lan.home.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

// The app's start under Robolectric (see README): the launcher activity of the manifest, taken to
// resumed, and what it shows. -Durl=... sets the server address first.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        // Committed before the activity is built, so the address is read as the app starts.
        if (url != null) ctx.getSharedPreferences("hc", Context.MODE_PRIVATE).edit().putString("url", url).commit();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The activity class is taken from the launch intent's component, not named here.
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class), launch).setup().get();
        // The WebView is child 0 of the app's root layout.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("Started " + a.getClass().getName());
        System.out.println("URL: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        System.out.println("Locked: " + (web.getVisibility() != View.VISIBLE));
        // The update check answers from another thread.
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("Dialog: " + shadowOf(d).getTitle() + " - " + shadowOf(d).getMessage());
    }
}
