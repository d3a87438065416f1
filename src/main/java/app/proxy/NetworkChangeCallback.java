/*
 * Forwards ConnectivityManager network events to the VPN service as status changes. Every callback
 * calls notifyStatusChanged for both kind 0 and all other kinds. The only kind-specific step is in
 * onLost: kind 0 also checks whether the lost network is the one recorded in the service's
 * currentNetwork.
 */
package app.proxy;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.nordevan.app.MihomoVpnService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final MihomoVpnService service;

    public NetworkChangeCallback(MihomoVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0:
                {
                    service.notifyStatusChanged();
                    break;
                }
            default:
                {
                    service.notifyStatusChanged();
                    break;
                }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
            case 0:
                {
                    service.notifyStatusChanged();
                    break;
                }
            default:
                {
                    service.notifyStatusChanged();
                    break;
                }
        }
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        switch (kind) {
            case 0:
                {
                    service.notifyStatusChanged();
                    break;
                }
            default:
                {
                    service.notifyStatusChanged();
                    break;
                }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0:
                {
                    NetworkSnapshot current = service.currentNetwork;
                    // currentNetwork can be null before any network has been chosen, and in that
                    // case only the status notification is sent.
                    if (current != null && current.network.equals(network)) {
                        // Setting followDefaultNetwork makes the next network check in
                        // ServiceAction action 2 restart the tunnel even if the newly chosen
                        // config is identical. It also makes SocketProtectorImpl protect sockets
                        // without binding them to a specific network.
                        service.followDefaultNetwork = true;
                    }
                    service.notifyStatusChanged();
                    break;
                }
            default:
                {
                    service.notifyStatusChanged();
                    break;
                }
        }
    }
}
