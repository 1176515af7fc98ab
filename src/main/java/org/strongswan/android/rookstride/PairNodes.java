/*
 * Matches, finds and merges the saved gateway records that form entry and exit pairs. same is the
 * identity test used throughout. Equal ids match, and differing non-empty fingerprints rule a
 * match out. Then the same machine with equal fingerprints matches, and so do hosts that are equal
 * ignoring case on the same port; client-only records never match. owner, catalog and attach use
 * it to resolve and dedupe records, and attach uses copy and clearConnection to turn a displaced
 * pair member into a stand-alone node. rememberHealth and clearAfterConfirmedReset edit the
 * records' JSON data in place.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Identity and lookup rules for the two pair servers. */
public final class PairNodes {
	private PairNodes() { }

	/** Whether two records describe the same managed server; client-only records never match. */
	public static boolean same(Gateway left, Gateway right) {
		if (left == null || right == null || left.data.optBoolean("clientOnly")
				|| right.data.optBoolean("clientOnly")) return false;
		if (left == right || left.get("id").equals(right.get("id"))) return true;
		String leftFingerprint = left.get("fingerprint"), rightFingerprint = right.get("fingerprint");
		// Two known fingerprints that differ veto the host check below, so a reused address with a
		// new key counts as another server.
		if (!leftFingerprint.isEmpty() && !rightFingerprint.isEmpty() && !leftFingerprint.equals(rightFingerprint)) return false;
		if (!left.get("machine").isEmpty() && left.get("machine").equals(right.get("machine"))
				&& !leftFingerprint.isEmpty() && leftFingerprint.equals(rightFingerprint)) return true;
		// Fallback when fingerprints are missing or equal without a machine match; hosts "VPS1"
		// and "vps1" on one port match.
		return !left.get("host").isEmpty() && left.get("host").equalsIgnoreCase(right.get("host"))
				&& left.port() == right.port();
	}

	/**
	 * Returns the first pair with candidate as its entry or exit, or null.
	 */
	public static Gateway owner(List<Gateway> list, Gateway candidate) {
		for (Gateway pair : list) if (pair.isPair()
				&& (same(pair, candidate) || same(pair.exit, candidate))) return pair;
		return null;
	}

	public static String role(Gateway pair, Gateway server) {
		// Anything not matching the entry, a null pair included, is reported as exit; server must
		// already belong to the pair.
		return pair != null && same(pair, server) ? "entry" : "exit";
	}

	public static Gateway find(List<Gateway> list, String id) {
		for (Gateway item : list) {
			if (item.get("id").equals(id)) return item;
			// The entry record is tested before its exit, so the entry wins if both carry the id.
			if (item.exit != null && item.exit.get("id").equals(id)) return item.exit;
		}
		return null;
	}

	/** Stores both health snapshots and returns the nodes whose VPN installation
	 *  identity changed since it was last recorded. */
	public static List<Gateway> rememberHealth(Gateway owner, JSONObject health) throws JSONException {
		if (owner == null || !owner.isPair()) throw new IllegalArgumentException("A saved pair is required");
		// Index 0 is the entry and 1 the exit, parallel to nodes.
		JSONObject[] snapshots = {health.getJSONObject("entry"), health.getJSONObject("exit")};
		String[] identities = {healthIdentity(snapshots[0]), healthIdentity(snapshots[1])};
		Gateway[] nodes = {owner, owner.exit};
		List<Gateway> changed = new ArrayList<>();
		for (int i = 0; i < nodes.length; i++) {
			Gateway node = nodes[i];
			String identity = identities[i], old = node.get("serverInstance");
			// An empty identity keeps the stored one. A change is flagged only when an earlier
			// identity existed, so the first report never counts as changed.
			if (!identity.isEmpty()) {
				if (!old.isEmpty() && !old.equals(identity)) changed.add(node);
				node.set("serverInstance", identity);
			}
			// The snapshot is stored whether or not an identity was reported.
			node.data.put("snapshot", snapshots[i]);
		}
		return changed;
	}
	private static String healthIdentity(JSONObject snapshot) throws JSONException {
		Object value = snapshot.opt("instance");
		// A missing or JSON null instance counts as empty; otherwise it must be a string of at
		// most 128 chars with no control characters.
		if (value == null || value == JSONObject.NULL) return "";
		if (value instanceof String && ((String) value).length() <= 128
				&& ((String) value).codePoints().noneMatch(Character::isISOControl)) return (String) value;
		throw new JSONException("Invalid VPN installation identity");
	}

	/** Lists every distinct node once; pair members replace matching earlier entries. */
	public static List<Gateway> catalog(List<Gateway> stored) {
		List<Gateway> result = new ArrayList<>();
		for (Gateway item : stored) {
			// Stand-alone records are first-wins, while pair members replace a matching earlier
			// entry. Stand-alone A followed by pair (A', B), with A' matching A, yields [A', B].
			for (Gateway node : item.isPair() ? Arrays.asList(item, item.exit)
					: Collections.singletonList(item)) {
				int match = -1;
				for (int i = 0; i < result.size(); i++) if (same(result.get(i), node)) { match = i; break; }
				if (match < 0) result.add(node);
				else if (item.isPair()) result.set(match, node);
			}
		}
		return result;
	}

	/** Copies one node, with its secrets, but without its pair exit record. */
	public static Gateway copy(Gateway source) throws JSONException {
		// Deep-copies data through its JSON text, so edits to the copy's data don't reach the
		// source.
		JSONObject json = new JSONObject(source.data.toString());
		json.remove("pairExit");
		Gateway result = new Gateway(json);
		// Secrets and the relay sit outside data, so they are copied field by field.
		result.sshPassword = source.sshPassword; result.privateKey = source.privateKey;
		result.vpnPassword = source.vpnPassword; result.exit = null;
		result.sshRelay = source.sshRelay;
		return result;
	}

	/** Forces a new connection-safety check without discarding the node's name. */
	public static void clearConnection(Gateway source) {
		for (String key : new String[] {"favorite", "coexistPair", "probe", "snapshot",
				"profileUuid", "nativeProfile", "serverInstance", "job", "jobKind", "jobPhase", "accessMode",
				"pairId", "pairEngine", "pairEntryProtocol", "pairExitProtocol", "pairPhase",
				"setupIntent", "setupAbandoned", "pairReady", "pairActivated", "pairNeedsPreparation",
				"sshRoute", "resolvedSshRoute", "vpnServer", "exitEndpoint", "checkedAt", "checked"})
			source.data.remove(key);
		// The protocol and VPN password are cleared as well, so the node has to be
		// set up again; SSH access settings are kept.
		source.set("protocol", "");
		source.vpnPassword = "";
	}

	/** Accepts only a completed reset acknowledgement that is not an OS reinstall. */
	public static void clearAfterConfirmedReset(Gateway node, JSONObject acknowledgement, boolean rootRequired)
			throws Exception {
		// rootRequired always refuses. reset must be exactly Boolean true, so the string "true" is
		// rejected.
		if (rootRequired || acknowledgement == null
				|| !Boolean.TRUE.equals(acknowledgement.opt("reset"))
				|| Boolean.TRUE.equals(acknowledgement.opt("os_reinstall")))
			throw new IOException("A completed VPN removal acknowledgement is required before clearing recorded work.");
		if (node == null || node.data.optBoolean("clientOnly") || node.data.optBoolean("adminAccess"))
			throw new IOException("Choose the managed owner record for this reset.");
		// A recorded OS reinstall blocks the reset unless its state is complete.
		if ((node.data.has("osReinstall")
				|| !node.get("osReinstallState").isEmpty())
				&& !node.get("osReinstallState").equals("complete"))
			throw new IOException("Check the recorded OS job before clearing VPN work.");
		// Works on a copy. retireResetWork strips work keys inside the copied history entries, and
		// only those cleaned history objects are written back.
		JSONObject before = new JSONObject(node.data.toString());
		retireResetWork(before, false);

		// Work keys are removed from the live node; history keys that were absent stay absent.
		for (String key : RESET_WORK) node.data.remove(key);
		for (String key : RESET_HISTORY) if (before.has(key)) node.data.put(key, before.get(key));
	}

	private static final String[] RESET_WORK = {
			"lifecycleOperation", "entryMigration", "pairedOsOperation", "helperUpdate",
			"engineUpdate", "job", "jobKind", "jobPhase", "setupIntent",
			"setupAbandoned", "pairNeedsPreparation", "deploymentInventory",
			"deploymentRevision"
	};
	private static final String[] RESET_HISTORY = {
			"lastLifecycleOperation", "lastEntryMigration", "lastPairedOsOperation",
			"lastHelperUpdate", "lastEngineUpdate", "lastOsReinstall"
	};

	/**
	 * Recurses into previous and candidate identities that have both id and host. With pairExit
	 * true it also descends into a nested pairExit record; the top-level call passes false, so the
	 * node's own pairExit stays untouched.
	 */
	private static void retireResetWork(JSONObject node, boolean pairExit) throws JSONException {
		for (String key : RESET_WORK) node.remove(key);
		for (String key : RESET_HISTORY) {
			JSONObject history = node.optJSONObject(key);
			if (history == null) continue;
			for (String role : new String[]{"previous", "candidate"}) {
				JSONObject identity = history.optJSONObject(role);
				if (identity != null && identity.has("id") && identity.has("host"))
					retireResetWork(identity, true);
			}
		}
		if (pairExit) {
			JSONObject exit = node.optJSONObject("pairExit");
			if (exit != null) retireResetWork(exit, true);
		}
	}

	/**
	 * Rebuilds list with pair appended last; a stand-alone record matching either new member is
	 * dropped, and other records keep their order.
	 */
	public static void attach(ArrayList<Gateway> list, Gateway pair) throws JSONException {
		ArrayList<Gateway> result = new ArrayList<>();
		for (Gateway existing : list) {
			if (existing.isPair() && (same(existing, pair) || same(existing.exit, pair)
					|| same(existing, pair.exit) || same(existing.exit, pair.exit))) {
				// Members of an overlapping pair that the new pair doesn't use stay
				// as stand-alone nodes with their connection state cleared.
				for (Gateway old : Arrays.asList(existing, existing.exit)) {
					if (!same(old, pair) && !same(old, pair.exit)) {
						// Unlike copy alone, this also drops the relay before clearing connection
						// state.
						Gateway copy = copy(old); copy.exit = null; copy.sshRelay = null; clearConnection(copy);
						copy.set("name", ServerProtocols.name(old)); result.add(copy);
					}
				}
				continue;
			}
			if (!same(existing, pair) && !same(existing, pair.exit)) result.add(existing);
		}
		result.add(pair);
		// The result is built separately so the loop never modifies the list it iterates.
		list.clear();
		list.addAll(result);
	}
}
