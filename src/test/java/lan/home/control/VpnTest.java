/*
 * Tests the WireGuard controls the page reaches through the bridge: saving a config with a device
 * id, starting the tunnel by answering the VPN consent request that Robolectric records, stopping
 * it, and logging out. Each check waits for the exact onVpnState call last evaluated in the page,
 * then reads bridge.vpnState(). Configs are built from freshly generated WireGuard keys. One test
 * swaps in a GoBackend shadow whose stop throws, after clearing MainActivity's backend so that it
 * is rebuilt under that shadow.
 */
package lan.home.control;

import android.app.Activity;
import android.content.Context;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.KeyPair;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 10: the WireGuard tunnel, from the page bridge to the page's onVpnState.
public class VpnTest extends AppTest {
    /**
     * Builds a config around the given private key and endpoint, with a new random peer public key
     * on each call; a private key such as "bad key" still passes vpnSetConfig and only fails once
     * the tunnel starts.
     */
    static String conf(String privateKey, String endpoint) {
        return "[Interface]\nPrivateKey = " + privateKey + "\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = "
            + new KeyPair().getPublicKey().toBase64() + "\nAllowedIPs = 10.8.0.0/24\nEndpoint = " + endpoint + "\n";
    }
    /**
     * The endpoint host homelab.example is accepted by vpnSetConfig, while vpn.example.org is
     * refused (see configMustBeHomeInterface).
     */
    static final String CONF = conf(new KeyPair().getPrivateKey().toBase64(), "homelab.example:51820");

    // MainActivity keeps the tunnel state in statics: every test starts with it down.
    @Before public void onPortalTunnelDown() throws Exception {
        start(null);
        at(PORTAL + "vpn");
        bridge.vpnStop();
        waitFor(() -> "down".equals(bridge.vpnState()));
    }

    // Starts the tunnel; answers the VPN consent with res.
    void startTunnel(int res) {
        bridge.vpnStart();
        // Relies on vpnStart always asking for consent through startActivityForResult; if nothing
        // was started, consent is null and the next line throws. receiveResult delivers res to the
        // activity as the consent answer.
        ShadowActivity.IntentForResult consent = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(consent.intent, res, null);
    }

    void pageGets(String call) throws Exception {
        // Compares against the last evaluated script only, so a later evaluation that replaces the
        // expected call before the check makes this wait miss it.
        waitFor(() -> call.equals(sweb.getLastEvaluatedJavascript()));
    }

    @Test public void pageConfigStartsAndStopsTunnel() throws Exception {
        assertTrue(bridge.vpnSupported());
        // The 7 is the device id, read back unchanged by vpnDeviceId.
        assertTrue(bridge.vpnSetConfig(CONF, 7));
        assertEquals(7, bridge.vpnDeviceId());
        bridge.setVpnAuto(false);
        assertFalse(bridge.vpnAuto());
        startTunnel(Activity.RESULT_OK);
        pageGets("window.onVpnState&&onVpnState('up','')");
        assertEquals("up", bridge.vpnState());
        bridge.vpnStop();
        pageGets("window.onVpnState&&onVpnState('down','')");
        assertEquals("down", bridge.vpnState());
    }

    @Test public void configMustBeHomeInterface() {
        // A config without the [Interface] header and one with a different endpoint host are both
        // refused, and nothing is stored: no wgconf preference and a device id of -1.
        assertFalse(bridge.vpnSetConfig(CONF.replace("[Interface]", ""), 7));
        assertFalse(bridge.vpnSetConfig(CONF.replace("homelab.example:51820", "vpn.example.org:51820"), 7));
        assertNull(prefs.getString("wgconf", null));
        assertEquals(-1, bridge.vpnDeviceId());
    }

    @Test public void badKeyIsReportedAndTunnelStaysDown() throws Exception {
        assertTrue(bridge.vpnSetConfig(conf("bad key", "homelab.example:51820"), 7));
        startTunnel(Activity.RESULT_OK);
        // The error call must carry a non-empty message: it starts with the error prefix but does
        // not end in an empty second argument.
        waitFor(() -> sweb.getLastEvaluatedJavascript().startsWith("window.onVpnState&&onVpnState('error','")
            && !sweb.getLastEvaluatedJavascript().endsWith("'error','')"));
        assertEquals("down", bridge.vpnState());
    }

    @Test public void refusedConsentIsReported() throws Exception {
        assertTrue(bridge.vpnSetConfig(CONF, 7));
        startTunnel(Activity.RESULT_CANCELED);
        pageGets("window.onVpnState&&onVpnState('error','VPN permission was not given')");
        assertEquals("down", bridge.vpnState());
    }

    @Test public void logoutDropsConfigAndStopsTunnel() throws Exception {
        assertTrue(bridge.vpnSetConfig(CONF, 7));
        startTunnel(Activity.RESULT_OK);
        pageGets("window.onVpnState&&onVpnState('up','')");
        // Logging out clears the whole VPN setup: the tunnel reports down, the device id returns
        // to -1, wgconf is gone and the wgid key is removed.
        bridge.loggedOut();
        pageGets("window.onVpnState&&onVpnState('down','')");
        assertEquals(-1, bridge.vpnDeviceId());
        assertNull(prefs.getString("wgconf", null));
        assertFalse(prefs.contains("wgid"));
    }

    // A tunnel that comes up but fails to go down.
    @Implements(GoBackend.class)
    public static class StopFails {
        /**
         * An empty constructor keeps the backend from loading the native library.
         */
        @Implementation protected void __constructor__(Context context) {}

        @Implementation protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, com.wireguard.config.Config config)
                throws Exception {
            // Every state but UP throws, so a stop always fails with reason UNABLE_TO_START_VPN,
            // whose name the page is expected to receive. Because onStateChange is skipped, the
            // tunnel still counts as up.
            if (state != Tunnel.State.UP) throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
            tunnel.onStateChange(state);
            return state;
        }
    }

    @Config(shadows = StopFails.class)
    @Test public void failedStopIsReportedAndTunnelStaysUp() throws Exception {
        // backend is static (it is read and written with a null target), so clearing it makes the
        // next vpnStart create a GoBackend shadowed by StopFails.
        Field backend = MainActivity.class.getDeclaredField("backend");
        backend.setAccessible(true);
        backend.set(null, null);   // the next start makes a backend with this test's shadow
        try {
            assertTrue(bridge.vpnSetConfig(CONF, 7));
            startTunnel(Activity.RESULT_OK);
            pageGets("window.onVpnState&&onVpnState('up','')");
            bridge.vpnStop();
            pageGets("window.onVpnState&&onVpnState('error','UNABLE_TO_START_VPN')");
            assertEquals("up", bridge.vpnState());
        } finally {
            // Cleared again so that later tests build their backend with the default shadow rather
            // than StopFails.
            backend.set(null, null);
        }
    }
}
