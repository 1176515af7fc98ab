// Stand-in for the AmneziaWG tunnel library's org.amnezia.awg.config.InetNetwork: an address with
// a prefix length, e.g. "10.8.0.2/32" (no prefix means the full length).
package org.amnezia.awg.config;

import java.net.Inet4Address;
import java.net.InetAddress;

public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /**
     * Unlike the library's public parse, which throws ParseException, this one is package-private
     * and reports a bad address or prefix with IllegalArgumentException.
     */
    static InetNetwork parse(String value) {
        int slash = value.indexOf('/');
        InetAddress address = Config.literal(slash < 0 ? value : value.substring(0, slash));
        int full = address instanceof Inet4Address ? 32 : 128;
        return new InetNetwork(address, slash < 0 ? full : Config.number(value.substring(slash + 1), 0, full));
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InetNetwork && address.equals(((InetNetwork) other).address)
                && mask == ((InetNetwork) other).mask;
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + mask;
    }
}
