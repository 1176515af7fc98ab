// Stand-in for the AmneziaWG tunnel library's org.amnezia.awg.config.InetEndpoint: "host:port" or
// "[IPv6]:port" as written after Endpoint =.
package org.amnezia.awg.config;

public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    static InetEndpoint parse(String value) {
        int colon = value.lastIndexOf(':');
        // Malformed text throws IllegalArgumentException here, while the library's public parse
        // throws its checked ParseException.
        if (colon <= 0) throw new IllegalArgumentException("not host:port: " + value);
        String host = value.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
            Config.literal(host);
        } else if (host.contains(":") || !host.matches("[A-Za-z0-9.-]+")) {
            throw new IllegalArgumentException("not host:port: " + value);
        }
        return new InetEndpoint(host, Config.number(value.substring(colon + 1), 1, 65535));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
