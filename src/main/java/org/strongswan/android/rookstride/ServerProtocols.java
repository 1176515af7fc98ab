/*
 * Groups saved gateway records that point at one managed server and keeps per-protocol state for
 * that server in their JSON data. sameServer is the shared identity test. servers, find, installed
 * and every record and remember method use it to pick which records to read or update, so one
 * change reaches all records of the same host. Installed protocols are derived from each record's
 * probe and snapshot objects, and the record methods store a rebuilt copy of the probe instead of
 * editing the held one. create and createCoexistingOpenVpn build new single-protocol records that
 * carry the source's identity fields, so sameServer matches them afterwards.
 */
package org.strongswan.android.rookstride;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Multiple supervised protocols on one server and their recorded state. */
public final class ServerProtocols {
    private ServerProtocols() {}

    /**
     * Keeps the first record of each server in input order and drops later records that sameServer
     * matches to a kept one. Pairs, client-only records and null entries never match, so each of
     * them stays in the result. An empty list gives an empty list.
     */
    public static List<Gateway> servers(List<Gateway> gateways) {
        List<Gateway> result = new ArrayList<>();
        // The label lets a match in the inner loop skip straight to the next input record.
        outer:
        for (Gateway gateway : gateways) {
            for (Gateway kept : result) {
                if (sameServer(kept, gateway)) continue outer;
            }
            result.add(gateway);
        }
        return result;
    }

    /**
     * Takes the first non-empty value, falling from the stored server name to the record name and
     * then to the host.
     */
    public static String name(Gateway gateway) {
        String serverName = gateway.get("serverName");
        if (!serverName.isEmpty()) return serverName;
        if (!gateway.get("name").isEmpty()) return gateway.get("name");
        return gateway.get("host");
    }

    public static void rename(
            List<Gateway> gateways, Gateway selected, String value) {
        // Null counts as empty, and surrounding whitespace is dropped before the length check, so
        // "  a  " is stored as "a".
        String serverName = value == null ? "" : value.trim();
        // Length is counted in UTF-16 units, so 80 covers fewer characters when supplementary ones
        // appear. Control characters and the Unicode line and paragraph separators are rejected,
        // which keeps the name on one line.
        if (serverName.isEmpty() || serverName.length() > 80 || serverName.codePoints().anyMatch(
                code -> Character.isISOControl(code)
                        || code == 0x2028
                        || code == 0x2029)) {
            throw new IllegalArgumentException("Enter a server name of 1–80 characters.");
        }
        // The name is validated first, so a bad name is reported even when no server is selected.
        // Client-only records cannot be renamed.
        if (selected == null || selected.data.optBoolean("clientOnly")) {
            throw new IllegalArgumentException("Choose a managed server.");
        }
        ArrayList<Gateway> targets = new ArrayList<>();
        // For a Double VPN root, both the root and its exit node are checked, so a selected exit
        // node can be found inside its pair. Every node that PairNodes.same matches is collected.
        for (Gateway root : gateways) {
            for (Gateway candidate : root.isPair()
                    ? Arrays.asList(root, root.exit)
                    : Collections.singletonList(root)) {
                if (PairNodes.same(candidate, selected)) targets.add(candidate);
            }
        }
        // Nothing is written unless at least one match exists, so a failed rename leaves all
        // records unchanged.
        if (targets.isEmpty()) {
            throw new IllegalArgumentException("This server is no longer saved.");
        }
        for (Gateway target : targets) target.set("serverName", serverName);
    }

    /** Protocols whose installed state matches the flag, sorted by title. */
    public static List<SingleProtocols> ordered(
            Set<String> ids, boolean installed) {
        List<SingleProtocols> result = new ArrayList<>();
        for (SingleProtocols protocol : SingleProtocols.values()) {
            // With installed true this keeps the protocols listed in ids, and with false the ones
            // not listed. Ids outside the enum are ignored.
            if (ids.contains(protocol.id) == installed) result.add(protocol);
        }
        result.sort(Comparator.comparing(
                protocol -> protocol.title.toLowerCase(Locale.ROOT)));
        return result;
    }

    /**
     * Both records must be non-null, single and managed. A record compared with itself matches
     * only through the machine or host rules below.
     */
    public static boolean sameServer(Gateway left, Gateway right) {
        if (left == null || right == null || left.isPair() || right.isPair() || left.data.optBoolean("clientOnly")
                || right.data.optBoolean("clientOnly")) {
            return false;
        }
        String leftFingerprint = left.get("fingerprint");
        String rightFingerprint = right.get("fingerprint");
        // Two non-empty fingerprints that differ rule out a match, whatever the host. An empty
        // fingerprint on either side does not block the later checks.
        if (!leftFingerprint.isEmpty() && !rightFingerprint.isEmpty()
                && !leftFingerprint.equals(rightFingerprint)) return false;
        // A shared non-empty machine value plus equal non-empty fingerprints is enough, even when
        // hosts or ports differ.
        if (!left.get("machine").isEmpty() && left.get("machine").equals(right.get("machine"))
                && !leftFingerprint.isEmpty() && leftFingerprint.equals(rightFingerprint)) {
            return true;
        }
        // Otherwise the hosts must be non-empty and equal ignoring case, and the ports equal.
        // Example: fingerprints "" and "ab", hosts "A.B" and "a.b", both on port 22, gives true.
        return !left.get("host").isEmpty() && left.get("host").equalsIgnoreCase(right.get("host"))
                && left.port() == right.port();
    }

    /**
     * Returns the first record in list order that has a protocol record, matches current's server
     * and whose protocol maps to the given id, or null when none does. An empty or unknown
     * protocol field maps to IKEV2, so asking for "ikev2" also finds records that carry only a
     * profile UUID or a service snapshot.
     */
    public static Gateway find(
            List<Gateway> gateways, Gateway current, String protocol) {
        for (Gateway gateway : gateways) {
            if (!hasProtocolRecord(gateway) || !sameServer(current, gateway)
                    || !SingleProtocols.from(gateway.get("protocol")).id.equals(protocol)) {
                continue;
            }
            return gateway;
        }
        return null;
    }

    /**
     * A record counts when it names a protocol or profile, or when its snapshot
     * shows the strongSwan service.
     */
    private static boolean hasProtocolRecord(Gateway gateway) {
        if (!gateway.get("protocol").isEmpty() || !gateway.get("profileUuid").isEmpty()) return true;
        // A missing snapshot or services object yields false instead of an exception.
        JSONObject snapshot = gateway.data.optJSONObject("snapshot");
        JSONObject services = snapshot == null ? null : snapshot.optJSONObject("services");
        return services != null && services.has("strongswan-starter");
    }

    /**
     * Unions the installed protocol ids over every record of current's server, in the order found
     * and without duplicates. A probe with gateway true adds ikev2. The probe's
     * installed_protocols list adds only ids that name an enum constant. A null current matches
     * nothing and gives an empty set.
     */
    public static Set<String> installed(
            List<Gateway> gateways, Gateway current) {
        Set<String> ids = new LinkedHashSet<>();
        for (Gateway gateway : gateways) {
            if (!sameServer(current, gateway)) continue;
            JSONObject probe = gateway.data.optJSONObject("probe");
            JSONObject inventory = probe == null
                    ? null : probe.optJSONObject("inventory");
            if (probe != null && probe.optBoolean("gateway")) ids.add("ikev2");
            JSONArray installedProtocols = inventory == null
                    ? null : inventory.optJSONArray("installed_protocols");
            if (installedProtocols != null) {
                for (int index = 0; index < installedProtocols.length(); index++) {
                    String candidate = installedProtocols.optString(index);
                    for (SingleProtocols protocol : SingleProtocols.values()) {
                        // Ids that SingleProtocols does not define are skipped.
                        if (protocol.id.equals(candidate)) ids.add(candidate);
                    }
                }
            }
            // This fallback applies only when there is no inventory, so an inventory list, even an
            // empty one, takes precedence. The record's own protocol is added, and that is ikev2
            // when the field is empty.
            if (inventory == null && gateway.data.optJSONObject("snapshot") != null
                    && gateway.data.optJSONObject("snapshot").has("services")) {
                ids.add(SingleProtocols.from(gateway.get("protocol")).id);
            }
        }
        return ids;
    }

    /**
     * Marks current's protocol as installed in the probe of every record of the same server.
     * Records without a probe are left alone. IKEv2 is kept as the probe's gateway flag. Any other
     * protocol is added once to inventory.installed_protocols, and its instance is stored under
     * installed_instances when instance is non-empty. instance must not be null.
     */
    public static void recordInstalled(
            List<Gateway> gateways, Gateway current, String instance)
            throws JSONException {
        String id = SingleProtocols.from(current.get("protocol")).id;
        for (Gateway gateway : gateways) {
            if (!sameServer(current, gateway)) continue;
            JSONObject oldProbe = gateway.data.optJSONObject("probe");
            if (oldProbe == null) continue;
            // The probe is rebuilt from its serialized text and the copy is stored at the end, so
            // the previously held probe object is not changed in place.
            JSONObject probe = new JSONObject(oldProbe.toString());
            if (id.equals("ikev2")) {
                probe.put("gateway", true);
            } else {
                JSONObject inventory = probe.optJSONObject("inventory");
                if (inventory == null) {
                    inventory = new JSONObject();
                    probe.put("inventory", inventory);
                }
                JSONArray installedProtocols = inventory.optJSONArray("installed_protocols");
                if (installedProtocols == null) {
                    installedProtocols = new JSONArray();
                    inventory.put("installed_protocols", installedProtocols);
                }
                boolean present = false;
                // The whole array is scanned, so an id already listed is not added twice.
                for (int index = 0; index < installedProtocols.length(); index++) {
                    if (id.equals(installedProtocols.optString(index))) present = true;
                }
                if (!present) installedProtocols.put(id);
                if (!instance.isEmpty()) {
                    JSONObject instances = inventory.optJSONObject("installed_instances");
                    if (instances == null) {
                        instances = new JSONObject();
                        inventory.put("installed_instances", instances);
                    }
                    instances.put(id, instance);
                }
            }
            gateway.data.put("probe", probe);
        }
    }

    /**
     * True only when the new instance and the stored serverInstance are both non-empty and differ.
     * An empty value on either side never counts as a change.
     */
    public static boolean changedInstance(Gateway gateway, String instance) {
        return !instance.isEmpty() && !gateway.get("serverInstance").isEmpty()
                && !instance.equals(gateway.get("serverInstance"));
    }

    /**
     * Reverses recordInstalled for current's protocol on every same-server record that has a
     * probe. For IKEv2 it clears the gateway flag and drops the probe's status. For other
     * protocols it filters the id out of installed_protocols and removes its instance entry. When
     * the probe has no inventory, the only change is that the copied probe replaces the old one.
     */
    public static void recordRemoved(
            List<Gateway> gateways, Gateway current) throws JSONException {
        String id = SingleProtocols.from(current.get("protocol")).id;
        for (Gateway gateway : gateways) {
            if (!sameServer(current, gateway)) continue;
            JSONObject oldProbe = gateway.data.optJSONObject("probe");
            if (oldProbe == null) continue;
            JSONObject probe = new JSONObject(oldProbe.toString());
            if (id.equals("ikev2")) {
                probe.put("gateway", false);
                probe.remove("status");
            } else {
                JSONObject inventory = probe.optJSONObject("inventory");
                if (inventory != null) {
                    JSONArray installed = inventory.optJSONArray("installed_protocols");
                    // Rebuilding keeps the order of the remaining ids and turns a missing list
                    // into an empty one.
                    JSONArray updated = new JSONArray();
                    if (installed != null) {
                        for (int index = 0; index < installed.length(); index++) {
                            if (!id.equals(installed.optString(index))) updated.put(installed.get(index));
                        }
                    }
                    inventory.put("installed_protocols", updated);
                    JSONObject instances = inventory.optJSONObject("installed_instances");
                    if (instances != null) instances.remove(id);
                }
            }
            gateway.data.put("probe", probe);
        }
    }

    /**
     * True only for a single, managed IKEv2 record when all of these hold: the result reports a
     * public certificate, uuid is "public-" followed by 32 lowercase hex digits, and the record's
     * 64-digit lowercase hex serverInstance equals the certificate's previous_instance. A null
     * result returns false.
     */
    public static boolean publicCertificateMigration(
            Gateway gateway, JSONObject result, String uuid) {
        if (gateway.isPair() || gateway.data.optBoolean("clientOnly")
                || SingleProtocols.from(gateway.get("protocol")) != SingleProtocols.IKEV2) {
            return false;
        }
        JSONObject certificate = result == null
                ? null : result.optJSONObject("certificate");
        String instance = gateway.get("serverInstance");
        return certificate != null && certificate.optString("trust").equals("public")
                && uuid.matches("public-[a-f0-9]{32}")
                && instance.matches("[a-f0-9]{64}")
                && instance.equals(certificate.optString("previous_instance"));
    }

    /**
     * Every saved server with the same recorded identity receives the same
     * list of public certificate host names, at most five.
     */
    public static void rememberIkeCertificateNames(
            List<Gateway> gateways, Gateway current,
            JSONObject result) throws JSONException {
        JSONObject certificate = result == null
                ? null : result.optJSONObject("certificate");
        // Only public certificates are recorded. Any other result leaves every record untouched.
        if (certificate == null || !certificate.optString("trust").equals("public")) return;
        JSONArray previous = certificate.optJSONArray("aliases");
        // The aliases are copied through their text, so the additions below do not change result.
        JSONArray names = previous == null
                ? new JSONArray() : new JSONArray(previous.toString());
        String identity = certificate.optString("identity");
        // The identity is appended only when it passes InputRules.host, is not made only of digits
        // and dots (which excludes dotted IPv4 addresses), and is not already listed.
        if (!identity.isEmpty() && !identity.matches("[0-9.]+") && InputRules.host(identity)) {
            boolean duplicate = false;
            for (int index = 0; index < names.length(); index++) {
                if (identity.equals(names.optString(index))) duplicate = true;
            }
            if (!duplicate) names.put(identity);
        }
        // The limit and the host check apply to the whole list: six names, or one rejected name,
        // means nothing is stored rather than a shortened list. Example: five aliases plus a new
        // identity make six names, so the method returns without writing.
        if (names.length() > 5) return;
        for (int index = 0; index < names.length(); index++) {
            if (!InputRules.host(names.optString(index))) return;
        }
        for (Gateway gateway : gateways) {
            if (sameServer(current, gateway)) {
                // Each record gets its own copy of the array, so a later edit to one record's
                // aliases does not show in the others.
                gateway.data.put("ikeCertificateAliases",
                        new JSONArray(names.toString()));
            }
        }
    }

    /**
     * Records the outcome of a connection setup for current's protocol, updating the coexistence
     * link first. The port comes from result, else current's saved vpnPort, else the protocol
     * default. For example, OpenVPN with neither value set gives 1194. The port is stored as a
     * manual choice on current and under the protocol id in lastVpnPorts of every same-server
     * record, where create reads it back. result must not be null.
     */
    public static void rememberConnection(
            List<Gateway> gateways, Gateway current,
            JSONObject result) throws JSONException {
        rememberCoexistence(current, result.optString("coexist_pair"));
        String id = SingleProtocols.from(current.get("protocol")).id;
        int port = result.optInt("port", current.data.optInt(
                "vpnPort", SingleProtocols.from(id).port));
        current.data.put("vpnPort", port);
        current.data.put("vpnPortAuto", false);
        // A manual sign-in result switches access to password. Otherwise accessMode stays as it
        // was.
        if (result.optBoolean("manual_sign_in")) current.set("accessMode", "password");
        for (Gateway gateway : gateways) {
            if (!sameServer(current, gateway)) continue;
            JSONObject ports = gateway.data.optJSONObject("lastVpnPorts");
            // Ports saved for other protocols are kept, and only this protocol's entry is
            // replaced.
            if (ports == null) ports = new JSONObject();
            ports.put(id, port);
            gateway.data.put("lastVpnPorts", ports);
        }
    }

    /** Links a single OpenVPN record to its Double VPN pair, or clears the link. */
    public static void rememberCoexistence(Gateway current, String pairId) {
        // Any call that fails these checks removes the link, including a null or malformed id.
        // This method stores only an id of 32 lowercase hex digits, and only on a single, managed
        // OpenVPN record.
        if (!current.isPair() && !current.data.optBoolean("clientOnly")
                && current.get("protocol").equals("openvpn") && pairId != null
                && pairId.matches("[a-f0-9]{32}")) current.set("coexistPair", pairId);
        else current.data.remove("coexistPair");
    }

    /** Builds an OpenVPN record on the copied entry node of an AmneziaWG Double VPN. */
    public static Gateway createCoexistingOpenVpn(
            Gateway pair) throws JSONException {
        // The pair must pass PairController.modern, use AmneziaWG on its entry and have a pairId
        // of 32 lowercase hex digits, which becomes the new record's coexistPair.
        if (!pair.isPair() || !PairController.modern(pair)
                || !pair.get("pairEntryProtocol").equals("awg")
                || !pair.get("pairId").matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException(
                    "This separate VPN requires an AmneziaWG Double VPN entry.");
        }
        // Works on a copy, so the pair itself is not modified. The copy's connection state is
        // cleared and it gets the pair's display name and vpnServer before create copies these
        // details over.
        Gateway entry = PairNodes.copy(pair);
        PairNodes.clearConnection(entry);
        entry.set("serverName", name(pair));
        entry.set("vpnServer", pair.get("vpnServer"));
        Gateway secondary = create(entry, SingleProtocols.OPENVPN);
        secondary.set("coexistPair", pair.get("pairId"));
        return secondary;
    }

    /** Copies the server's saved access details into a new record for the protocol. */
    public static Gateway create(Gateway source, SingleProtocols protocol)
            throws JSONException {
        // Only single, managed records can serve as the source.
        if (source.isPair() || source.data.optBoolean("clientOnly")) {
            throw new IllegalArgumentException("Choose a single server with administrator access");
        }
        Gateway gateway = new Gateway();
        // Copying these identity fields, together with the port below, lets sameServer match the
        // new record to its source.
        for (String key : new String[]{"host", "admin", "fingerprint", "machine", "sshKeyType"}) {
            gateway.set(key, source.get(key));
        }
        // Aliases, last ports and the probe are copied through their text, so the new record
        // shares no JSON objects with the source.
        if (source.data.optJSONArray("ikeCertificateAliases") != null) {
            gateway.data.put("ikeCertificateAliases", new JSONArray(
                    source.data.getJSONArray("ikeCertificateAliases").toString()));
        }
        if (source.data.optJSONObject("lastVpnPorts") != null) {
            gateway.data.put("lastVpnPorts", new JSONObject(
                    source.data.getJSONObject("lastVpnPorts").toString()));
        }
        if (!source.get("vpnServer").isEmpty()) gateway.set("vpnServer", source.get("vpnServer"));
        String serverName = name(source);
        gateway.set("serverName", serverName);
        // Example: a server named "Home" and OPENVPN give the name "Home · OpenVPN".
        gateway.set("name", serverName + " · " + protocol.title);
        gateway.set("protocol", protocol.id);
        gateway.set("setupIntent", "install");
        gateway.data.put("port", source.port());
        gateway.data.put("vpnPort", protocol.port);
        // The default port is marked automatic for every protocol except IKEv2.
        gateway.data.put("vpnPortAuto", protocol != SingleProtocols.IKEV2);
        JSONObject lastPorts = source.data.optJSONObject("lastVpnPorts");
        // A remembered port for this protocol that InputRules.port accepts replaces the default
        // and is marked manual. For example, lastVpnPorts {"awg": 40000} gives AWG a vpnPort of
        // 40000. A missing entry is read as 0 before the check.
        if (lastPorts != null && InputRules.port(lastPorts.optInt(protocol.id, 0))) {
            gateway.data.put("vpnPort", lastPorts.getInt(protocol.id));
            gateway.data.put("vpnPortAuto", false);
        }
        gateway.data.put("remember", source.remember());
        // saveAccessChosen is copied only when present, so an unset choice stays unset.
        if (source.data.has("saveAccessChosen")) {
            gateway.data.put("saveAccessChosen", source.data.getBoolean("saveAccessChosen"));
        }
        // Both credential fields are carried over from the source as they are.
        gateway.sshPassword = source.sshPassword;
        gateway.privateKey = source.privateKey;
        if (source.data.optJSONObject("probe") != null) {
            gateway.data.put("probe", new JSONObject(source.data.getJSONObject("probe").toString()));
        }
        return gateway;
    }
}
