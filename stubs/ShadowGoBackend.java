// Stand-in for the tun device under the WireGuard library's GoBackend, which loads Android's native
// wireguard-go library and opens a VPN interface, neither of which Robolectric has. A Robolectric
// shadow (registered in src/test/resources/robolectric.properties): the constructor loads nothing,
// and the tunnel state is kept per tunnel name and reported through Tunnel.onStateChange.
package stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private final Map<String, Tunnel.State> states = new HashMap<>();

    @Implementation
    protected void __constructor__(Context context) {}

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE)
            state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == getState(tunnel)) return state;
        states.put(tunnel.getName(), state);
        tunnel.onStateChange(state);
        return state;
    }
}
