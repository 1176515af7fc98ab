/*
 * Installs a two-server pair over SSH. install hashes the installer bundle and connects to both
 * pinned servers. It refuses two aliases of one machine, or helpers that report another bundle
 * digest. It runs preflight on both servers, then drives remote jobs in a fixed order: exit
 * bootstrap, entry bootstrap, exit configure, entry configure, verify and activate. request builds
 * the shared JSON body from the pair record, bootstrapRequest adds role credentials, and step
 * starts one job and polls it until it completes, waits for a reboot, fails or times out.
 * RebootNeeded and TrustNeeded carry the node that stopped the run so the caller can act and
 * resume.
 */
package org.strongswan.android.rookstride;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Orchestrates installation of the two saved pair roles. */
public final class PairController {
	/**
	 * Receives user-facing progress text; by default stage forwards only the text and drops the
	 * stage number.
	 */
	public interface Progress {
		void update(String text);
		default void stage(int number, String text) { update(text); }
	}
	/**
	 * Each call must return a fresh stream. bundleDigest, every preflight and every non-helper
	 * step open the bundle again and close what they opened.
	 */
	public interface Bundle { InputStream open() throws Exception; }
	/**
	 * Thrown by step when a remote job reports awaiting-reboot; node is the server to restart
	 * before resuming.
	 */
	public static final class RebootNeeded extends Exception {
		public final Gateway node;
		RebootNeeded(Gateway node) {
			super(node.get("name") + " needs a reboot to load its matching kernel. Then resume this pair.");
			this.node = node;
		}
	}
	/**
	 * Pairs an SSH host-key trust problem with the node it concerns, so the caller can settle
	 * trust and retry.
	 */
	public static final class TrustNeeded extends Exception {
		public final Gateway node;
		public final Ssh.HostTrust issue;
		TrustNeeded(Gateway node, Ssh.HostTrust issue) {
			super(issue.getMessage());
			this.node = node;
			this.issue = issue;
		}
	}

	/**
	 * Converts Ssh.HostTrust into TrustNeeded. It prefers the node carried by the trust error and
	 * falls back to the node being opened.
	 */
	private static Ssh open(Gateway node) throws Exception {
		try {
			return new Ssh(node);
		} catch (Ssh.HostTrust trust) {
			throw new TrustNeeded(trust.node != null ? trust.node : node, trust);
		}
	}

	/**
	 * Computes a SHA-256 fingerprint of the installer zip from files under the four role folders
	 * only; directories and other entries are skipped. install compares it with the pair_bundle
	 * each helper reports.
	 */
	public static String bundleDigest(Bundle bundle) throws Exception {
		TreeMap<String, byte[]> files = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(bundle.open())) {
			ZipEntry entry; byte[] buf = new byte[8192]; int total = 0;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName();
				if (entry.isDirectory() || !(name.startsWith("server/") || name.startsWith("gateway/")
						|| name.startsWith("twohop/") || name.startsWith("single/"))) continue;
				// Any parent-directory segment or Python bytecode file rejects the whole bundle
				// rather than being skipped.
				if (name.contains("../") || name.contains("/__pycache__/") || name.endsWith(".pyc"))
					throw new IOException("Invalid installer bundle path");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// total counts bytes across all kept entries, so the limit of 8 << 20 = 8,388,608
				// bytes applies to the whole bundle, not per file.
				for (int n; (n = zip.read(buf)) != -1;) { total += n; if (total > (8 << 20)) throw new IOException("Installer bundle too large"); out.write(buf, 0, n); }
				// A repeated entry name fails instead of silently replacing the earlier content.
				if (files.put(name, out.toByteArray()) != null) throw new IOException("Duplicate installer file");
			}
		}
		if (files.isEmpty()) throw new IOException("Empty installer bundle");
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		// Hash every shipped file, name then content, grouped by prefix in this fixed order.
		for (String prefix : new String[]{"server/", "twohop/", "gateway/", "single/"})
			for (Map.Entry<String, byte[]> e : files.entrySet())
				if (e.getKey().startsWith(prefix)) {
					sha.update(e.getKey().getBytes(StandardCharsets.UTF_8));
					sha.update(e.getValue());
				}
		StringBuilder out = new StringBuilder();
		// b & 0xff maps the signed byte to 0–255 so %02x prints exactly two lowercase digits; byte
		// -1 becomes ff.
		for (byte b : sha.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return out.toString();
	}

	/**
	 * Builds the common job body for either role. With no saved VPN server or exit endpoint, the
	 * entry and exit SSH hosts are used, and both must pass InputRules.host.
	 */
	public static JSONObject request(Gateway pair, String role) throws Exception {
		if (!pair.isPair()) throw new IOException("This is not a two-server gateway");
		String id = pair.get("pairId");
		if (!InputRules.job(id)) throw new IOException("Invalid pair identifier");
		String server = pair.get("vpnServer").isEmpty() ? pair.get("host") : pair.get("vpnServer");
		String exit = pair.get("exitEndpoint").isEmpty() ? pair.exit.get("host") : pair.get("exitEndpoint");
		if (!InputRules.host(server) || !InputRules.host(exit)) throw new IOException("Invalid VPN or exit address");
		// Saved ports win. Otherwise vpn_port comes from the entry protocol, and tunnel_port from
		// the exit protocol, with 443 when that is neither ikev2 nor openvpn.
		JSONObject body = new JSONObject().put("pair", id).put("role", role).put("server", server)
				.put("exit_host", exit)
				.put("vpn_port", pair.data.optInt("vpnPort", SingleProtocols.from(pair.get("pairEntryProtocol")).port))
				.put("tunnel_port", pair.data.optInt("tunnelPort", pair.get("pairExitProtocol").equals("ikev2") ? SingleProtocols.IKEV2.port
						: pair.get("pairExitProtocol").equals("openvpn") ? SingleProtocols.OPENVPN.port : 443));
		if (pair.get("pairEngine").equals("native-v2")) body.put("engine", "native-v2");
		if (!pair.get("accessMode").isEmpty()) body.put("access_mode", pair.get("accessMode"));
		// exit_protocol is sent only together with a non-empty entry protocol.
		if (!pair.get("pairEntryProtocol").isEmpty())
			body.put("entry_protocol", pair.get("pairEntryProtocol"))
					.put("exit_protocol", pair.get("pairExitProtocol"));
		return body;
	}
	/**
	 * True for native-v2, for a set entry protocol other than ikev2, or for a set exit protocol
	 * other than awg. It chooses health or admin status calls and how key material is exchanged.
	 */
	public static boolean modern(Gateway pair) {
		return pair.get("pairEngine").equals("native-v2")
				|| !pair.get("pairEntryProtocol").isEmpty() && !pair.get("pairEntryProtocol").equals("ikev2")
				|| !pair.get("pairExitProtocol").isEmpty() && !pair.get("pairExitProtocol").equals("awg");
	}
	public static JSONObject bootstrapRequest(Gateway pair, String role) throws Exception {
		if (!role.equals("entry") && !role.equals("exit")) throw new IOException("Invalid server role");
		JSONObject body = request(pair, role).put("action", "bootstrap");
		// Only the entry role gets login, password and the statistics flag, which defaults to
		// true.
		if (role.equals("entry")) body.put("login", pair.get("vpnLogin")).put("password", pair.vpnPassword)
				.put("statistics", pair.data.optBoolean("pairStatistics", true));
		return body;
	}

	/**
	 * Starts one remote job and polls its status every 2 seconds for up to 45 minutes. With
	 * remoteNeutralHelper the installed helper takes the body; otherwise the bundle is uploaded
	 * with it. Progress is reported only when the phase text changes.
	 */
	static JSONObject step(Ssh node, Gateway target, JSONObject body, boolean remoteNeutralHelper,
						   Bundle bundle, Progress progress, boolean resume) throws Exception {
		body.put("command", "start").put("resume", resume);
		JSONObject start;
		if (remoteNeutralHelper) {
			start = node.pair(body);
		} else {
			try (InputStream input = bundle.open()) { start = node.pairStart(input, body); }
		}
		String job = start.getString("job");
		String last = "";
		// 45L*60_000_000_000L is 45 minutes in nanoseconds; nanoTime gives a monotonic clock for
		// the deadline.
		long deadline = System.nanoTime() + 45L*60_000_000_000L;
		for (;;) {
			JSONObject status = node.pair(new JSONObject().put("command", "status").put("job", job));
			String state = status.getString("state");
			if (!last.equals(status.optString("phase"))) {
				last = status.optString("phase");
				progress.update(target.get("name") + " · " + last);
			}
			if (state.equals("complete")) return status;
			if (state.equals("awaiting-reboot")) throw new RebootNeeded(target);
			// Failed and paused jobs both end the run, reporting the phase and then detail, error
			// or "interrupted", in that order of preference.
			if (state.equals("failed") || state.equals("paused"))
				throw new IOException(target.get("name") + ": " + status.optString("phase") + " (" + status.optString("detail", status.optString("error", "interrupted")) + ")");
			// The deadline is checked after the state, so a job that finishes on the last poll
			// still returns.
			if (System.nanoTime() > deadline) throw new IOException("The server job is still running. Reopen this pair to check and resume.");
			Thread.sleep(2000);
		}
	}

	/**
	 * Runs the full pair installation; both SSH sessions close when the try block exits, also on
	 * exceptions. resume is passed to every job start.
	 */
	public static JSONObject install(Gateway pair, Bundle bundle, Progress progress, boolean resume) throws Exception {
		if (!pair.isPair()) throw new IOException("Add both servers first");
		pair.configureRelay();
		// The digest is taken before connecting, so a bad bundle fails without touching either
		// server.
		String expectedBundle = bundleDigest(bundle);
		Ssh entry = null, exit = null;
		progress.stage(0, "Checking both pinned SSH identities");
		try (PairSsh nodes = PairSsh.connect(pair, progress)) {
			entry = nodes.entry; exit = nodes.exit;
			JSONObject entryInfo = entry.probe(), exitInfo = exit.probe();
			// An entry without a machine id is refused as well, since distinctness can't be shown
			// without it.
			if (entryInfo.optString("machine").isEmpty() || entryInfo.optString("machine").equals(exitInfo.optString("machine")))
				throw new IOException("Entry and exit must be distinct machines; aliases of the same VPS are refused.");
			for (JSONObject info : new JSONObject[]{entryInfo, exitInfo}) UbuntuCompatibility.require(info, modern(pair));
			// A server that already has a helper must report this bundle's digest; resuming never
			// swaps installer versions.
			for (JSONObject info : new JSONObject[]{entryInfo, exitInfo})
				if (info.optBoolean("pair_helper") && !expectedBundle.equals(info.optString("pair_bundle")))
					throw new IOException("This pair uses another installer version. An explicit pair upgrade is required; resume will not replace it.");
			for (String role : new String[]{"entry", "exit"}) {
				JSONObject preflight = request(pair, role).put("command", "preflight");
				// Preflight always uploads the bundle, whether or not a helper is installed, on
				// entry and then on exit before any job starts.
				try (InputStream input = bundle.open()) { (role.equals("entry") ? entry : exit).pairStart(input, preflight); }
			}
			JSONObject exitRequest = bootstrapRequest(pair, "exit");
			boolean latest = modern(pair);
			progress.stage(1, "Preparing the exit VPN and private DNS");
			// The exit goes first: its ad blocker is checked and its material is read before the
			// entry is configured.
			step(exit, pair.exit, exitRequest, exitInfo.optBoolean("pair_helper"), bundle, progress, resume);
			progress.stage(2, "Checking ad blocking on the exit server");
			JSONObject exitHealth = latest
				? exit.pair(new JSONObject().put("command", "health").put("pair", pair.get("pairId")))
				: exit.admin(new JSONObject().put("action", "status"));
			JSONObject exitServices = exitHealth.optJSONObject("services");
			// Either the adguard or the adguardhome flag counts as ready; a missing services
			// object fails.
			if (exitServices == null || (!exitServices.optBoolean("adguard") && !exitServices.optBoolean("adguardhome")))
				throw new IOException("The exit ad blocker is not ready. Check and resume.");
			JSONObject entryRequest = bootstrapRequest(pair, "entry");
			progress.stage(3, "Preparing the entry VPN");
			step(entry, pair, entryRequest, entryInfo.optBoolean("pair_helper"), bundle, progress, resume);
			JSONObject exitMaterial = exit.pair(new JSONObject().put("command", "material").put("pair", pair.get("pairId")));
			// The modern layout sends only the exit material to the entry as transport. The older
			// layout exchanges public keys both ways and also gives the entry the exit's shared
			// object.
			JSONObject entryMaterial = latest ? new JSONObject()
				: entry.pair(new JSONObject().put("command", "material").put("pair", pair.get("pairId")));
			JSONObject exitConfigure = request(pair, "exit").put("action", "configure");
			if (!latest) exitConfigure.put("peer_key", entryMaterial.getString("public_key"));
			progress.stage(4, "Joining the exit bridge");
			// Configure, verify and activate jobs pass true, relying on the helper installed
			// during bootstrap.
			step(exit, pair.exit, exitConfigure, true, bundle, progress, resume);
			JSONObject entryConfigure = request(pair, "entry").put("action", "configure");
			if (latest) entryConfigure.put("transport", exitMaterial);
			else entryConfigure.put("peer_key", exitMaterial.getString("public_key")).put("shared", exitMaterial.getJSONObject("shared"));
			progress.stage(5, "Joining the entry bridge");
			step(entry, pair, entryConfigure, true, bundle, progress, resume);
			// The exit IP reported by the exit is what verify and activate expect the entry's
			// route to reach.
			String expectedExit = exit.pair(new JSONObject().put("command", "overview").put("pair", pair.get("pairId"))).getString("exit_ip");
			// verify runs before activate, so client forwarding opens only after the route check
			// job completes.
			for (String action : new String[]{"verify", "activate"}) {
				progress.stage(action.equals("verify") ? 6 : 7, action.equals("verify")
					? "Checking the complete server route" : "Opening client forwarding");
				JSONObject activation = request(pair, "entry").put("action", action)
						.put("expected_exit_ip", expectedExit).put("repeat", true);
				step(entry, pair, activation, true, bundle, progress, resume);
			}
			progress.stage(8, "Checking available connection monitoring");
			JSONObject entryStats = latest ? entry.pair(new JSONObject().put("command", "health").put("pair", pair.get("pairId")))
				: entry.admin(new JSONObject().put("action", "status"));
			// Missing monitoring is only reported, never an error.
			progress.update(entryStats.optBoolean("monitoring_available")
				? "Connection monitoring is ready" : "This protocol does not provide per-user traffic counters yet");
			progress.stage(9, "Reading both gateway health reports");
			JSONObject entryHealth = latest
				? entry.pair(new JSONObject().put("command", "health").put("pair", pair.get("pairId")))
				: entry.admin(new JSONObject().put("action", "status"));
			JSONObject exitStatus = latest
				? exit.pair(new JSONObject().put("command", "health").put("pair", pair.get("pairId")))
				: exit.admin(new JSONObject().put("action", "status"));
			JSONObject overview = entry.pair(new JSONObject().put("command", "overview").put("pair", pair.get("pairId")));
			// completed_at is 0 when the entry overview has no value.
			return new JSONObject().put("entry", entryHealth).put("exit", exitStatus)
					.put("exit_ip", expectedExit).put("completed_at", overview.optDouble("completed_at", 0));
		}
	}
	/**
	 * 32 hex characters: a random UUID with its dashes removed.
	 */
	public static String newId() { return UUID.randomUUID().toString().replace("-", ""); }
}
