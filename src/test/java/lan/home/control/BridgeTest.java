/*
 * Tests the page bridge: session and fingerprint settings are stored only while the top frame is
 * the portal, the device name is cleaned of unwanted characters and shortened, and printing works
 * only from a portal page.
 */
package lan.home.control;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Jobs 9 and 15: the page bridge's session, device and print calls.
public class BridgeTest extends AppTest {
    @Test public void portalSetsSessionAndFingerprintAndReadsDevice() {
        // Set before start so the bridge reads the model as set here.
        ShadowBuild.setModel("Pixel 8");
        start(null);
        at(PORTAL + "login");
        bridge.loggedIn();
        bridge.setFingerprint(true);
        assertTrue(prefs.getBoolean("session", false));
        assertTrue(bridge.fingerprintOn());
        // The reported version is the installed version name.
        assertEquals("3.2", bridge.appVersion());
        assertEquals("Pixel 8", bridge.deviceName());
        bridge.haptic();
        bridge.loggedOut();
        assertFalse(prefs.getBoolean("session", true));
    }

    @Test public void settersDoNothingOffThePortal() {
        start(null);
        at("https://nas.homelab.example/");
        bridge.loggedIn();
        bridge.setFingerprint(true);
        bridge.setVpnAuto(false);
        // None of the three keys is written while the top frame is off the portal.
        assertFalse(prefs.contains("session") || prefs.contains("fp") || prefs.contains("vpnauto"));
    }

    @Test public void deviceNameIsCleaned() {
        start(null);
        ShadowBuild.setModel("SM-G991B/DS");
        // The slash is dropped.
        assertEquals("SM-G991BDS", bridge.deviceName());
        ShadowBuild.setModel("Galaxy Tab S9 FE+ 5G Ultra");
        // With the plus removed, the name is cut to its first 18 characters, ending in the 5 of
        // 5G.
        assertEquals("Galaxy Tab S9 FE 5", bridge.deviceName());
        ShadowBuild.setModel("+/+");
        // When nothing is left after cleaning, the name falls back to Phone.
        assertEquals("Phone", bridge.deviceName());
    }

    // Robolectric has no print service: this records what the app hands to the PrintManager.
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static, so it outlives one test; the test resets it before use.
         */
        static String job;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes at) {
            job = name;
            return null;
        }
    }

    @Config(shadows = PrintRecorder.class)
    @Test public void printsOnlyThePortalPage() {
        start(null);
        PrintRecorder.job = null;
        at("https://nas.homelab.example/");
        bridge.print();
        // Idling runs any work the bridge queued on the main looper before the recorder is read.
        idle();
        assertNull(PrintRecorder.job);
        at(PORTAL + "labels");
        bridge.print();
        idle();
        // The job is named after the page's last path segment, here labels.
        assertTrue(PrintRecorder.job.startsWith("Home Control labels "));
    }
}
