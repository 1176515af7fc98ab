/*
 * Connects the connection-bundle import to Android storage. Client records go to a Vault and the
 * import journal to ConnectionImportJournal. Non-IKEv2 connections are saved as native profile
 * files, and IKEv2 connections as SQL VPN profiles backed by a local certificate store. For each
 * connection, describe checks that its identifier is free and that policy allows the import, then
 * plans an Asset; stage writes the connection and rereads it through matches; cleanup and
 * finishCleanup undo staged work that no kept record references. savedConnection works the other
 * way, rebuilding a shareable connection JSON from a saved exit, and each data source is opened
 * per use and closed in a finally block.
 */
package org.strongswan.android.rookstride;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.strongswan.android.data.ManagedConfiguration;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.data.VpnProfileSqlDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.rookstride.engine.NativeProfileStore;
import org.strongswan.android.security.LocalCertificateStore;

/**
 * Implements the import Store by delegating catalog and journal calls and handling connection
 * staging, verification and removal itself.
 */
final class ConnectionBundleAndroidStore implements ConnectionBundleImport.Store {

    private final Context context;
    private final Vault vault;
    private final NativeProfileStore nativeProfiles;
    private final ConnectionImportJournal importJournal;

    ConnectionBundleAndroidStore(Context context) {
        // Keeps the application context, so the store and the helpers built from it do not hold on
        // to whatever context the caller passed in.
        this.context = context.getApplicationContext();
        vault = new Vault(this.context);
        nativeProfiles = new NativeProfileStore(this.context);
        importJournal = new ConnectionImportJournal(this.context);
    }

    @Override
    public ArrayList<Gateway> catalog() throws Exception {
        return vault.read();
    }

    @Override
    public ArrayList<Gateway> append(List<Gateway> records) throws Exception {
        return vault.appendClientRecords(records);
    }

    @Override
    public JSONObject journal() throws Exception {
        return importJournal.read();
    }

    @Override
    public void journal(JSONObject value) throws Exception {
        importJournal.write(value);
    }

    @Override
    public void clearJournal() throws Exception {
        importJournal.clear();
    }

    /**
     * Returns a newly opened SQL source on each call; every caller closes it in a finally block.
     */
    private VpnProfileDataSource sql() {
        return new VpnProfileSqlDataSource().open();
    }

    /* an identifier counts as taken while its file or a pending backup/replacement exists */
    private boolean nativeExists(String identifier) {
        // For identifier "abc" the checked paths are vpn-profiles/abc.enc, abc.enc.bak and
        // abc.enc.new under the no-backup files directory.
        File profileFile = new File(new File(context.getNoBackupFilesDir(), "vpn-profiles"),
                identifier + ".enc");
        return profileFile.exists() || new File(profileFile.getPath() + ".bak").exists() ||
                new File(profileFile.getPath() + ".new").exists();
    }

    @Override
    public ConnectionBundleImport.Asset describe(Gateway gateway, JSONObject connection)
            throws Exception {
        String identifier = gateway.get("id"), protocol = connection.getString("format");
        // Both stores are checked, because a new identifier must collide with neither a native
        // profile file nor a SQL profile.
        if (nativeExists(identifier)) {
            throw new IOException("A new connection identifier is already in use");
        }
        VpnProfileDataSource data = sql();
        try {
            if (data.getVpnProfile(identifier) != null) {
                throw new IOException("A new VPN profile identifier is already in use");
            }
        } finally {
            data.close();
        }
        // Non-IKEv2 assets carry an empty alias and hash and newCertificate false, so the
        // certificate handling below never applies to them.
        if (!protocol.equals("ikev2")) {
            return new ConnectionBundleImport.Asset(identifier, protocol, "", "", false,
                    gateway.get("bundleImportId"));
        }
        JSONObject content = new JSONObject(connection.getString("content"));
        ManagedConfiguration managed =
                StrongSwanApplication.getInstance().getManagedConfigurationService()
                        .getManagedConfiguration();
        // Creation, import and existing-profile permissions are always required; certificate
        // import permission is needed only when the remote section carries a "cert", since &&
        // binds tighter than ||.
        if (!managed.isAllowProfileCreation() || !managed.isAllowProfileImport() ||
                !managed.isAllowExistingProfiles() ||
                content.getJSONObject("remote").has("cert") &&
                        !managed.isAllowCertificateImport()) {
            throw new IOException("This phone\u2019s administrator does not allow importing this VPN");
        }
        // Null when the remote section has no "cert", and such an IKEv2 asset is planned exactly
        // like a non-IKEv2 one.
        X509Certificate certificate = certificate(content);
        if (certificate == null) {
            return new ConnectionBundleImport.Asset(identifier, protocol, "", "", false,
                    gateway.get("bundleImportId"));
        }
        LocalCertificateStore store = new LocalCertificateStore();
        String alias = store.getCertificateAlias(certificate);
        X509Certificate existing = store.getCertificate(alias);
        // newCertificate is true only when nothing is saved under the derived alias; the SHA-256
        // hash is recorded so that stage can detect a change before it publishes.
        ConnectionBundleImport.Asset asset = new ConnectionBundleImport.Asset(identifier,
                protocol, alias, certificateHash(certificate), existing == null,
                gateway.get("bundleImportId"));
        // A certificate already saved under the same alias is accepted only when it is
        // byte-identical and CertificatePublication confirms the existing entry matches this
        // asset.
        if (existing != null && (!Arrays.equals(existing.getEncoded(), certificate.getEncoded()) ||
                !new CertificatePublication(context).existingMatches(asset, certificate))) {
            throw new IOException("This certificate conflicts with trust already saved on this phone. Import it separately.");
        }
        return asset;
    }

    @Override
    public void stage(Gateway gateway, JSONObject entry, ConnectionBundleImport.Asset asset)
            throws Exception {
        // The asset must still describe this gateway's id and protocol; otherwise the plan made by
        // describe no longer applies.
        if (!gateway.get("id").equals(asset.id) ||
                !gateway.get("protocol").equals(asset.protocol)) {
            throw new IOException("Connection import plan changed");
        }
        if (!asset.protocol.equals("ikev2")) {
            // The identifier is checked again because other writes may have happened between
            // describe and stage.
            if (nativeExists(asset.id)) {
                throw new IOException("A staged connection identifier is already in use");
            }
            nativeProfiles.save(asset.id, asset.protocol, gateway.get("name"),
                    entry.getString("content"));
            // Rereads what was just saved and compares it with the entry, so a write that silently
            // differs fails the staging.
            if (!matches(gateway, entry)) {
                throw new IOException("Could not verify the staged VPN connection");
            }
            return;
        }
        JSONObject content = new JSONObject(entry.getString("content"));
        X509Certificate certificate = certificate(content);
        VpnProfileDataSource data = sql();
        try {
            if (data.getVpnProfile(asset.id) != null) {
                throw new IOException("A staged VPN profile identifier is already in use");
            }
            if (certificate != null) {
                LocalCertificateStore store = new LocalCertificateStore();
                X509Certificate existing = store.getCertificate(asset.certificateAlias);
                // An existing certificate must still have the hash describe recorded and still
                // pass existingMatches.
                if (existing != null && (!certificateHash(existing).equals(asset.certificateHash) ||
                        !new CertificatePublication(context)
                                .existingMatches(asset, certificate))) {
                    throw new IOException("Saved certificate trust changed during import");
                }
                if (existing == null) {
                    // The alias was occupied at describe time but is empty now, so the planned
                    // trust state has changed and the import stops rather than publishing.
                    if (!asset.newCertificate) {
                        throw new IOException("Saved certificate trust changed during import");
                    }
                    new CertificatePublication(context).stage(asset, certificate);
                    // The published certificate is read back under the planned alias and its hash
                    // compared, so a publication that stored something else is caught before the
                    // profile refers to it.
                    X509Certificate published = store.getCertificate(asset.certificateAlias);
                    if (published == null ||
                            !certificateHash(published).equals(asset.certificateHash)) {
                        throw new IOException("Could not verify the saved VPN server certificate");
                    }
                    TrustedCertificateManager.getInstance().reset();
                }
            }
            // An empty alias becomes a null certificate alias inside ike.
            VpnProfile profile = ike(gateway, content, asset.certificateAlias);
            if (data.insertProfile(profile) == null) {
                throw new IOException("Could not save the IKEv2 connection");
            }
        } finally {
            data.close();
        }
        // Verification runs after the data source is closed; matches opens its own.
        if (!matches(gateway, entry)) {
            throw new IOException("Could not verify the staged IKEv2 connection");
        }
    }

    /**
     * Decodes the base64 DER text in remote "cert" into an X.509 certificate; a malformed value
     * makes the decoder or the CertificateFactory throw.
     */
    private static X509Certificate certificate(JSONObject content) throws Exception {
        JSONObject remote = content.getJSONObject("remote");
        if (!remote.has("cert")) {
            return null;
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(
                        Base64.getDecoder().decode(remote.getString("cert"))));
    }

    /**
     * Hex text of the SHA-256 digest of the certificate's DER encoding, used to compare saved and
     * planned certificates.
     */
    private static String certificateHash(X509Certificate certificate) throws Exception {
        return ConnectionBundleImport.hex(MessageDigest.getInstance("SHA-256")
                .digest(certificate.getEncoded()));
    }

    /**
     * Builds the IKEv2 profile from the connection JSON with fixed choices: EAP type, MTU 1280,
     * split tunneling 3, flags 1 and no stored password. matches rebuilds the same profile to
     * compare against what was saved.
     */
    private static VpnProfile ike(Gateway gateway, JSONObject content, String certificateAlias)
            throws Exception {
        JSONObject remote = content.getJSONObject("remote"), local = content.getJSONObject("local");
        VpnProfile profile = new VpnProfile();
        profile.setUUID(UUID.fromString(gateway.get("profileUuid")));
        profile.setName(gateway.get("name"));
        profile.setGateway(remote.getString("addr"));
        // A missing "id" leaves the remote id null rather than empty.
        profile.setRemoteId(remote.optString("id", null));
        int port = remote.optInt("port", 500);
        // The default port is stored as null: port 500 or a missing port gives null, while 4500 is
        // stored as 4500; savedConnection maps null back to 500.
        profile.setPort(port == 500 ? null : port);
        profile.setUsername(local.getString("eap_id"));
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setMTU(1280);
        profile.setCertificateAlias(certificateAlias.isEmpty() ? null : certificateAlias);
        // The shared secret is not kept in the profile; matches compares it with the gateway's
        // vpnPassword instead.
        profile.setPassword(null);
        profile.setSplitTunneling(3);
        profile.setFlags(1);
        return profile;
    }

    @Override
    public boolean matches(Gateway gateway, JSONObject connection) throws Exception {
        // Only records flagged clientOnly can match; anything else is reported as not matching
        // without reading storage.
        if (!gateway.data.optBoolean("clientOnly")) {
            return false;
        }
        if (!connection.getString("format").equals("ikev2")) {
            // For native connections any failure to read or parse the stored file counts as a
            // mismatch rather than an error.
            try {
                JSONObject stored = nativeProfiles.read(gateway.get("id"));
                return connection.getString("format").equals(stored.getString("protocol")) &&
                        connection.getString("content").equals(stored.getString("content"));
            } catch (Exception ignored) {
                return false;
            }
        }
        JSONObject content = new JSONObject(connection.getString("content"));
        // The shared secret in the connection must equal the gateway's VPN password.
        if (!gateway.vpnPassword.equals(content.getJSONObject("local").getString("shared_secret"))) {
            return false;
        }
        X509Certificate certificate = certificate(content);
        // With no certificate the alias is empty, so the expected profile carries a null
        // certificate alias.
        String alias = certificate == null ? "" : new LocalCertificateStore()
                .getCertificateAlias(certificate);
        if (certificate != null) {
            X509Certificate stored = new LocalCertificateStore().getCertificate(alias);
            if (stored == null || !Arrays.equals(stored.getEncoded(), certificate.getEncoded())) {
                return false;
            }
        }
        VpnProfileDataSource data = sql();
        try {
            VpnProfile stored = data.getVpnProfile(gateway.get("profileUuid"));
            if (stored == null) {
                return false;
            }
            VpnProfile expected = ike(gateway, content, alias);
            // Compares every field that ike sets except name and UUID, and also requires the
            // advanced fields ike never sets to be empty, so a profile edited to add proposals, a
            // local id, DNS servers or a proxy no longer matches.
            return stored.getVpnType() == expected.getVpnType() &&
                    Objects.equals(stored.getGateway(), expected.getGateway()) &&
                    Objects.equals(stored.getUsername(), expected.getUsername()) &&
                    Objects.equals(stored.getRemoteId(), expected.getRemoteId()) &&
                    Objects.equals(stored.getPort(), expected.getPort()) &&
                    Objects.equals(stored.getCertificateAlias(), expected.getCertificateAlias()) &&
                    Objects.equals(stored.getMTU(), expected.getMTU()) &&
                    Objects.equals(stored.getSplitTunneling(), expected.getSplitTunneling()) &&
                    Objects.equals(stored.getFlags(), expected.getFlags()) &&
                    empty(stored.getIkeProposal()) && empty(stored.getEspProposal()) &&
                    empty(stored.getLocalId()) && empty(stored.getDnsServers()) &&
                    empty(stored.getProxyHost());
        } finally {
            data.close();
        }
    }

    /**
     * Treats null and "" alike, since the profile getters may return either for an unset value.
     */
    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * An asset counts as referenced when its id equals the id or profileUuid of any record or of
     * that record's exit.
     */
    private boolean referenced(ConnectionBundleImport.Asset asset, List<Gateway> records) {
        for (Gateway record : records) {
            if (asset.id.equals(record.get("id")) || asset.id.equals(record.get("profileUuid")) ||
                    record.exit != null && (asset.id.equals(record.exit.get("id")) ||
                            asset.id.equals(record.exit.get("profileUuid")))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cleanup(ConnectionBundleImport.Asset asset, List<Gateway> records) throws Exception {
        // Connections that a kept record still refers to are left in place.
        if (referenced(asset, records)) {
            return;
        }
        if (asset.protocol.equals("ikev2")) {
            VpnProfileDataSource data = sql();
            try {
                VpnProfile profile = data.getVpnProfile(asset.id);
                // A profile that is already gone is not an error; only a failed delete throws.
                if (profile != null && !data.deleteVpnProfile(profile)) {
                    throw new IOException("A staged IKEv2 connection could not be removed");
                }
            } finally {
                data.close();
            }
            return;
        }
        nativeProfiles.remove(asset.id);
        // Removal is confirmed by checking that no profile file, backup or replacement remains.
        if (nativeExists(asset.id)) {
            throw new IOException("A staged VPN connection could not be removed");
        }
    }

    @Override
    public void finishCleanup(List<ConnectionBundleImport.Asset> assets, List<Gateway> records)
            throws Exception {
        // Certificate cleanup runs only when at least one asset planned a new certificate.
        boolean hasCertificates = false;
        for (ConnectionBundleImport.Asset asset : assets) {
            hasCertificates |= asset.newCertificate;
        }
        if (!hasCertificates) {
            return;
        }
        /* collect every certificate alias still used by a saved profile or a kept record */
        Set<String> live = new HashSet<>();
        VpnProfileDataSource data = sql();
        try {
            for (VpnProfile profile : data.getAllVpnProfiles()) {
                live.add(profile.getCertificateAlias());
            }
        } finally {
            data.close();
        }
        // Aliases are gathered from the platform profile source as well as the SQL source, so a
        // certificate used by either stays live.
        VpnProfileDataSource platform = new VpnProfileSource(context).open();
        try {
            for (VpnProfile profile : platform.getAllVpnProfiles()) {
                live.add(profile.getCertificateAlias());
            }
        } finally {
            platform.close();
        }
        for (ConnectionBundleImport.Asset asset : assets) {
            // Assets without a certificate are skipped, and a staged asset whose record is kept
            // keeps its alias live.
            if (!asset.certificateAlias.isEmpty() && referenced(asset, records)) {
                live.add(asset.certificateAlias);
            }
        }
        CertificatePublication publication = new CertificatePublication(context);
        for (ConnectionBundleImport.Asset asset : assets) {
            // Every asset is passed with whether its alias is still in use; CertificatePublication
            // decides what to remove.
            publication.cleanup(asset, live.contains(asset.certificateAlias));
        }
        TrustedCertificateManager.getInstance().reset();
    }

    JSONObject savedConnection(Gateway exit) throws Exception {
        // The exit's protocol is normalized through SingleProtocols before the native or IKEv2
        // path is chosen.
        String protocol = SingleProtocols.from(exit.get("protocol")).id;
        JSONObject connection;
        if (!protocol.equals("ikev2")) {
            JSONObject stored = nativeProfiles.read(exit.get("id"));
            // The stored file must record the same protocol the exit claims, or sharing stops.
            if (!protocol.equals(stored.getString("protocol"))) {
                throw new IOException("The saved connection method differs");
            }
            connection = ConnectionExport.fromStored(exit.get("id"), stored).pending();
            connection.put("content", stored.getString("content"));
        } else {
            VpnProfileDataSource data = new VpnProfileSource(context).open();
            try {
                VpnProfile profile = data.getVpnProfile(exit.get("profileUuid"));
                // Only IKEv2 EAP profiles can be shared through this path; a missing profile gives
                // the same message.
                if (profile == null || profile.getVpnType() != VpnType.IKEV2_EAP) {
                    throw new IOException("Choose an IKEv2 username/password connection");
                }
                // Any advanced setting that the import side would not recreate, including NAT
                // keep-alive, blocks sharing this profile.
                if (!empty(profile.getIkeProposal()) || !empty(profile.getEspProposal()) ||
                        !empty(profile.getLocalId()) || !empty(profile.getDnsServers()) ||
                        !empty(profile.getProxyHost()) || profile.getNATKeepAlive() != null) {
                    throw new IOException("Share this advanced IKEv2 profile separately");
                }
                // The exit's own VPN password is preferred, with the profile's saved password as
                // the fallback; whichever is used must pass InputRules.vpnPassword.
                String password = exit.vpnPassword.isEmpty() ? profile.getPassword() :
                        exit.vpnPassword;
                if (!InputRules.vpnPassword(password)) {
                    throw new IOException("Include the existing VPN password before sharing these connections");
                }
                JSONObject remote = new JSONObject()
                        .put("addr", profile.getGateway())
                        .put("port", profile.getPort() == null ? 500 : profile.getPort())
                        .put("certreq", false);
                if (!empty(profile.getRemoteId())) {
                    remote.put("id", profile.getRemoteId());
                }
                if (!empty(profile.getCertificateAlias())) {
                    X509Certificate certificate = new LocalCertificateStore()
                            .getCertificate(profile.getCertificateAlias());
                    if (certificate == null) {
                        throw new IOException("The saved VPN certificate is unavailable");
                    }
                    // The saved certificate travels inline as base64 DER, the form that
                    // certificate() decodes on import.
                    remote.put("cert", Base64.getEncoder()
                            .encodeToString(certificate.getEncoded()));
                }
                // The split-tunneling bits are exported as flags: 3 gives both block-ipv4 and
                // block-ipv6 true, 1 gives only block-ipv4, and null (0) gives both false.
                int split = profile.getSplitTunneling() == null ? 0 : profile.getSplitTunneling();
                connection = ConnectionExport.fromResponse(new JSONObject()
                        .put("uuid", profile.getUUID().toString())
                        .put("name", profile.getName())
                        .put("type", "ikev2-eap")
                        .put("remote", remote)
                        .put("local", new JSONObject()
                                .put("eap_id", profile.getUsername())
                                .put("shared_secret", password))
                        .put("mtu", profile.getMTU() == null ? 1280 : profile.getMTU())
                        .put("split-tunneling", new JSONObject()
                                .put("block-ipv4", (split & 1) != 0)
                                .put("block-ipv6", (split & 2) != 0))
                ).pending();
            } finally {
                data.close();
            }
        }
        // A display name is added only when the exit has a non-empty name.
        if (!exit.get("name").isEmpty()) {
            connection.put("display_name", exit.get("name"));
        }
        // The packed bundle is not kept, and the unpacked connection object is what the method
        // returns.
        ConnectionBundle.pack(Collections.singletonList(connection));
        return connection;
    }

}
