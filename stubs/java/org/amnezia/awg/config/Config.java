// Stand-in for the AmneziaWG tunnel library's org.amnezia.awg.config.Config (the library is not
// served by any registry). It parses the wg-quick style text the app stores for "awg" connections
// for real: one [Interface] section and [Peer] sections of "Key = Value" lines, '#' comments.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(peers);
    }

    /** Refuses unknown sections and keys, bad values and a missing [Interface] with an IOException. */
    public static Config parse(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Interface iface = null;
        List<Peer> peers = new ArrayList<>();
        Object section = null;
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new IOException("Line " + number + ": a second [Interface]");
                section = iface = new Interface();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                Peer peer = new Peer();
                peers.add(peer);
                section = peer;
            } else {
                int equals = line.indexOf('=');
                if (section == null || equals <= 0) throw new IOException("Line " + number + " does not parse");
                String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(equals + 1).trim();
                try {
                    if (section == iface) iface.set(key, value);
                    else ((Peer) section).set(key, value);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Line " + number + ": " + e.getMessage());
                }
            }
        }
        if (iface == null || iface.privateKey == null) throw new IOException("The [Interface] with a PrivateKey is missing");
        for (Peer peer : peers) {
            if (peer.publicKey == null) throw new IOException("A [Peer] has no PublicKey");
        }
        return new Config(iface, peers);
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** The UAPI "set" text the backend takes; endpoints are resolved to addresses here. */
    public String toAwgUserspaceString() throws IOException {
        StringBuilder out = new StringBuilder();
        iface.userspace(out);
        out.append("replace_peers=true\n");
        for (Peer peer : peers) peer.userspace(out);
        return out.toString();
    }

    /** A WireGuard key: base64 of 32 bytes, given as the hex UAPI wants. */
    static String key(String value) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length != 32) throw new IllegalArgumentException("not a key: " + value);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** An IP literal; names are refused so that parsing never waits on DNS. */
    static InetAddress literal(String value) {
        if (!value.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !value.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
            throw new IllegalArgumentException("not an IP address: " + value);
        }
        try {
            return InetAddress.getByName(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("not an IP address: " + value);
        }
    }

    static int number(String value, int min, int max) {
        try {
            int result = Integer.parseInt(value);
            if (result >= min && result <= max) return result;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("not a number from " + min + " to " + max + ": " + value);
    }

    static String[] list(String value) {
        return value.split("\\s*,\\s*");
    }
}
