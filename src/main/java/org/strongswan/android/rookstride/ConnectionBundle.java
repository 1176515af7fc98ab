/*
 * Turns a list of connection JSON objects into one versioned bundle text, and turns such text back
 * into a list, running each entry through the same checks in both directions. Both public entry
 * points call a private worker. Messages raised as BundleException reach the caller unchanged, and
 * any other failure becomes one generic message. Each entry must use only known keys and a listed
 * format, and its content must pass a format-specific check; the entry is then rebuilt from those
 * fields. Within one call, SHA-256 hashes over format and content reject repeats, and StrictJson
 * checks raw text before org.json parses it.
 */
package org.strongswan.android.rookstride;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.strongswan.android.rookstride.engine.NativeProfiles;

/** Portable JSON collection of already validated Rookstride connections. */
public final class ConnectionBundle {
    public static final String EXTENSION = ".rookbundle";
    public static final String MIME = "application/json";
    public static final int MAX_CONNECTIONS = 16;
    /**
     * Counted in UTF-8 bytes of the text, 4,194,304 in all; both directions enforce it.
     */
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * pack writes this value into the root "kind" field, and parse accepts no other value there.
     */
    public static final String KIND = "rookstride-connections";
    /**
     * Any other format name is rejected; "ikev2" has its own validator, while the rest go through
     * NativeProfiles.
     */
    private static final Set<String> FORMATS = new HashSet<>(Arrays.asList(
        "ikev2", "awg", "openvpn", "xray", "xhttp", "hysteria2",
        "outline", "shadowsocks", "trusttunnel", "naive"));

    private ConnectionBundle() {}

    /**
     * Marks messages meant for the user, so pack and parse can tell them apart from unexpected
     * failures.
     */
    private static final class BundleException extends IOException {
        BundleException(String message) { super(message); }
    }

    /**
     * Failures such as a JSONException from a missing key, a bad certificate or a malformed UUID
     * all collapse into the one generic message below.
     */
    public static String pack(List<JSONObject> connections) throws Exception {
        try {
            return packValidated(connections);
        } catch (BundleException e) {
            throw e;
        } catch (Exception e) {
            throw invalid("A selected VPN connection is invalid or incomplete");
        }
    }

    /**
     * Sizes are summed per entry, plus one byte for each separator, so an oversized list fails
     * early: with 300,000-byte entries the sum reaches 4,200,014 at the 14th and throws. The full
     * text is checked again because the root wrapper adds bytes.
     */
    private static String packValidated(List<JSONObject> connections) throws Exception {
        if (connections == null || connections.isEmpty() ||
            connections.size() > MAX_CONNECTIONS) {
            throw invalid("Choose between 1 and " + MAX_CONNECTIONS + " VPN connections");
        }
        JSONArray out = new JSONArray();
        // Holds hashes for this call only, so repeats are found within one bundle and not across
        // bundles.
        HashSet<String> seen = new HashSet<>();
        long approximate = 0;
        for (JSONObject entry : connections) {
            JSONObject copy = validateEntry(entry, seen);
            byte[] item = copy.toString().getBytes(StandardCharsets.UTF_8);
            approximate += item.length + 1;
            if (approximate > MAX_BYTES) throw invalid("The connection collection is too large");
            out.put(copy);
        }
        JSONObject root = new JSONObject().put("schema", 1).put("kind", KIND)
            .put("connections", out);
        String text = root.toString();
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid("The connection collection is too large");
        }
        return text;
    }

    public static List<JSONObject> parse(String json) throws Exception {
        try {
            return parseValidated(json);
        } catch (BundleException e) {
            throw e;
        } catch (Exception e) {
            throw invalid("Invalid connection collection. No connections were added.");
        }
    }

    /**
     * The size check runs before StrictJson so the scanner never walks oversized input.
     */
    private static List<JSONObject> parseValidated(String json) throws Exception {
        if (json == null || json.isEmpty() ||
            json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid("The connection collection is empty or too large");
        }
        // Rejects duplicate keys, trailing data and nesting deeper than the limit before org.json
        // builds the tree.
        StrictJson.check(json);
        JSONObject root = new JSONObject(json);
        only(root, "schema", "kind", "connections");
        // integer() accepts only Integer or Long values, so the schema must be written as a whole
        // number.
        if (integer(root, "schema") != 1 || !KIND.equals(string(root, "kind")))
            throw invalid("Choose a supported Rookstride connection collection");
        // A missing key makes get throw a JSONException, which parse reports with the generic
        // message.
        Object raw = root.get("connections");
        if (!(raw instanceof JSONArray)) throw invalid("Invalid connection collection");
        JSONArray array = (JSONArray) raw;
        if (array.length() < 1 || array.length() > MAX_CONNECTIONS) {
            throw invalid("A collection must contain between 1 and " + MAX_CONNECTIONS + " connections");
        }
        List<JSONObject> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            Object item = array.get(i);
            if (!(item instanceof JSONObject)) throw invalid("Invalid connection entry");
            // The validated copies are returned, not the parsed input objects.
            result.add(validateEntry((JSONObject) item, seen));
        }
        return result;
    }

    private static JSONObject validateEntry(JSONObject entry, Set<String> seen)
            throws Exception {
        if (entry == null) throw invalid("Invalid connection entry");
        // Listed keys may be absent here; string() then fails on each required one.
        only(entry, "format", "name", "content", "display_name");
        String format = string(entry, "format");
        String name = string(entry, "name");
        String content = string(entry, "content");
        // Checked after string(), so a non-string format fails as an invalid value first.
        if (!FORMATS.contains(format)) throw invalid("Unsupported VPN connection format");
        JSONObject copy = new JSONObject().put("format", format)
            .put("name", name).put("content", content);
        if (entry.has("display_name")) {
            String display = string(entry, "display_name");
            // The label must be 1 to 100 code points, not all whitespace, and contain no control
            // or format characters, line or paragraph separators, or lone surrogates. codePoints
            // joins valid pairs above 0xFFFF, so only unpaired halves hit the surrogate range.
            // "Home 🏠" counts as 6 code points even though it is 7 chars long.
            if (display.codePointCount(0, display.length()) > 100 ||
                    display.codePoints().allMatch(c ->
                        Character.isWhitespace(c) || Character.isSpaceChar(c)) ||
                    display.codePoints().anyMatch(c ->
                        Character.isISOControl(c) ||
                        Character.getType(c) == Character.FORMAT ||
                        c == 0x2028 || c == 0x2029 ||
                        (c >= 0xD800 && c <= 0xDFFF))) {
                throw invalid("Use a connection label of 1–100 visible characters");
            }
            copy.put("display_name", display);
        }
        // Any exception from this call aborts the entry.
        ConnectionExport.fromResponse(copy);
        if (format.equals("ikev2")) {
            validateIke(content);
        } else {
            // Only OpenVPN content that starts with '{', and formats whose SingleProtocols entry
            // reports worker(), are treated as JSON here; other content goes to NativeProfiles as
            // it stands.
            if ((format.equals("openvpn") && content.trim().startsWith("{")) ||
                    SingleProtocols.from(format).worker()) {
                StrictJson.check(content);
            }
            NativeProfiles.validate(format, content);
            // In multiline mode the pattern matches the directive at a line start, after optional
            // spaces, when it is followed by whitespace or end of line, so "auth-user-pass-verify"
            // does not match.
            if (format.equals("openvpn") && !content.trim().startsWith("{") &&
                    Pattern.compile("(?m)^\\s*auth-user-pass(?:\\s|$)")
                        .matcher(content).find()) {
                throw invalid("Include the existing OpenVPN username and password before sharing this collection");
            }
        }
        // Duplicates are detected by a hash over format and content.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The zero byte marks where the format ends and the content begins. Names and labels are
        // not hashed, so the same content under two names still counts as a repeat.
        digest.update(format.getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0);
        byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
        if (!seen.add(Base64.getEncoder().encodeToString(hash)))
            throw invalid("The same VPN connection was selected more than once");
        return copy;
    }

    /**
     * Accepts only an "ikev2-eap" config with a small set of fields; remote and local objects are
     * required, and certreq, mtu and split-tunneling may hold only their fixed values.
     */
    private static void validateIke(String content) throws Exception {
        StrictJson.check(content);
        JSONObject config = new JSONObject(content);
        only(config, "uuid", "name", "type", "remote", "local", "mtu", "split-tunneling");
        if (!string(config, "type").equals("ikev2-eap"))
            throw invalid("This collection supports IKEv2 username/password connections");
        if (config.has("uuid")) {
            String value = string(config, "uuid");
            // The round trip rejects any value whose canonical text differs from the input once
            // case is ignored.
            if (!UUID.fromString(value).toString().equalsIgnoreCase(value))
                throw invalid("Invalid IKEv2 connection identifier");
        }
        if (config.has("name")) label(string(config, "name"), 120);
        // Throws a JSONException when the field is absent or is not an object.
        JSONObject remote = config.getJSONObject("remote");
        JSONObject local = config.getJSONObject("local");
        only(remote, "addr", "port", "id", "cert", "certreq");
        only(local, "eap_id", "shared_secret");
        if (!InputRules.host(string(remote, "addr"))) throw invalid("Invalid IKEv2 server address");
        if (remote.has("port") && !InputRules.port(integer(remote, "port")))
            throw invalid("Invalid IKEv2 server port");
        if (remote.has("id")) label(string(remote, "id"), 1024);
        // Only a literal false is allowed; true or a non-boolean value is refused.
        if (remote.has("certreq") && !Boolean.FALSE.equals(remote.get("certreq")))
            throw invalid("Import this advanced IKEv2 profile separately");
        if (remote.has("cert")) {
            // Base64 decoding throws on bad input, and the parsed certificate serves only as a
            // check and is discarded.
            CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(string(remote, "cert"))));
        }
        if (!InputRules.username(string(local, "eap_id")) ||
                !InputRules.vpnPassword(string(local, "shared_secret"))) {
            throw invalid("Include the existing IKEv2 username and password before sharing this collection");
        }
        // Only 1280 is accepted; any other value needs a separate import.
        if (config.has("mtu") && integer(config, "mtu") != 1280)
            throw invalid("Import this advanced IKEv2 profile separately");
        if (config.has("split-tunneling")) {
            JSONObject split = config.getJSONObject("split-tunneling");
            only(split, "block-ipv4", "block-ipv6");
            for (String key : new String[] {"block-ipv4", "block-ipv6"}) {
                // Both flags must be present and true; get throws if either key is missing.
                if (!Boolean.TRUE.equals(split.get(key)))
                    throw invalid("Import this advanced IKEv2 routing profile separately");
            }
        }
    }

    /**
     * Rejects unknown keys but does not require listed ones. The cast turns keys() into an
     * Iterable for the loop.
     */
    private static void only(JSONObject object, String... names) throws IOException {
        Set<String> allowed = new HashSet<>(Arrays.asList(names));
        for (String key : (Iterable<String>) object::keys) {
            if (!allowed.contains(key))
                throw invalid("Unsupported connection collection option");
        }
    }

    /**
     * Numbers and booleans are not coerced; the empty string is also refused.
     */
    private static String string(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String) || ((String) value).isEmpty())
            throw invalid("Invalid connection collection value");
        return (String) value;
    }

    /**
     * A Long must still fit in int, so 4294967296 is rejected; fractional values fail the type
     * test.
     */
    private static int integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long))
            throw invalid("Invalid connection collection number");
        long parsed = ((Number) value).longValue();
        if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE)
            throw invalid("Invalid connection collection number");
        return (int) parsed;
    }

    /**
     * The maximum counts UTF-16 chars, not code points as the display label check does.
     */
    private static void label(String value, int max) throws IOException {
        if (value.length() > max || value.codePoints().anyMatch(
                c -> Character.isISOControl(c) || (c >= 0xD800 && c <= 0xDFFF)))
            throw invalid("Invalid connection label");
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...).
     */
    private static IOException invalid(String message) { return new BundleException(message); }

    /** Strict JSON syntax check: rejects duplicate keys, trailing data and deep nesting. */
    private static final class StrictJson {
        /**
         * pos is the scan cursor shared by every method; each one moves it past the text it
         * consumed.
         */
        private final String text; private int pos;
        private StrictJson(String text) { this.text = text; }

        /**
         * Any single top-level value passes here, so "{} x" fails while "[1]" passes. Requiring an
         * object is left to the JSONObject constructor.
         */
        static void check(String raw) throws Exception {
            StrictJson json = new StrictJson(raw);
            json.value(0); json.space();
            if (json.pos != raw.length())
                throw invalid("Unexpected data after the connection collection");
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        private void space() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        private boolean take(char expected) {
            space();
            if (pos < text.length() && text.charAt(pos) == expected) { ++pos; return true; }
            return false;
        }

        private void need(char expected) throws IOException {
            if (!take(expected)) throw invalid("Malformed connection collection JSON");
        }

        /**
         * The top value has depth 0 and each container adds one, so a scalar inside 16 nested
         * arrays passes, while one inside 17 arrays reaches depth 17 and throws.
         */
        private void value(int depth) throws Exception {
            if (depth > 16) throw invalid("The connection collection is too deeply nested");
            space();
            if (pos >= text.length()) throw invalid("Incomplete connection collection JSON");
            char ch = text.charAt(pos);
            if (ch == '{') {
                ++pos; Set<String> names = new HashSet<>();
                // An empty object is accepted; a trailing comma as in {"a":1,} fails because
                // quoted() then needs a quote.
                if (take('}')) return;
                do {
                    space(); int start = pos; quoted();
                    String name = (String) new JSONTokener(text.substring(start, pos)).nextValue();
                    if (!names.add(name))
                        throw invalid("Duplicate connection collection field");
                    need(':'); value(depth + 1);
                } while (take(','));
                need('}');
                return;
            }
            if (ch == '[') {
                ++pos;
                if (take(']')) return;
                do value(depth + 1); while (take(','));
                need(']');
                return;
            }
            if (ch == '"') { quoted(); return; }
            // Literals match by prefix; in "trueish" the leftover "ish" is rejected by the
            // caller's next need or by the end check.
            for (String literal : new String[] {"true", "false", "null"}) {
                if (text.startsWith(literal, pos)) { pos += literal.length(); return; }
            }
            // Any other character is scanned as a number, which throws if none starts here.
            number();
        }

        private void quoted() throws IOException {
            // The condition both tests and consumes the opening quote.
            if (pos >= text.length() || text.charAt(pos++) != '"')
                throw invalid("A connection collection field must be quoted");
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return;
                // Raw characters below 0x20 are refused, while chars above the BMP pass as
                // surrogate pairs.
                if (c < 0x20) throw invalid(
                    "Invalid control character in connection collection");
                if (c == '\\') {
                    // A backslash at the end leaves the loop and reaches the unclosed-string
                    // error.
                    if (pos >= text.length()) break;
                    char escaped = text.charAt(pos++);
                    if (escaped == 'u') {
                        for (int i = 0; i < 4; ++i) {
                            if (pos >= text.length() || !hex(text.charAt(pos++))) {
                                throw invalid("Invalid connection collection escape");
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                        throw invalid("Invalid connection collection escape");
                    }
                }
            }
            throw invalid("Unclosed connection collection string");
        }

        /**
         * Follows JSON number grammar. "01" stops after the 0, so the leftover 1 fails in the
         * caller. "-", "+1" and "1." throw here.
         */
        private void number() throws IOException {
            int begin = pos;
            if (pos < text.length() && text.charAt(pos) == '-') ++pos;
            if (pos >= text.length()) throw invalid("Invalid connection collection number");
            if (text.charAt(pos) == '0') ++pos;
            else if (text.charAt(pos) >= '1' && text.charAt(pos) <= '9')
                while (pos < text.length() && digit(text.charAt(pos))) ++pos;
            else throw invalid("Invalid connection collection JSON");
            if (pos < text.length() && text.charAt(pos) == '.') {
                int start = ++pos;
                while (pos < text.length() && digit(text.charAt(pos))) ++pos;
                if (pos == start) throw invalid("Invalid connection collection number");
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                ++pos;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) ++pos;
                int start = pos;
                while (pos < text.length() && digit(text.charAt(pos))) ++pos;
                if (pos == start) throw invalid("Invalid connection collection number");
            }
            if (pos == begin) throw invalid("Invalid connection collection JSON");
        }

        private boolean digit(char c) { return c >= '0' && c <= '9'; }
        private boolean hex(char c) {
            return digit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
        }
    }
}
