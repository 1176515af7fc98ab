// Stand-in for the AmneziaWG tunnel library's org.amnezia.awg.config.Interface: the parsed
// [Interface] section (addresses, DNS servers, MTU, listen port, private key and the AmneziaWG
// obfuscation values Jc, Jmin, Jmax, S1-S4, H1-H4, I1-I5, J1-J3, Itime, passed on as they are).
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Interface {
    private final Set<InetNetwork> addresses = new LinkedHashSet<>();
    private final Set<InetAddress> dnsServers = new LinkedHashSet<>();
    private final Map<String, String> obfuscation = new LinkedHashMap<>();
    private Integer mtu;
    private Integer listenPort;
    String privateKey;

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Collection<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public Optional<Integer> getMtu() {
        return Optional.ofNullable(mtu);
    }

    void set(String key, String value) {
        switch (key) {
            case "address":
                for (String item : Config.list(value)) addresses.add(InetNetwork.parse(item));
                break;
            case "dns":
                for (String item : Config.list(value)) dnsServers.add(Config.literal(item));
                break;
            case "mtu":
                mtu = Config.number(value, 576, 65535);
                break;
            case "listenport":
                listenPort = Config.number(value, 0, 65535);
                break;
            case "privatekey":
                privateKey = Config.key(value);
                break;
            default:
                if (!key.matches("jc|jmin|jmax|s[1-4]|h[1-4]|i[1-5]|j[1-3]|itime")) {
                    // Unknown keys throw IllegalArgumentException, where the library rejects them
                    // with its checked BadConfigException.
                    throw new IllegalArgumentException("unknown key " + key);
                }
                if (value.isEmpty()) throw new IllegalArgumentException("empty " + key);
                obfuscation.put(key, value);
        }
    }

    void userspace(StringBuilder out) {
        out.append("private_key=").append(privateKey).append('\n');
        if (listenPort != null) out.append("listen_port=").append(listenPort).append('\n');
        for (Map.Entry<String, String> entry : obfuscation.entrySet()) {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
    }
}
