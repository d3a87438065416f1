/*
 * Ranking entry for one candidate network: its ID, whether the platform validated it, and the
 * transport priority NetworkSnapshot assigned. A null or empty ID is rejected at construction.
 */
package app.proxy;

public final class PhysicalNetwork {
    public final String networkId;
    public final boolean validated;
    public final int priority;

    public PhysicalNetwork(String networkId, boolean validated, int priority) {
        if (networkId == null || networkId.isEmpty()) {
            throw new IllegalArgumentException("Physical network ID is required");
        }
        this.networkId = networkId;
        this.validated = validated;
        this.priority = priority;
    }
}
