/*
 * Builds a plain-text block of sign-in details for the user, returning null unless the type is
 * "ikev2-eap", both remote and local objects exist, the address passes the host rule, the EAP id
 * passes the username rule and the shared secret is non-empty.
 */
package org.strongswan.android.rookstride;

import org.json.JSONObject;

/**
 * Formats the sign-in details for a native IKEv2 EAP connection, including
 * the password.
 */
public final class IkeSignInDetails {
    private IkeSignInDetails() {}

    public static String from(JSONObject metadata) {
        if (metadata == null || !metadata.optString("type").equals("ikev2-eap")) return null;
        JSONObject remote = metadata.optJSONObject("remote");
        JSONObject local = metadata.optJSONObject("local");
        if (remote == null || local == null
                || !InputRules.host(remote.optString("addr"))
                || !InputRules.username(local.optString("eap_id"))
                || local.optString("shared_secret").isEmpty()) return null;
        StringBuilder details = new StringBuilder()
                .append("VPN type: IKEv2 EAP (Username/Password)")
                .append("\nServer: ").append(remote.optString("addr"));
        // A missing port counts as 500, and the port line appears only for another value, such as
        // 4500.
        int port = remote.optInt("port", 500);
        if (port != 500) details.append("\nPort: ").append(port);
        details.append("\nUsername: ").append(local.optString("eap_id"))
                .append("\nPassword: ").append(local.optString("shared_secret"));
        // Only the presence of a "cert" key switches the last line to the import instruction.
        if (remote.has("cert")) {
            details.append("\nServer certificate: Import the accompanying .sswan connection file first. These details alone do not include the certificate needed to verify this VPN.");
        } else {
            details.append("\nCA certificate: Select automatically");
        }
        return details.toString();
    }
}
