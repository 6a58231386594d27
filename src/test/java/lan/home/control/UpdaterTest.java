/*
 * Tests the update check against a local HTTP server that serves files from a temporary folder,
 * with the app's server address pointed at it. publish writes the version file the app fetches.
 * Together the tests pin the installed version code to 32: code 33 is offered and code 32 is up to
 * date. Automatic checks stay silent and are gated to once a day, while checks the page asks for
 * also report up to date and failures.
 */
package lan.home.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 16: the update check against the portal stand-in.
public class UpdaterTest extends AppTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    HttpServer portal;
    String base;

    @Before public void portal() throws Exception {
        Files.createDirectories(dir.getRoot().toPath().resolve("app"));
        // The port in use is read back from the server's address below.
        portal = PortalServer.start(dir.getRoot().toPath(), 0);
        base = "http://127.0.0.1:" + portal.getAddress().getPort() + "/";
        // The address is stored before start, so the app's checks go to this server.
        prefs.edit().putString("url", base).commit();
    }

    @After public void stop() { portal.stop(0); }

    void publish(String json) throws Exception {
        Path f = dir.getRoot().toPath().resolve("app/version.json");
        Files.write(f, json.getBytes("UTF-8"));
    }

    /**
     * Waits about half a second while idling the main looper, so a background check has time to
     * answer before the test asserts that nothing appeared.
     */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test public void pageCheckOffersNewerVersionAndHandsOnApk() throws Exception {
        // The apk link is relative, so it is resolved against the server address.
        publish("{\"versionCode\": 33, \"versionName\": \"3.3\", \"apk\": \"app/HomeControl-3.3.apk\"}");
        start(null);
        bridge.checkUpdate();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(d).getTitle().toString());
        // The message names the offered version before the installed one.
        assertTrue(shadowOf(d).getMessage().toString().matches(".*3\\.3.*3\\.2.*"));
        tap(d, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(base + "app/HomeControl-3.3.apk", view.getDataString());
    }

    @Test public void upToDateIsToldOnlyWhenThePageAsks() throws Exception {
        publish("{\"versionCode\": 32, \"versionName\": \"3.2\", \"apk\": \"https://elsewhere.example/a.apk\"}");
        // Removing the stamp lets the automatic check on resume get past the day gate.
        prefs.edit().remove("updcheck").commit();
        start(null);   // onResume: automatic check
        settle();
        // An automatic check that finds no newer version shows nothing.
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        bridge.checkUpdate();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("up to date"));
    }

    @Test public void failedCheckIsToldToThePage() throws Exception {
        // A body that is not JSON makes the check fail.
        publish("not json");
        start(null);
        bridge.checkUpdate();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Update check failed", ShadowToast.getTextOfLatestToast());
        // Reset, so the wait below sees only the toast from the second check.
        ShadowToast.reset();
        // With the server stopped, the connection fails and gives the same message.
        portal.stop(0);
        bridge.checkUpdate();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Update check failed", ShadowToast.getTextOfLatestToast());
    }

    @Test public void automaticCheckAsksAtMostOnceADay() throws Exception {
        publish("{\"versionCode\": 33, \"versionName\": \"3.3\", \"apk\": \"a.apk\"}");
        prefs.edit().remove("updcheck").commit();
        start(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.reset();
        // Resume tries again, but the stamp saved by the first check is within the day, so no
        // request is made and no dialog appears.
        ctl.pause().resume();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
