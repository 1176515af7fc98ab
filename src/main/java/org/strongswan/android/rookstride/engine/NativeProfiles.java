package org.strongswan.android.rookstride.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.amnezia.awg.config.Config;
import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.SingleProtocols;

/**
 * The content of a native profile, per protocol:
 * awg: a wg-quick style INI text; openvpn: .ovpn text, or PasswordSignIn's JSON wrapper
 * {schema:1, protocol:"openvpn", access_mode:"password", config, login, password};
 * xray/xhttp: a vless:// REALITY link (type tcp, or type xhttp); worker protocols: PasswordSignIn's
 * JSON {schema:1, protocol, access_mode, server, port, server_name, certificate, login, password}.
 */
public final class NativeProfiles {
    private static final Pattern BLOCK = Pattern.compile("<([a-z][a-z0-9-]*)>");

    private NativeProfiles() {}

    /** Throws when content is not a usable profile of this protocol. */
    public static void validate(String protocol, String content) throws Exception {
        if (protocol.equals("awg")) {
            Config config;
            try {
                config = Config.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception error) {
                throw new IOException("Invalid AmneziaWG connection", error);
            }
            if (config.getPeers().isEmpty()) throw new IOException("This AmneziaWG connection has no server");
        } else if (protocol.equals("openvpn")) {
            openVpnCredentials(content);
        } else if (protocol.equals("xray") || protocol.equals("xhttp")) {
            // "xray" is VLESS REALITY over TCP, "xhttp" the same over XHTTP.
            if (!vless(content).get("type").equals(protocol.equals("xray") ? "tcp" : "xhttp"))
                throw new IOException("The VLESS link does not match its VPN protocol");
        } else if (SingleProtocols.from(protocol).worker()) {
            workerProfile(protocol, content);
        } else {
            throw new IOException("Unsupported VPN connection format");
        }
    }

    /** {login, password} of the JSON wrapper, or an empty object for plain .ovpn text. */
    public static JSONObject openVpnCredentials(String content) throws Exception {
        JSONObject wrapper = openVpnWrapper(content);
        return wrapper == null ? new JSONObject() : new JSONObject()
            .put("login", wrapper.getString("login")).put("password", wrapper.getString("password"));
    }

    public static String openVpnConfiguration(String content) throws Exception {
        JSONObject wrapper = openVpnWrapper(content);
        return wrapper == null ? content : wrapper.getString("config");
    }

    private static JSONObject openVpnWrapper(String content) throws Exception {
        if (!content.trim().startsWith("{")) {
            openVpnText(content);
            return null;
        }
        JSONObject wrapper = new JSONObject(content);
        if (wrapper.optInt("schema") != 1 || !wrapper.optString("protocol").equals("openvpn") ||
                !wrapper.optString("access_mode").equals("password"))
            throw new IOException("Unsupported OpenVPN connection");
        if (!InputRules.username(wrapper.optString("login")) || !InputRules.vpnPassword(wrapper.optString("password")))
            throw new IOException("Check the OpenVPN username and password");
        openVpnText(wrapper.getString("config"));
        return wrapper;
    }

    /** Needs a "remote <host> <port>" line, and every inline block such as <ca> closed. */
    private static void openVpnText(String config) throws IOException {
        boolean remote = false;
        String block = null;
        for (String raw : config.split("\r?\n", -1)) {
            String line = raw.trim();
            if (block != null) {
                if (line.equals("</" + block + ">")) block = null;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            Matcher open = BLOCK.matcher(line);
            if (open.matches()) { block = open.group(1); continue; }
            String[] words = line.split("\\s+");
            if (words[0].equals("remote")) {
                if (words.length < 3 || !InputRules.host(words[1]) || !words[2].matches("[0-9]{1,5}") ||
                        !InputRules.port(Integer.parseInt(words[2])))
                    throw new IOException("Check the OpenVPN server address");
                remote = true;
            }
        }
        if (block != null) throw new IOException("Incomplete OpenVPN connection");
        if (!remote) throw new IOException("This OpenVPN connection has no server");
    }

    /**
     * The parts of a vless://id@host:port?query#name link: the query parameters under their own
     * names (type defaults to tcp), then "id", "host", "port" and "name", which win over a query
     * parameter of the same name (an XHTTP Host header then falls back to sni).
     */
    public static Map<String, String> vless(String content) throws Exception {
        URI link;
        try {
            link = new URI(content.trim());
        } catch (Exception error) {
            throw new IOException("Invalid VLESS link", error);
        }
        Map<String, String> parts = new HashMap<>();
        parts.put("type", "tcp");
        if (link.getRawQuery() != null) for (String pair : link.getRawQuery().split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) throw new IOException("Invalid VLESS link");
            parts.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        String id = link.getUserInfo();
        if (!"vless".equals(link.getScheme()) || id == null || !InputRules.host(link.getHost()) ||
                !InputRules.port(link.getPort()) ||
                !id.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
            throw new IOException("Invalid VLESS link");
        parts.put("id", id);
        parts.put("host", link.getHost());
        parts.put("port", Integer.toString(link.getPort()));
        parts.put("name", link.getFragment() == null ? "" : link.getFragment());
        if (!parts.getOrDefault("encryption", "none").equals("none") || !"reality".equals(parts.get("security")) ||
                !parts.getOrDefault("pbk", "").matches("[A-Za-z0-9_-]{43}") ||
                !InputRules.host(parts.get("sni")) || !parts.getOrDefault("sid", "").matches("[0-9a-f]{0,16}") ||
                !parts.get("type").matches("tcp|xhttp"))
            throw new IOException("Use a VLESS REALITY link over TCP or XHTTP");
        return parts;
    }

    /** The checked worker profile JSON (PasswordSignIn's worker definition). */
    public static JSONObject workerProfile(String protocol, String content) throws Exception {
        JSONObject profile = new JSONObject(content);
        if (!SingleProtocols.from(protocol).worker() || profile.optInt("schema") != 1 ||
                !protocol.equals(profile.optString("protocol")))
            throw new IOException("The connection format does not match its VPN protocol");
        if (!profile.optString("access_mode").matches("password|profile") ||
                !InputRules.host(profile.optString("server")) || !InputRules.port(profile.optInt("port")) ||
                !InputRules.host(profile.optString("server_name")) ||
                !InputRules.username(profile.optString("login")) || !InputRules.vpnPassword(profile.optString("password")))
            throw new IOException("Invalid VPN connection");
        // The certificate text is the PEM bundle the client trusts for server_name.
        try {
            if (CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(
                    profile.getString("certificate").getBytes(StandardCharsets.US_ASCII))).isEmpty())
                throw new IOException("No certificate");
        } catch (Exception error) {
            throw new IOException("The VPN connection has no usable server certificate", error);
        }
        return profile;
    }

    /**
     * The JSON RoutesVpnService writes to the worker's stdin (then closes it):
     * {"protocol": method,
     *  "remote": {"address": IPv4 literal to connect to, "port": int, "server_name": TLS name,
     *             "certificate": PEM bundle to trust, "login": str, "password": str},
     *  "socks": {"listen": "127.0.0.1", "port": int, "user": str, "password": str},
     *  "protect": "@name" of the abstract unix socket that protects each outbound socket}.
     * The worker serves SOCKS5 with username/password auth on socks.listen:socks.port.
     */
    public static JSONObject worker(String method, String content, int socksPort, String user,
            String password, String protection, String endpointIPv4) throws Exception {
        JSONObject profile = workerProfile(method, content);
        return new JSONObject().put("protocol", method)
            .put("remote", new JSONObject().put("address", endpointIPv4).put("port", profile.getInt("port"))
                .put("server_name", profile.getString("server_name"))
                .put("certificate", profile.getString("certificate"))
                .put("login", profile.getString("login")).put("password", profile.getString("password")))
            .put("socks", new JSONObject().put("listen", "127.0.0.1").put("port", socksPort)
                .put("user", user).put("password", password))
            .put("protect", protection);
    }

    /**
     * An Xray JSON config for the vless link:
     * {"log": {"loglevel": "warning"},
     *  "inbounds": [{"tag": "socks", "listen": "127.0.0.1", "port": socksPort, "protocol": "socks",
     *                "settings": {"auth": "password", "accounts": [{"user", "pass"}], "udp": true}}],
     *  "outbounds": [{"tag": "proxy", "protocol": "vless",
     *                 "settings": {"vnext": [{"address": host, "port": int,
     *                              "users": [{"id", "encryption": "none", "flow"?}]}]},
     *                 "streamSettings": {"network": "tcp"|"xhttp", "security": "reality",
     *                   "realitySettings": {"serverName", "publicKey", "shortId", "fingerprint", "spiderX"},
     *                   "xhttpSettings"?: {"host", "path", "mode"}}},
     *                {"tag": "direct", "protocol": "freedom"}]}.
     * XrayVpnService swaps vnext[0].address for a resolved literal before starting the core.
     */
    public static JSONObject xray(String content, int socksPort, String user, String password) throws Exception {
        Map<String, String> link = vless(content);
        JSONObject account = new JSONObject().put("id", link.get("id")).put("encryption", "none");
        if (link.containsKey("flow") && !link.get("flow").isEmpty()) account.put("flow", link.get("flow"));
        JSONObject stream = new JSONObject().put("network", link.get("type")).put("security", "reality")
            .put("realitySettings", new JSONObject().put("serverName", link.get("sni"))
                .put("publicKey", link.get("pbk")).put("shortId", link.getOrDefault("sid", ""))
                .put("fingerprint", link.getOrDefault("fp", "chrome"))
                .put("spiderX", link.getOrDefault("spx", "/")));
        if (link.get("type").equals("xhttp"))
            stream.put("xhttpSettings", new JSONObject().put("host", link.get("sni"))
                .put("path", link.getOrDefault("path", "/")).put("mode", link.getOrDefault("mode", "auto")));
        return new JSONObject()
            .put("log", new JSONObject().put("loglevel", "warning"))
            .put("inbounds", new JSONArray().put(new JSONObject().put("tag", "socks")
                .put("listen", "127.0.0.1").put("port", socksPort).put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "password").put("udp", true)
                    .put("accounts", new JSONArray().put(new JSONObject().put("user", user).put("pass", password))))))
            .put("outbounds", new JSONArray()
                .put(new JSONObject().put("tag", "proxy").put("protocol", "vless")
                    .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", link.get("host")).put("port", Integer.parseInt(link.get("port")))
                        .put("users", new JSONArray().put(account)))))
                    .put("streamSettings", stream))
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom")));
    }
}
