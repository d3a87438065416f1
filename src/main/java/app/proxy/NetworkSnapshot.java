/*
 * Builds a snapshot of each usable physical network and picks one for the tunnel to run over. For
 * every network that ConnectivityManager reports, it filters by capability and gathers the
 * filtered DNS servers, link addresses, metering and a transport priority. It then records both a
 * ranking entry and the full snapshot, keyed by network ID. The ranking picks one ID and its
 * snapshot is returned, or null when nothing qualifies. ServiceAction passes the current network's
 * ID as preferredNetworkId, so ties keep the tunnel where it is.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

// Multiple physical networks may be present; deterministically choose one data path.
public final class NetworkSnapshot {
    public final Network network;
    public final NetworkConfig config;

    public NetworkSnapshot(Network network, NetworkConfig config) {
        this.network = network;
        this.config = config;
    }

    public static NetworkSnapshot selectBestNetwork(Context context, String preferredNetworkId) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no network can be chosen, so callers get null.
        if (manager == null) return null;
        ArrayList<PhysicalNetwork> candidates = new ArrayList<>();
        HashMap<String, NetworkSnapshot> snapshots = new HashMap<>();
        Network defaultNetwork = manager.getActiveNetwork();
        Network[] networks = manager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            // Only non-VPN networks with internet access are candidates, never our own tunnel.
            if (capabilities == null
                    || properties == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            // The ID is the Network's string form. It keys both the ranking entry and the
            // snapshot, and it is what the active network and preferredNetworkId are compared
            // against.
            String networkId = network.toString();
            // A network counts as metered whenever it lacks NOT_METERED.
            boolean metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            ArrayList<String> dnsServers = new ArrayList<>();
            ArrayList<String> addresses = new ArrayList<>();
            for (InetAddress address : properties.getDnsServers()) {
                String host = address.getHostAddress();
                // Wildcard, loopback, multicast and link-local resolvers, plus one fixed address,
                // are skipped.
                if (address.isAnyLocalAddress()
                        || address.isLoopbackAddress()
                        || address.isMulticastAddress()
                        || address.isLinkLocalAddress()
                        || "172.19.0.2".equals(host)) {
                    continue;
                }
                // Duplicates are dropped and at most 16 servers are kept, in the order the link
                // reports them; NetworkConfig then sorts them.
                if (host != null && !dnsServers.contains(host) && dnsServers.size() < 16) {
                    dnsServers.add(host);
                }
            }
            for (LinkAddress address : properties.getLinkAddresses()) {
                // LinkAddress.toString includes the prefix length, so a changed prefix also makes
                // the config unequal.
                addresses.add(address.toString());
            }
            // Prefer ethernet, then Wi-Fi, then cellular, then other transports.
            int priority =
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 30
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 20
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 10
                    : 0;
            // Only the validation flag and priority go into the ranking entry; the full snapshot
            // is looked up for the winner alone.
            candidates.add(
                    new PhysicalNetwork(
                            networkId,
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                            priority));
            snapshots.put(
                    networkId,
                    new NetworkSnapshot(
                            network,
                            new NetworkConfig(
                                    networkId,
                                    dnsServers,
                                    properties.getInterfaceName(),
                                    metered,
                                    addresses)));
        }
        // The active network wins outright; otherwise compare flag, priority,
        // the preferred ID and finally the ID order.
        String defaultNetworkId = defaultNetwork == null ? null : defaultNetwork.toString();
        PhysicalNetwork best = null;
        for (PhysicalNetwork candidate : candidates) {
            if (candidate == null) continue;
            // The active network wins only if it passed the filters above. When it was skipped,
            // for example as a VPN or a network without internet, no candidate matches and the
            // comparison decides.
            if (candidate.networkId.equals(defaultNetworkId)) {
                best = candidate;
                break;
            }
            if (best == null) {
                best = candidate;
            } else {
                // Order of comparison: validated beats unvalidated, then higher priority wins,
                // then a match with preferredNetworkId, then the lexicographically smaller ID.
                // Example: with no active match, a validated Wi-Fi network (priority 20) beats a
                // validated cellular one (10). Between two validated Wi-Fi networks, the one whose
                // ID is preferred is kept.
                boolean candidateBetter =
                        candidate.validated != best.validated
                                ? candidate.validated
                                : candidate.priority != best.priority
                                        ? candidate.priority > best.priority
                                        : candidate.networkId.equals(preferredNetworkId)
                                                        != best.networkId.equals(preferredNetworkId)
                                                ? candidate.networkId.equals(preferredNetworkId)
                                                : candidate.networkId.compareTo(best.networkId) < 0;
                if (candidateBetter) best = candidate;
            }
        }
        // best is null only when no network passed the filters.
        return best == null ? null : snapshots.get(best.networkId);
    }
}
