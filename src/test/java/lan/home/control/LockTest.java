/*
 * Tests the fingerprint lock with fingerprint login enabled and a stored session: the app starts
 * with the WebView hidden behind the lock screen. A successful prompt unlocks it; a cancelled one
 * can be asked again from the unlock button. Choosing the password instead drops the session and
 * its cookie and loads the portal. Being stopped for more than thirty seconds locks it again, and
 * while locked, back leaves the app and the home button stays hidden.
 */
package lan.home.control;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Job 8: the fingerprint lock (and what it does to jobs 5 and 7). The app's classes are
// instrumented here so that their clock is Robolectric's.
@Config(instrumentedPackages = "lan.home.control")
public class LockTest extends AppTest {
    @Before public void signedInWithFingerprint() {
        // Both settings are committed before start, since the lock is decided as the activity
        // comes up.
        prefs.edit().putBoolean("fp", true).putBoolean("session", true).commit();
        ShadowBiometricManager bm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Without this the device would report no usable fingerprint.
        bm.setCanAuthenticate(true);
    }

    /**
     * Locked means the WebView is not shown while the lock screen, child 2, is.
     */
    boolean locked() { return web.getVisibility() != View.VISIBLE && root.getChildAt(2).getVisibility() == View.VISIBLE; }

    @Test public void startsLockedAndFingerprintUnlocks() {
        start(null);
        assertTrue(locked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked());
    }

    @Test public void dismissedPromptCanBeAskedAgainFromUnlockButton() {
        start(null);
        // A cancelled prompt leaves the app locked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "cancelled");
        idle();
        assertTrue(locked());
        ((ViewGroup) root.getChildAt(2)).getChildAt(2).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked());
    }

    @Test public void passwordInsteadDropsSessionAndLoadsPortal() {
        CookieManager.getInstance().setCookie(PORTAL, "sid=1");
        start(null);
        // Loading a blank page first shows that the later last-loaded URL comes from the password
        // button.
        web.loadUrl("about:blank");
        ((ViewGroup) root.getChildAt(2)).getChildAt(3).performClick();
        assertFalse(locked());
        assertFalse(prefs.getBoolean("session", true));
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
    }

    @Test public void relocksOnlyAfterMoreThanThirtySecondsStopped() {
        start(null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        ctl.pause().stop();
        // Instrumenting the app's package makes this advance the clock the app reads on restart;
        // 29 seconds stays unlocked and 31 locks, so the limit lies in between.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        ctl.restart().resume();
        assertFalse(locked());
        ctl.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        ctl.restart().resume();
        assertTrue(locked());
    }

    @Test public void whileLockedBackLeavesAndHomeButtonStaysHidden() {
        start(null);
        // With history available, back still does not go back while locked, and visiting another
        // site does not show the home button.
        sweb.setCanGoBack(true);
        client().doUpdateVisitedHistory(web, "https://other.example/", false);
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
        act.onBackPressed();
        assertEquals(0, sweb.getGoBackInvocations());
        assertTrue(act.isFinishing());
    }
}
