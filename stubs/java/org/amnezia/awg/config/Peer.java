// Stand-in for the AmneziaWG tunnel library's org.amnezia.awg.config.Peer: a parsed [Peer] section
// (PublicKey, PresharedKey, AllowedIPs, Endpoint, PersistentKeepalive).
package org.amnezia.awg.config;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public final class Peer {
    private final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
    private InetEndpoint endpoint;
    private String presharedKey;
    private int keepalive;
    String publicKey;

    public Optional<InetEndpoint> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }

    void set(String key, String value) {
        switch (key) {
            case "publickey":
                publicKey = Config.key(value);
                break;
            case "presharedkey":
                presharedKey = Config.key(value);
                break;
            case "allowedips":
                for (String item : Config.list(value)) allowedIps.add(InetNetwork.parse(item));
                break;
            case "endpoint":
                endpoint = InetEndpoint.parse(value);
                break;
            case "persistentkeepalive":
                keepalive = value.equalsIgnoreCase("off") ? 0 : Config.number(value, 0, 65535);
                break;
            default:
                // Unknown keys throw IllegalArgumentException, where the library's parser throws
                // BadConfigException.
                throw new IllegalArgumentException("unknown key " + key);
        }
    }

    void userspace(StringBuilder out) throws IOException {
        out.append("public_key=").append(publicKey).append('\n');
        if (presharedKey != null) out.append("preshared_key=").append(presharedKey).append('\n');
        if (endpoint != null) {
            // A host that does not resolve throws UnknownHostException here, while the library
            // resolves through getResolved and leaves out an endpoint it cannot resolve.
            InetAddress address = InetAddress.getByName(endpoint.getHost());
            String host = address.getHostAddress();
            out.append("endpoint=").append(address instanceof Inet6Address ? "[" + host + "]" : host)
                    .append(':').append(endpoint.getPort()).append('\n');
        }
        out.append("persistent_keepalive_interval=").append(keepalive).append('\n');
        out.append("replace_allowed_ips=true\n");
        for (InetNetwork network : allowedIps) {
            out.append("allowed_ip=").append(network.getAddress().getHostAddress()).append('/')
                    .append(network.getMask()).append('\n');
        }
    }
}
