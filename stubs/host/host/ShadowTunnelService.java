// Stand-in for the system's VPN calls on a running service under Robolectric (see the class comment).
package host;

import android.net.Network;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for the calls a VpnService makes to the system once its tunnel is up (registered in
 * src/test/resources/robolectric.properties): protect(int) and setUnderlyingNetworks need a device,
 * so they only record what they were given, for tests to read, and report success.
 */
@Implements(VpnService.class)
public class ShadowTunnelService extends ShadowVpnService {
    /** Each descriptor passed to protect(int), in order. */
    public final List<Integer> protectedSockets = new ArrayList<>();
    /** Whether setUnderlyingNetworks was called, and its latest argument (null: the default route). */
    public boolean underlyingNetworksSet;
    public Network[] underlyingNetworks;

    @Implementation
    protected boolean protect(int socket) {
        protectedSockets.add(socket);
        return true;
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        underlyingNetworksSet = true;
        underlyingNetworks = networks;
        return true;
    }
}
