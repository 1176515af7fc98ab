/*
 * Turns one connection response into a collection entry. It checks that the entry belongs to the
 * selected user, supplies a password only when one is needed, converts the entry through
 * ConnectionExport, and embeds credentials into OpenVPN content. It then sets a cleaned display
 * name and test-packs the entry. It also builds and cleans the labels shown for entries.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

/** Completes single connection profiles for a connection collection. */
public final class ConnectionCollectionProfiles {
    private ConnectionCollectionProfiles() {}

    /** Thrown when the selected VPN user's existing password is required. */
    public static final class PasswordRequired extends IOException {
        public PasswordRequired() {
            super("Include this VPN user's existing password");
        }
    }

    public static JSONObject complete(JSONObject connection, String username, String password,
            String displayName) throws Exception {
        boolean passwordBased = PasswordSignIn.passwordBased(connection);
        String login = PasswordSignIn.login(connection);
        if (passwordBased && !login.equals(username)) throw new IOException(
                "The connection belongs to a different VPN user. Select that user again.");
        // If sharing already succeeds with an empty password, the known password is not needed and
        // an empty one is passed instead.
        String usablePassword = passwordBased && PasswordSignIn.share(connection, "") != null
                ? "" : password;
        JSONObject selected = PasswordSignIn.withKnownPassword(connection, username, usablePassword);
        if (passwordBased
                && PasswordSignIn.share(selected, usablePassword) == null) {
            throw new PasswordRequired();
        }
        ConnectionExport export = ConnectionExport.fromResponse(selected);
        JSONObject result = export.pending();
        // The password comes from the entry's "password" field, falling back to the given password
        // and then to an empty string, and must pass InputRules.vpnPassword.
        if (export.protocol.equals("openvpn") && passwordBased) {
            String vpnPassword = selected.optString("password",
                    usablePassword != null ? usablePassword : "");
            if (!InputRules.vpnPassword(vpnPassword)) throw new PasswordRequired();
            JSONObject document = PasswordSignIn.openVpn(export.content, username, vpnPassword);
            result.put("content", document.toString());
        }
        result.put("display_name", label(displayName));
        // Packing the entry alone makes anything the bundle format rejects throw here; the packed
        // output is discarded.
        ConnectionBundle.pack(Collections.singletonList(result));
        return result;
    }

    /**
     * Example: a prefix of 20 code points leaves 77 for the custom name. A 90-code-point name is
     * cut to 76 plus "…", so the total is 20 + 3 + 77 = 100. A prefix over 95 code points, or a
     * blank existing name, gives the prefix alone.
     */
    public static String displayName(String protocol, String username, String existingName) {
        SingleProtocols protocolChoice = SingleProtocols.from(protocol);
        if (!protocolChoice.id.equals(protocol) || !InputRules.username(username)) {
            throw new IllegalArgumentException("Choose a valid VPN protocol and user");
        }
        String prefix = protocolChoice.title + " · " + username;
        int prefixLength = prefix.codePointCount(0, prefix.length());
        if (prefixLength > 95 || existingName == null || existingName.trim().isEmpty()) return prefix;
        String customName = label(existingName);
        int remaining = 97 - prefixLength;
        if (customName.codePointCount(0, customName.length()) > remaining) {
            int end = customName.offsetByCodePoints(0, remaining - 1);
            customName = customName.substring(0, end) + "…";
        }
        return prefix + " · " + customName;
    }

    /**
     * Control and format characters, line and paragraph separators, and lone surrogates become
     * spaces before trimming. An empty result becomes "VPN connection". Over 100 code points, the
     * label keeps the first 99 plus "…".
     */
    public static String label(String value) {
        StringBuilder label = new StringBuilder();
        if (value != null) value.codePoints().forEach(codePoint -> label.appendCodePoint(
                Character.isISOControl(codePoint) || Character.getType(codePoint) == Character.FORMAT
                || codePoint == 0x2028 || codePoint == 0x2029
                || codePoint >= 0xd800 && codePoint <= 0xdfff ? ' ' : codePoint));
        String clean = label.toString().trim();
        if (clean.isEmpty()) clean = "VPN connection";
        if (clean.codePointCount(0, clean.length()) <= 100) return clean;
        int end = clean.offsetByCodePoints(0, 99);
        return clean.substring(0, end) + "…";
    }
}
