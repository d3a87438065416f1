/*
 * Holds the facts about one physical network that decide whether the tunnel must be rebuilt.
 * Address lists are normalized at construction. As a result, equals, which ServiceAction uses to
 * detect a changed network, ignores order and duplicates, and hashCode covers the same fields.
 */
package app.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

// Immutable facts about one physical network: DNS servers, addresses, interface and metering.
public final class NetworkConfig {
    public final String networkId;
    public final List<String> dnsServers;
    public final List<String> addresses;
    public final String interfaceName;
    public final boolean metered;

    public NetworkConfig(
            String networkId,
            ArrayList<String> dnsServers,
            String interfaceName,
            boolean metered,
            ArrayList<String> addresses) {
        // A null networkId throws NullPointerException here and an empty one throws
        // IllegalArgumentException. interfaceName may be null, which equals handles through
        // Objects.equals.
        if (networkId.isEmpty()) throw new IllegalArgumentException("Physical network ID is required");
        this.networkId = networkId;
        this.dnsServers = normalizeAddresses(dnsServers);
        this.addresses = normalizeAddresses(addresses);
        this.interfaceName = interfaceName;
        this.metered = metered;
    }

    public static List<String> normalizeAddresses(ArrayList<String> values) {
        TreeSet<String> unique = new TreeSet<>();
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException("Network address is empty");
            }
            unique.add(value);
        }
        // The copy detaches the result from the caller's list, so later edits to that list do not
        // change this config.
        return Collections.unmodifiableList(new ArrayList<>(unique));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NetworkConfig)) return false;
        NetworkConfig config = (NetworkConfig) other;
        return networkId.equals(config.networkId)
                && dnsServers.equals(config.dnsServers)
                && addresses.equals(config.addresses)
                && Objects.equals(interfaceName, config.interfaceName)
                && metered == config.metered;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(networkId, dnsServers, addresses, interfaceName, metered);
    }
}
