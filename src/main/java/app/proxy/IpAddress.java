/*
 * Holds an IPv4 address as dotted-decimal text together with its prefix length.
 */
package app.proxy;

/** IPv4 地址（点分十进制）与前缀长度。 */
public final class IpAddress {
    public final String address;
    public final int prefixLength;

    public IpAddress(long rawIp, int prefixLength) {
        long mask = 0xFFL;
        this.address = ((rawIp >>> 24) & mask) + "." + ((rawIp >>> 16) & mask) + "." + ((rawIp >>> 8) & mask) + "." + (rawIp & mask);
        this.prefixLength = prefixLength;
    }
}
