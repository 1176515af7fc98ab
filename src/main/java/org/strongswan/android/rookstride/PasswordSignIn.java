/*
 * Builds and reads password sign-in connections for five protocols and turns them into shareable
 * text. definition checks the address through endpoint, then produces one of three results: an
 * IKEv2 EAP profile, an OpenVPN config wrapped by openVpn, or a flat JSON payload for the other
 * protocols. protocol, login and passwordBased read connections through passwordPayload. Except
 * for OpenVPN, passwordPayload unwraps a JSON string held under content. withKnownPassword uses
 * the same unwrapping to put a password into a copy. share uses it to render the details as plain
 * text.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Password-based sign-in definitions and their shareable details. */
public final class PasswordSignIn {
	private PasswordSignIn() {}

	/**
	 * Uses an exact, case-sensitive match against the five protocol keys, so null and differently
	 * cased values return false.
	 */
	public static boolean supported(String protocol) {
		return Arrays.asList("ikev2", "openvpn", "hysteria2", "trusttunnel", "naive")
				.contains(protocol);
	}

	public static String tlsName(String host) {
		return host.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
				? host.replace('.', '-') + ".sslip.io" : host.toLowerCase(Locale.ROOT);
	}

	/**
	 * Splits the value at the last colon, so "vpn.example.com:8443" gives host vpn.example.com and
	 * port 8443. A value without a colon keeps defaultPort. Leading or trailing whitespace is
	 * rejected rather than trimmed.
	 */
	public static JSONObject endpoint(String value, int defaultPort) throws Exception {
		if (value == null || !value.equals(value.trim()))
			throw new IOException("Enter the VPN IP address or domain");
		String host = value;
		int port = defaultPort, separator = value.lastIndexOf(':');
		if (separator >= 0) {
			host = value.substring(0, separator);
			try {
				// An empty or non-numeric suffix, such as "host:" or "host:abc", fails here.
				port = Integer.parseInt(value.substring(separator + 1));
			} catch (NumberFormatException exception) {
				throw new IOException("Check the VPN address and port");
			}
		}
		// The colon test rejects IPv6-style values: "a:b:c" splits into host "a:b", which still
		// holds a colon.
		if (!InputRules.host(host) || !InputRules.port(port) || host.contains(":"))
			throw new IOException("Enter an IPv4 address or domain, optionally followed by :port");
		return new JSONObject().put("host", host).put("port", port);
	}

	/**
	 * Checks the login and password before the address. IKEv2 returns before the certificate is
	 * checked, so the certificate can be null for that protocol. OpenVPN embeds the certificate as
	 * the inline CA and uses tlsName as the verify-x509-name target. The other protocols carry the
	 * certificate, with tlsName as server_name, in a flat payload.
	 */
	public static JSONObject definition(String protocol, String address, String login,
									  String password, String certificate) throws Exception {
		if (!supported(protocol) || !InputRules.username(login) || !InputRules.vpnPassword(password))
			throw new IOException("Check the VPN username and password (nonempty, up to 127 UTF-8 bytes)");
		// When the address names no port, the default comes from the protocol's SingleProtocols
		// entry.
		JSONObject endpoint = endpoint(address, SingleProtocols.from(protocol).port);
		String host = endpoint.getString("host");
		int port = endpoint.getInt("port");
		// IKEv2 stores the login as eap_id and no password here; withKnownPassword adds the
		// password later as shared_secret.
		if (protocol.equals("ikev2"))
			return new JSONObject().put("type", "ikev2-eap").put("name", "IKEv2 \u00b7 " + host)
					.put("remote", new JSONObject().put("addr", host).put("port", port).put("certreq", false))
					.put("local", new JSONObject().put("eap_id", login)).put("mtu", 1280)
					.put("split-tunneling", new JSONObject()
							.put("block-ipv4", true).put("block-ipv6", true));
		// Limits the PEM text to 450,000 characters before it is copied into the profile.
		if (certificate == null || certificate.isEmpty() || certificate.length() > 450_000)
			throw new IOException("The phone\u2019s trusted certificate store is unavailable");
		String name = tlsName(host);
		if (protocol.equals("openvpn"))
			return openVpn("client\ndev tun\ntun-mtu 1280\nproto tcp-client\nremote " + host + " " + port
					+ "\nnobind\npersist-key\npersist-tun\nremote-cert-tls server\nverify-x509-name " + name + " name"
					+ "\nauth-user-pass\nauth-nocache\ntls-version-min 1.2\ndata-ciphers AES-256-GCM:CHACHA20-POLY1305:AES-128-GCM"
					+ "\nredirect-gateway def1 ipv6\nblock-ipv6\nverb 3\n<ca>\n" + certificate.trim() + "\n</ca>\n",
					login, password);
		return new JSONObject().put("schema", 1).put("protocol", protocol).put("access_mode", "password")
				.put("server", host).put("port", port).put("server_name", name)
				.put("certificate", certificate).put("login", login).put("password", password);
	}

	/**
	 * Wraps a ready OpenVPN config. Only the credentials are checked here; the config text is not.
	 */
	public static JSONObject openVpn(String config, String login, String password) throws Exception {
		if (!InputRules.username(login) || !InputRules.vpnPassword(password))
			throw new IOException("Enter the VPN username and password");
		return new JSONObject().put("schema", 1).put("protocol", "openvpn").put("access_mode", "password")
				.put("config", config).put("login", login).put("password", password);
	}

	/**
	 * Returns "" for null and "ikev2" for an ikev2-eap type. Otherwise it returns format, falling
	 * back to protocol when format is absent.
	 */
	public static String protocol(JSONObject connection) {
		if (connection == null) return "";
		if (connection.optString("type").equals("ikev2-eap")) return "ikev2";
		return connection.optString("format", connection.optString("protocol"));
	}

	/**
	 * Returns null for unsupported protocols. Returns the connection itself when it has no content
	 * or is OpenVPN. Otherwise content is parsed as JSON, and its protocol must equal the outer
	 * one.
	 */
	private static JSONObject passwordPayload(JSONObject connection) throws Exception {
		String protocol = protocol(connection);
		if (!supported(protocol)) return null;
		if (!connection.has("content") || protocol.equals("openvpn")) return connection;
		JSONObject payload = new JSONObject(connection.getString("content"));
		if (!protocol.equals(payload.optString("protocol")))
			throw new IOException("The connection format does not match its VPN protocol");
		return payload;
	}

	/**
	 * IKEv2 counts as password-based without further checks; other protocols need access_mode
	 * password in the payload.
	 */
	public static boolean passwordBased(JSONObject connection) throws Exception {
		if (protocol(connection).equals("ikev2")) return true;
		JSONObject payload = passwordPayload(connection);
		return payload != null && payload.optString("access_mode").equals("password");
	}

	/**
	 * Reads eap_id for IKEv2 and login from the payload otherwise, giving "" when either is
	 * absent.
	 */
	public static String login(JSONObject connection) throws Exception {
		if (protocol(connection).equals("ikev2")) {
			JSONObject local = connection.optJSONObject("local");
			return local == null ? "" : local.optString("eap_id");
		}
		JSONObject payload = passwordPayload(connection);
		return payload == null ? "" : payload.optString("login");
	}

	/**
	 * Works on a deep copy made by a string round trip, so the caller's object is left unchanged.
	 * The copy is returned as is when there is no password or the connection is not
	 * password-based. The supplied login must match the stored one. IKEv2 gets the password as
	 * local.shared_secret. Other protocols get it inside the payload, which is serialized back
	 * into content when it came from there. Without content, passwordPayload returns the copy
	 * itself, so the put edits it directly.
	 */
	public static JSONObject withKnownPassword(JSONObject connection, String defaultLogin,
											  String password) throws Exception {
		JSONObject result = new JSONObject(connection.toString());
		if (password == null || password.isEmpty() || !passwordBased(connection))
			return result;
		if (!InputRules.username(defaultLogin) || !defaultLogin.equals(login(connection)))
			throw new IOException("The connection belongs to a different VPN user. Reload that user's connection before sharing.");
		if (!InputRules.vpnPassword(password))
			throw new IOException("Enter the existing VPN password, up to 127 UTF-8 bytes");
		if (protocol(connection).equals("ikev2")) {
			result.getJSONObject("local").put("shared_secret", password);
			return result;
		}
		JSONObject payload = passwordPayload(result);
		if (!payload.optString("access_mode").equals("password")) return result;
		payload.put("password", password);
		if (result.has("content") && !protocol(connection).equals("openvpn"))
			result.put("content", payload.toString());
		return result;
	}

	/**
	 * Returns null for null, unsupported or non-password connections, and when no password can be
	 * found. IKEv2 is formatted by IkeSignInDetails after the password is merged in. For an
	 * OpenVPN config, server and port come from the first line of the form "remote <host> <port>".
	 * A stored password wins over the argument, which only fills in when the payload has none.
	 */
	public static String share(JSONObject connection, String password) throws Exception {
		if (connection == null) return null;
		String protocol = protocol(connection);
		if (!supported(protocol)) return null;
		if (protocol.equals("ikev2"))
			return IkeSignInDetails.from(withKnownPassword(connection, login(connection), password));
		JSONObject payload = passwordPayload(connection);
		if (!payload.optString("access_mode").equals("password")) return null;
		if (protocol.equals("openvpn") && payload.has("config")) {
			Matcher matcher = Pattern.compile("(?m)^remote\\s+([^\\s]+)\\s+([0-9]+)\\s*$")
					.matcher(payload.getString("config"));
			if (!matcher.find()) return null;
			payload = new JSONObject(payload.toString()).put("server", matcher.group(1))
					.put("port", Integer.parseInt(matcher.group(2)));
		}
		String resolved = payload.optString("password", password == null ? "" : password);
		if (resolved == null || resolved.isEmpty()) return null;
		String server = payload.getString("server");
		int port = payload.getInt("port");
		return "VPN type: " + SingleProtocols.from(protocol).title
				+ "\nServer: " + server + ":" + port
				+ "\nUsername: " + payload.getString("login")
				+ "\nPassword: " + resolved
				+ "\nUse username/password sign-in in Rookstride. No administrator access or client certificate is needed.";
	}
}
