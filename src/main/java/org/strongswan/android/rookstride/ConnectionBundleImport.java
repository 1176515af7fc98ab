/*
 * Imports a decrypted connection collection as client-only gateway records, using a journal so a
 * half-finished import can be undone. preview and apply both parse the text and skip connections
 * the catalog already holds. apply then builds a gateway and an asset description for each new
 * connection, writes the journal, stages each one, appends them to the catalog, and finally clears
 * the journal. If a step fails after the journal is written, recover replays cleanup for every
 * asset the journal lists. The Context entry points run preview, apply and recover under one lock
 * against a ConnectionBundleAndroidStore; the package-private versions take any Store. The class
 * also fills in a missing host, port or login on existing native client records from their profile
 * content.
 */
package org.strongswan.android.rookstride;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.amnezia.awg.config.Config;
import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.rookstride.engine.NativeProfiles;

/** Coordinates and cleans up synchronized client-only connection imports. */
public final class ConnectionBundleImport {
    /**
     * Shared by preview, apply and recover so that only one of them runs at a time in this
     * process. recoveryPending and pendingIkeProfileIds read the journal without taking it.
     */
    private static final Object LOCK = new Object();
    private ConnectionBundleImport() {}

    public static Preview preview(Context context, String decryptedText) throws Exception {
        synchronized (LOCK) {
            return preview(new ConnectionBundleAndroidStore(context), decryptedText);
        }
    }

    public static Result apply(Context context, Preview preview) throws Exception {
        synchronized (LOCK) {
            return apply(new ConnectionBundleAndroidStore(context), preview);
        }
    }

    public static void recover(Context context) throws Exception {
        synchronized (LOCK) { recover(new ConnectionBundleAndroidStore(context)); }
    }

    /**
     * True while ConnectionImportJournal holds a record. The lock is not taken here, so the answer
     * can change right after it is returned.
     */
    public static boolean recoveryPending(Context context) throws Exception {
        return new ConnectionImportJournal(context).read() != null;
    }

    /**
     * Returns the ids of the IKEv2 assets listed in the pending journal, or an empty set when
     * there is none. A malformed record makes assets() throw rather than return a partial set.
     */
    public static Set<String> pendingIkeProfileIds(Context context) throws Exception {
        JSONObject operation = new ConnectionImportJournal(context).read();
        Set<String> ids = new HashSet<>();
        if (operation != null) {
            for (Asset asset : assets(operation)) {
                if (asset.protocol.equals("ikev2")) ids.add(asset.id);
            }
        }
        return ids;
    }

    /** Reads the saved connection profile for a gateway. */
    public static JSONObject savedConnection(Context context, Gateway gateway) throws Exception {
        return new ConnectionBundleAndroidStore(context).savedConnection(gateway);
    }

    /**
     * Accepts only a non-IKEv2 protocol that SingleProtocols.from maps back to itself. It
     * validates the content natively, then wraps it as a minimal collection entry so summary() can
     * extract server, port and login. No display_name is set, so Summary builds its default name.
     */
    public static Summary inspectMetadata(String protocol, String content) throws Exception {
        if (!SingleProtocols.from(protocol).id.equals(protocol) || protocol.equals("ikev2")) {
            throw new IOException("Use the IKEv2 profile reader for this connection");
        }
        NativeProfiles.validate(protocol, content);
        return summary(new JSONObject().put("format", protocol)
                .put("name", "rookstride-import").put("content", content));
    }

    /**
     * Qualifies only client-only records without admin access that are not a pair and use a known
     * protocol other than IKEv2.
     */
    private static boolean ordinaryNativeClient(Gateway gateway) {
        String protocol = gateway.get("protocol");
        return gateway.data.optBoolean("clientOnly") && !gateway.data.optBoolean("adminAccess")
                && !gateway.isPair() && !protocol.equals("ikev2")
                && SingleProtocols.from(protocol).id.equals(protocol);
    }

    /**
     * && binds tighter than ||, so the last clause means a password-sign-in protocol with an empty
     * login. A record already stamped as version 1 is never reported again.
     */
    public static boolean needsNativeMetadata(Gateway gateway) {
        return ordinaryNativeClient(gateway) && gateway.data.optInt("nativeMetadataVersion") != 1
                && (gateway.get("host").isEmpty()
                || !InputRules.port(gateway.data.optInt("vpnPort"))
                || PasswordSignIn.supported(gateway.get("protocol")) && gateway.get("vpnLogin").isEmpty());
    }

    /**
     * Fills only a blank host, a port InputRules rejects, or a blank login, and never overwrites a
     * set value. It stamps version 1 and returns true if any field was written. Bad content makes
     * inspectMetadata throw before any field changes.
     */
    public static boolean populateNativeMetadata(Gateway gateway, String content)
            throws Exception {
        boolean changed = false;
        if (!ordinaryNativeClient(gateway)) return false;
        Summary summary = inspectMetadata(gateway.get("protocol"), content);
        if (gateway.get("host").isEmpty()) {
            gateway.set("host", summary.server);
            changed = true;
        }
        if (!InputRules.port(gateway.data.optInt("vpnPort"))) {
            gateway.data.put("vpnPort", summary.port);
            changed = true;
        }
        // AmneziaWG and VLESS summaries carry an empty login, so they leave the field untouched.
        if (gateway.get("vpnLogin").isEmpty() && !summary.login.isEmpty()) {
            gateway.set("vpnLogin", summary.login);
            changed = true;
        }
        if (gateway.data.optInt("nativeMetadataVersion") != 1) {
            gateway.data.put("nativeMetadataVersion", 1);
            changed = true;
        }
        return changed;
    }

    /**
     * Parsing comes first, so malformed text fails even while a journal is pending. Example: 3
     * connections, 1 of them found in the catalog, gives existing 1 and toAdd 2.
     */
    static Preview preview(Store store, String text) throws Exception {
        List<JSONObject> connections = ConnectionBundle.parse(text);
        if (store.journal() != null) throw new IOException("Finish recovering the previous connection import first");
        ArrayList<Gateway> catalog = store.catalog();
        List<Summary> summaries = new ArrayList<>();
        int existing = 0;
        for (JSONObject object : connections) {
            summaries.add(summary(object));
            if (find(store, catalog, object) != null) existing++;
        }
        return new Preview(text, summaries, existing);
    }

    /**
     * Re-parses the preview's text instead of reusing its summaries and recounts existing against
     * the current catalog, so the counts can differ from what the preview showed.
     */
    static Result apply(Store store, Preview preview) throws Exception {
        if (preview == null) throw new IOException("Review the connection collection first");
        List<JSONObject> connections = ConnectionBundle.parse(preview.text);
        if (store.journal() != null) throw new IOException("Finish recovering the previous connection import first");
        ArrayList<Gateway> catalog = store.catalog();
        List<Gateway> clients = new ArrayList<>();
        List<JSONObject> selected = new ArrayList<>();
        List<Asset> assets = new ArrayList<>();
        // One random id tags the journal, every asset and every new gateway (bundleImportId). This
        // lets the failure path count which records actually reached the catalog.
        String operation = UUID.randomUUID().toString();
        int existing = 0;
        for (JSONObject object : connections) {
            if (find(store, catalog, object) != null) {
                existing++;
                continue;
            }
            Gateway gateway = client(object, operation);
            // A new gateway whose id already appears in the catalog aborts the whole import before
            // anything is written.
            for (Gateway current : catalog) {
                if (current.get("id").equals(gateway.get("id"))) {
                    throw new IOException("Try importing the collection again");
                }
            }
            clients.add(gateway);
            selected.add(object);
        }
        for (int index = 0; index < clients.size(); index++) {
            // The store must echo the gateway's id, its protocol and this operation. Any mismatch
            // aborts before the journal exists; the Asset constructor has already checked the
            // field formats.
            Asset asset = store.describe(clients.get(index), selected.get(index));
            if (!asset.id.equals(clients.get(index).get("id"))
                    || !asset.protocol.equals(clients.get(index).get("protocol"))
                    || !asset.operation.equals(operation)) {
                throw new IOException("The local import plan differs from its connections");
            }
            assets.add(asset);
        }
        // With nothing new, no journal is written and the catalog is returned unchanged.
        if (clients.isEmpty()) return new Result(catalog, 0, existing, false);
        JSONArray rollback = new JSONArray();
        for (Asset asset : assets) rollback.put(asset.json());
        // The record holds exactly the four keys that assets() accepts when recovery reads it
        // back.
        JSONObject operationObject = new JSONObject().put("schema", 1)
                .put("kind", "rookstride-local-import").put("operation", operation).put("assets", rollback);
        try {
            // The journal is written before any staging, so recover can undo a partly staged
            // import.
            store.journal(operationObject);
            for (int index = 0; index < clients.size(); index++) {
                store.stage(clients.get(index), selected.get(index), assets.get(index));
            }
            ArrayList<Gateway> updated = store.append(clients);
            // Once append has succeeded, the connections count as added. A failure in cleanup or
            // in clearing the journal is swallowed and reported through cleanupPending, which
            // leaves the journal for a later recover.
            boolean cleanupPending = true;
            try {
                store.finishCleanup(assets, updated);
                store.clearJournal();
                cleanupPending = false;
            } catch (Exception ignored) {
            }
            return new Result(updated, clients.size(), existing, cleanupPending);
        } catch (Exception error) {
            try {
                recover(store);
                ArrayList<Gateway> current = store.catalog();
                int count = 0;
                for (Gateway gateway : current) if (operation.equals(gateway.get("bundleImportId"))) count++;
                if (count > 0) return new Result(current, count, existing, false);
            } catch (Exception recoveryError) {
                throw new IOException("Connection import needs recovery. Reopen the app before importing again.");
            }
            throw new IOException("The connections were not added. You can import the file again.");
        }
    }

    /**
     * Does nothing without a journal. The record is checked strictly by assets(), and an invalid
     * one throws and stays stored. The journal is cleared last, so an interrupted cleanup runs
     * again next time.
     */
    static void recover(Store store) throws Exception {
        JSONObject operation = store.journal();
        if (operation == null) return;
        List<Asset> assets = assets(operation);
        ArrayList<Gateway> catalog = store.catalog();
        for (Asset asset : assets) store.cleanup(asset, catalog);
        store.finishCleanup(assets, catalog);
        store.clearJournal();
    }

    /**
     * A candidate must be client-only, have the same fingerprint and protocol, and then pass the
     * store's own comparison.
     */
    private static Gateway find(Store store, List<Gateway> catalog, JSONObject object) throws Exception {
        String hash = fingerprint(object);
        for (Gateway gateway : catalog) {
            if (gateway.data.optBoolean("clientOnly")
                    && hash.equals(gateway.get("importedConnectionHash"))
                    && object.getString("format").equals(gateway.get("protocol"))
                    && store.matches(gateway, object)) return gateway;
        }
        return null;
    }

    /** Creates a local client-only record without server/admin access. */
    static Gateway client(JSONObject object, String operation) throws Exception {
        // Host, name, port and login come from the summary, and each protocol branch then adds its
        // own credentials.
        Summary summary = summary(object);
        String protocol = object.getString("format");
        String content = object.getString("content");
        Gateway gateway = new Gateway();
        gateway.set("protocol", protocol);
        gateway.set("host", summary.server);
        gateway.set("name", summary.displayName);
        gateway.data.put("clientOnly", true).put("vpnPort", summary.port);
        if (!summary.login.isEmpty()) gateway.set("vpnLogin", summary.login);
        gateway.set("bundleImportId", operation);
        gateway.set("importedConnectionHash", fingerprint(object));
        if (protocol.equals("ikev2")) {
            JSONObject profile = new JSONObject(content);
            JSONObject local = profile.getJSONObject("local");
            // The IKEv2 profile uses the gateway's own id, which is also the asset id that
            // pendingIkeProfileIds returns.
            gateway.set("profileUuid", gateway.get("id"));
            gateway.set("vpnLogin", local.getString("eap_id"));
            gateway.vpnPassword = local.getString("shared_secret");
            gateway.set("accessMode", "password");
            gateway.data.put("rememberVpn", true)
                    .put("vpnPort", profile.getJSONObject("remote").optInt("port", 500));
        } else if (protocol.equals("openvpn")) {
            JSONObject saved = NativeProfiles.openVpnCredentials(content);
            if (saved.has("login")) gateway.set("vpnLogin", saved.getString("login"));
        } else if (SingleProtocols.from(protocol).worker()) {
            gateway.set("vpnLogin", new JSONObject(content).getString("login"));
        }
        return gateway;
    }

    /**
     * Reads server, port and login according to the format. IKEv2 defaults to port 500. AmneziaWG
     * needs exactly one peer with an endpoint. OpenVPN takes its first remote line. Any other
     * format goes through the worker profile. Every format's port is then checked by InputRules.
     */
    static Summary summary(JSONObject object) throws Exception {
        String protocol = object.getString("format");
        String content = object.getString("content");
        String host;
        int port;
        String login;
        if (protocol.equals("ikev2")) {
            JSONObject profile = new JSONObject(content);
            host = profile.getJSONObject("remote").getString("addr");
            port = profile.getJSONObject("remote").optInt("port", 500);
            login = profile.getJSONObject("local").getString("eap_id");
        } else if (protocol.equals("awg")) {
            Config parsed = Config.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            if (parsed.getPeers().size() != 1 || !parsed.getPeers().get(0).getEndpoint().isPresent()) {
                throw new IOException("Use a single-server AmneziaWG connection");
            }
            host = parsed.getPeers().get(0).getEndpoint().get().getHost();
            port = parsed.getPeers().get(0).getEndpoint().get().getPort();
            login = "";
        } else if (protocol.equals("xray") || protocol.equals("xhttp")) {
            Map<String, String> profile = NativeProfiles.vless(content);
            host = profile.get("host");
            port = Integer.parseInt(profile.get("port"));
            login = "";
        } else if (protocol.equals("openvpn")) {
            login = NativeProfiles.openVpnCredentials(content).optString("login");
            // Matches the first line that begins with "remote", a host token and a numeric port,
            // followed by whitespace or end of line. For example, "remote vpn.example 1194 udp"
            // gives host vpn.example and port 1194. A remote line without a port is skipped. An
            // over-long digit run makes parseInt throw.
            Matcher remote = Pattern.compile("(?m)^\\s*remote\\s+([^\\s]+)\\s+([0-9]+)(?:\\s|$)")
                    .matcher(NativeProfiles.openVpnConfiguration(content));
            if (!remote.find()) throw new IOException("This OpenVPN connection has no server");
            host = remote.group(1);
            port = Integer.parseInt(remote.group(2));
        } else {
            JSONObject worker = NativeProfiles.workerProfile(protocol, content);
            host = worker.getString("server");
            port = worker.getInt("port");
            login = worker.getString("login");
        }
        if (!InputRules.port(port)) throw new IOException("This connection has an invalid VPN port");
        return new Summary(protocol, host, login, object.optString("display_name"), port);
    }

    /**
     * SHA-256 of the format, a zero byte, then the content (of an IKEv2 profile, what the phone
     * keeps of it). The separator keeps the boundary
     * between the two fixed. The display name is left out, so a renamed copy still matches. The
     * result is 64 lowercase hex characters.
     */
    static String fingerprint(JSONObject object) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(object.getString("format").getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0);
        String content = object.getString("content");
        // An IKEv2 profile counts by what the phone keeps of it, as savedConnection() writes it
        // back: its own uuid and name, the defaults and the order of its fields are left out.
        if (object.getString("format").equals("ikev2")) {
            JSONObject profile = new JSONObject(content), remote = profile.getJSONObject("remote");
            // An absent port counts as 500, so a profile stating 500 and one leaving it out hash
            // the same.
            content = new JSONArray().put(remote.getString("addr")).put(remote.optInt("port", 500))
                    .put(remote.optString("id")).put(remote.optString("cert"))
                    .put(profile.getJSONObject("local").getString("eap_id"))
                    .put(profile.getJSONObject("local").optString("shared_secret")).toString();
        }
        return hex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Each byte becomes two lowercase digits, high nibble first. The 0x0f mask drops sign
     * extension, so byte -1 gives "ff". A 32-byte digest gives 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            text.append(Character.forDigit(value & 0x0f, 16));
        }
        return text.toString();
    }

    /**
     * Accepts only the canonical lowercase form. Uppercase input, or a short form such as
     * "1-1-1-1-1" that fromString tolerates, fails the round-trip comparison.
     */
    private static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rejects unknown keys at both levels, a schema other than 1, a different kind, a
     * non-canonical operation id, fewer than 1 or more than 16 assets, and duplicate asset ids. A
     * missing required key throws through getString or getInt. Each asset takes the record's
     * operation id.
     */
    static List<Asset> assets(JSONObject recovery) throws Exception {
        Set<String> names = new HashSet<>(Arrays.asList("schema", "kind", "operation", "assets"));
        Iterator<String> keys = recovery.keys();
        while (keys.hasNext()) if (!names.contains(keys.next())) {
            throw new IOException("Invalid import recovery record");
        }
        if (recovery.getInt("schema") != 1 || !recovery.getString("kind").equals("rookstride-local-import")
                || !uuid(recovery.getString("operation"))) {
            throw new IOException("Invalid import recovery record");
        }
        JSONArray array = recovery.getJSONArray("assets");
        if (array.length() < 1 || array.length() > 16) {
            throw new IOException("Invalid import recovery record");
        }
        List<Asset> assets = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            Set<String> itemNames = new HashSet<>(Arrays.asList(
                    "id", "protocol", "certificate_alias", "certificate_hash", "new_certificate"));
            Iterator<String> itemKeys = item.keys();
            while (itemKeys.hasNext()) if (!itemNames.contains(itemKeys.next())) {
                throw new IOException("Invalid import recovery record");
            }
            Asset asset = new Asset(item.getString("id"), item.getString("protocol"), item.getString("certificate_alias"),
                    item.getString("certificate_hash"), item.getBoolean("new_certificate"), recovery.getString("operation"));
            if (!seen.add(asset.id)) throw new IOException("Invalid import recovery record");
            assets.add(asset);
        }
        return assets;
    }

    /**
     * The text stays private so that apply re-parses it. toAdd is the total minus existing.
     */
    public static final class Preview {
        private final String text;
        public final List<Summary> connections;
        public final int existing;
        public final int toAdd;

        Preview(String text, List<Summary> connections, int existing) {
            this.text = text;
            this.connections = Collections.unmodifiableList(connections);
            this.existing = existing;
            this.toAdd = connections.size() - existing;
        }
    }

    /**
     * cleanupPending is true when records were added but the journal could not be cleared.
     */
    public static final class Result {
        public final ArrayList<Gateway> catalog;
        public final int added;
        public final int existing;
        public final boolean cleanupPending;

        Result(ArrayList<Gateway> catalog, int added, int existing, boolean cleanupPending) {
            this.catalog = catalog;
            this.added = added;
            this.existing = existing;
            this.cleanupPending = cleanupPending;
        }
    }

    public static final class Summary {
        public final String protocol;
        public final String title;
        public final String server;
        public final String login;
        public final int port;
        public final String account;
        public final String displayName;

        Summary(String protocol, String server, String login, String displayName, int port) {
            this.protocol = protocol;
            this.title = SingleProtocols.from(protocol).title;
            this.server = server;
            this.login = login;
            this.port = port;
            this.account = login.isEmpty()
                    ? protocol.equals("awg") ? "Device access"
                    : protocol.equals("openvpn") ? "Certificate access" : "Link access" : login;
            this.displayName = displayName.isEmpty()
                    ? title + " · " + (!login.isEmpty() ? login : server) : displayName;
        }
    }

    /**
     * apply calls journal(), catalog(), matches, describe, journal(record), stage for each client,
     * append, finishCleanup and clearJournal, in that order. recover calls journal(), catalog(),
     * cleanup for each asset, finishCleanup and clearJournal. finishCleanup does nothing by
     * default.
     */
    interface Store {
        JSONObject journal() throws Exception;
        void journal(JSONObject journal) throws Exception;
        void clearJournal() throws Exception;
        ArrayList<Gateway> catalog() throws Exception;
        boolean matches(Gateway gateway, JSONObject object) throws Exception;
        Asset describe(Gateway gateway, JSONObject object) throws Exception;
        void stage(Gateway gateway, JSONObject object, Asset asset) throws Exception;
        ArrayList<Gateway> append(List<Gateway> catalog) throws Exception;
        void cleanup(Asset asset, List<Gateway> catalog) throws Exception;
        default void finishCleanup(List<Asset> assets, List<Gateway> catalog) throws Exception {}
    }

    static final class Asset {
        final String id;
        final String protocol;
        final String certificateAlias;
        final String certificateHash;
        final boolean newCertificate;
        final String operation;

        Asset(String id, String protocol, String certificateAlias, String certificateHash,
                boolean newCertificate, String operation) throws Exception {
            // The alias and hash must both be empty or both be set, as "local:" plus 40 hex digits
            // and 64 hex digits. newCertificate requires both. Only IKEv2 may carry an alias or a
            // new certificate.
            if (!uuid(id) || !uuid(operation)
                    || !SingleProtocols.from(protocol).id.equals(protocol) || certificateAlias == null
                    || certificateHash == null
                    || !certificateAlias.isEmpty() && !certificateAlias.matches("local:[a-f0-9]{40}")
                    || !certificateHash.isEmpty() && !certificateHash.matches("[a-f0-9]{64}")
                    || certificateAlias.isEmpty() != certificateHash.isEmpty()
                    || newCertificate && (certificateAlias.isEmpty() || certificateHash.isEmpty())
                    || !protocol.equals("ikev2") && (newCertificate || !certificateAlias.isEmpty())) {
                throw new IOException("Invalid import recovery record");
            }
            this.id = id;
            this.protocol = protocol;
            this.certificateAlias = certificateAlias;
            this.certificateHash = certificateHash;
            this.newCertificate = newCertificate;
            this.operation = operation;
        }

        /**
         * Omits the operation id because the journal stores it once, at top level.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("protocol", protocol)
                    .put("certificate_alias", certificateAlias).put("certificate_hash", certificateHash)
                    .put("new_certificate", newCertificate);
        }
    }
}
