package lan.home.control;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 1 to 7: launch, server address, link policy, offline page, home button, shared links, back.
public class PageTest extends AppTest {
    /**
     * Checks the portal load, the app's user agent suffix, the secure window flag, the bridge, and
     * that history survives the activity being recreated.
     */
    @Test public void launchLoadsPortalWithAppUserAgentAndRestoresState() {
        start(null);
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" HomeControlApp/3.2 android"));
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNotNull(bridge);
        sweb.pushEntryToHistory(PORTAL + "lights");
        // Recreation builds a new activity and views, so attach collects them again.
        ctl.recreate();
        attach();
        assertEquals(PORTAL + "lights", web.getUrl());
    }

    @Test public void storedAppLanAddressIsIgnored() {
        // A stored address of this form is not used; the default portal loads instead.
        prefs.edit().putString("url", "http://app.lan/").commit();
        start(null);
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
    }

    AlertDialog settings() {
        assertTrue(go("hc://settings"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void serverAddressSaveResetAndCancel() {
        start(null);
        AlertDialog d = settings();
        ((EditText) shadowOf(d).getView()).setText(" home.example:8443 ");
        // The entry is trimmed, given an https scheme and a trailing slash, then stored under url
        // and loaded.
        tap(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://home.example:8443/", prefs.getString("url", null));
        assertEquals("https://home.example:8443/", sweb.getLastLoadedUrl());
        // Cancel leaves the stored address as it was.
        tap(settings(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://home.example:8443/", prefs.getString("url", null));
        // Reset removes the stored address, so the default portal loads again.
        tap(settings(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("url"));
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
    }

    @Test public void homeLinksStayAndOthersGoToAnotherApp() {
        start(null);
        // Kept in the app: portal pages, its subdomains, plain http to it, .lan names and private
        // network addresses with or without a port.
        for (String in : new String[]{PORTAL + "devices", "https://nas.homelab.example/", "http://homelab.example/",
                "http://printer.lan/", "http://192.168.0.20/", "http://10.8.0.1:8080/"})
            assertFalse(in, go(in));
        // A name that only ends in the portal's name without a dot boundary, and a non-http
        // scheme, go to another app as ACTION_VIEW.
        for (String out : new String[]{"https://xhomelab.example/", "ftp://homelab.example/"}) {
            assertTrue(out, go(out));
            Intent view = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(out, view.getDataString());
        }
        assertTrue(go("hc://nothing"));
        assertNull(shadowOf(act).getNextStartedActivity());
        // With activity checking on, a link no app can handle gets a message dialog instead of a
        // start.
        shadowOf(act.getApplication()).checkActivities(true);
        assertTrue(go("tel:123"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No app can open"));
    }

    @Test public void offlinePageNamesPortalOrHostAndItsLinksWork() {
        start(null);
        // A main-frame error on the portal shows the offline page with a retry link, which loads
        // the portal again.
        client().onReceivedError(web, req(PORTAL), null);
        String page = sweb.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Can't reach Home Control") && page.contains("Try again"));
        assertTrue(go("hc://retry"));
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
        // An error on another host names that host and offers a way back to the portal.
        client().onReceivedError(web, req("https://cam.homelab.example/live"), null);
        page = sweb.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Can't open cam.homelab.example") && page.contains("Back to Home Control"));
        assertTrue(go("hc://vpn"));
        assertEquals("https://play.google.com/store/apps/details?id=com.wireguard.android",
            shadowOf(act).getNextStartedActivity().getDataString());
        ComponentName wg = new ComponentName("com.wireguard.android", "com.wireguard.android.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(wg);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(wg, launcher);
        assertTrue(go("hc://vpn"));
        assertEquals(wg, shadowOf(act).getNextStartedActivity().getComponent());
    }

    @Test public void homeButtonOnlyOffThePortal() {
        start(null);
        View home = root.getChildAt(1);
        // The home button shows only off the portal, and a tap loads the portal.
        client().doUpdateVisitedHistory(web, "https://nas.homelab.example/files", false);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
        client().doUpdateVisitedHistory(web, PORTAL + "x", false);
        assertEquals(View.GONE, home.getVisibility());
    }

    @Test public void sharedPortalLinkOpensAndOthersAreIgnored() {
        // The manifest routes browsable links to portal pages to MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "devices/3")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
            RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(link);
        assertEquals(PORTAL + "devices/3", sweb.getLastLoadedUrl());
        // A plain-http link and a link to another host are ignored, so the page stays where it
        // was; a portal link is loaded.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://homelab.example/x")));
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        assertEquals(PORTAL + "devices/3", sweb.getLastLoadedUrl());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "scenes")));
        assertEquals(PORTAL + "scenes", sweb.getLastLoadedUrl());
    }

    @Test public void backGoesBackInHistoryElseLeaves() {
        start(null);
        sweb.setCanGoBack(true);
        // With history, back goes back and the app stays; without it, back finishes the app.
        act.onBackPressed();
        assertEquals(1, sweb.getGoBackInvocations());
        assertFalse(act.isFinishing());
        sweb.setCanGoBack(false);
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
