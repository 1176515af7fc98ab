/*
 * Holds one VPN profile ready for export as a protocol, a file name and text content, and checks
 * all three in its private constructor. `fromResponse` builds one from a server reply, either a
 * formatted profile or raw IKEv2 EAP JSON. `fromStored` builds one from a saved entry keyed by a
 * UUID-shaped id. `pending` serialises the value in the formatted shape that `fromResponse`
 * accepts. The remaining helpers choose the document name and MIME type used when the file is
 * saved or shared.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.strongswan.android.rookstride.engine.NativeProfiles;

/**
 * Instances can only come from the two factories, so every object has passed the name, suffix and
 * size checks.
 */
public final class ConnectionExport {
    /**
     * The file name must end with the suffix that belongs to the protocol, for example ".ovpn" for
     * openvpn. A protocol that maps to no suffix is rejected.
     */
    private ConnectionExport(String protocol, String name, String content) throws Exception {
        ProfileExportProvider.validateName(name);
        String suffix = protocol.equals("awg") ? ".conf"
                : protocol.equals("openvpn") ? ".ovpn"
                : protocol.equals("xray") || protocol.equals("xhttp") ? ".txt"
                : protocol.equals("ikev2") ? ".sswan"
                : SingleProtocols.from(protocol).worker() ? ".rookvpn" : "";
        if (suffix.isEmpty() || !name.endsWith(suffix)) {
            throw new IOException("Unexpected connection format");
        }
        int bytes = content.getBytes(StandardCharsets.UTF_8).length;
        // The content is measured in UTF-8 bytes and must be between 1 and 512000 (500 × 1024).
        if (bytes == 0 || bytes > 500 * 1024) {
            throw new IOException("Connection profile is empty or too large");
        }
        this.protocol = protocol;
        this.name = name;
        this.content = content;
    }

    public final String protocol, name, content;

    public static ConnectionExport fromResponse(JSONObject response) throws Exception {
        // A reply without a "format" key is accepted only as IKEv2 EAP JSON. The file name comes
        // from the EAP login, with every character other than a letter, digit, underscore or
        // hyphen replaced by an underscore, and the content is the reply itself, pretty-printed
        // with an indent of 2.
        if (!response.has("format")) {
            if (!response.optString("type").equals("ikev2-eap")) {
                throw new IOException("Unexpected IKEv2 profile");
            }
            String login = response.getJSONObject("local").getString("eap_id");
            if (!InputRules.username(login)) throw new IOException("Unexpected VPN login");
            return new ConnectionExport("ikev2", "rookstride-"
                    + login.replaceAll("[^A-Za-z0-9_-]", "_") + ".sswan",
                    response.toString(2));
        }
        return new ConnectionExport(response.getString("format"),
                response.getString("name"), response.getString("content"));
    }

    public static ConnectionExport fromStored(String id, JSONObject stored) throws Exception {
        String protocol = stored.getString("protocol");
        // The id must be exactly 36 hex digits or hyphens, the shape of a UUID string. Saved IKEv2
        // entries are refused here.
        if (!id.matches("[a-fA-F0-9-]{36}") || protocol.equals("ikev2")) {
            throw new IOException("Unexpected saved VPN");
        }
        String suffix = protocol.equals("openvpn") ? ".ovpn"
                : SingleProtocols.from(protocol).worker() ? ".rookvpn" : ".txt";
        String fileName = "rookstride-" + id + suffix;
        if (protocol.equals("awg")) {
            // For awg, the name is built from the first 5 bytes of the id's SHA-256 hash as 10
            // lowercase hex digits, so the same id always gives the same "rook-xxxxxxxxxx.conf"
            // name.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            // The mask with 0xff stops a negative byte from being sign-extended into eight hex
            // digits.
            for (int i = 0; i < 5; i++) value.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            fileName = "rook-" + value + ".conf";
        }
        String content = stored.getString("content");
        return new ConnectionExport(protocol, fileName,
                protocol.equals("openvpn") ? NativeProfiles.openVpnConfiguration(content) : content);
    }

    /**
     * Because the "format" key is present, passing this object to `fromResponse` takes the
     * formatted branch and rebuilds the same protocol, name and content.
     */
    public JSONObject pending() throws Exception {
        return new JSONObject().put("format", protocol).put("name", name).put("content", content);
    }

    public String documentName() {
        // awg profiles get a new random name on every call, so the saved document name can differ
        // from `name`, which still ends in ".conf".
        return protocol.equals("awg") ? freshAmneziaName() : name;
    }

    public static String freshAmneziaName() {
        return "rook-" + UUID.randomUUID().toString().replace("-", "").substring(0, 10) + ".conf";
    }

    public String mime() {
        return mimeForName(name);
    }

    /**
     * Chosen only by file extension; ".conf" and any other unlisted extension fall through to
     * application/octet-stream.
     */
    public static String mimeForName(String name) {
        return name.endsWith(".sswan") ? "application/vnd.strongswan.profile"
                : name.endsWith(".ovpn") ? "application/x-openvpn-profile"
                : name.endsWith(".txt") ? "text/plain"
                : name.endsWith(".rookvpn") ? "application/json" : "application/octet-stream";
    }
}
