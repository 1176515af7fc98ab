/*
 * Reconciles saved gateway records after a server's operating system has been wiped and
 * reinstalled or restored. Each public entry point first checks that every alias of the server
 * carries its old or new SSH fingerprint, then rewrites pins, machine ids and administrator ids
 * through applyVerifiedIdentity. finish and finishPair retire the VPN setups that pointed at the
 * server: strongSwan IKEv2 profiles in the profile database, and native profiles through NativeVpn
 * and NativeProfileStore. finishRestoredPair instead moves matching aliases to the restored server
 * instance. Profile removals end with an asynchronous request that VpnStateService drop its
 * current tunnel if it used a deleted profile.
 */
package org.strongswan.android.rookstride;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.rookstride.engine.NativeProfileStore;
import org.strongswan.android.rookstride.engine.NativeVpn;

public final class OsInventory {
    private OsInventory() {}

    /**
     * Rebuilds records in place. Every record that matches the replaced server under its old or
     * new fingerprint is dropped and has its profiles deleted. A pair touching that server is
     * split, and its untouched partner survives as a standalone copy. The replaced gateway is
     * appended last.
     */
    public static void finish(Context context, ArrayList<Gateway> records, Gateway replaced) throws Exception {
        applyVerifiedIdentity(context, records, replaced);
        // Copy of replaced that carries the pre-wipe fingerprint, so affected() matches records
        // stored under either identity.
        Gateway before = PairNodes.copy(replaced);
        before.set("fingerprint", replaced.get("osPreviousFingerprint"));
        ArrayList<Gateway> next = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> removedProfiles = new HashSet<>();
        VpnProfileDataSource database = new VpnProfileSource(context);
        database.open();
        try {
            for (Gateway existing : new ArrayList<>(records)) {
                // A pair counts as touched if either of its endpoints matches. In that case both
                // endpoints lose their profiles, not just the matching one.
                boolean touchedPair = existing.isPair() &&
                    (affected(before, replaced, existing) || affected(before, replaced, existing.exit));
                Iterable<Gateway> endpoints = existing.isPair()
                    ? Arrays.asList(existing, existing.exit) : Collections.singletonList(existing);
                for (Gateway node : endpoints) {
                    if (touchedPair || affected(before, replaced, node) || node.get("id").equals(replaced.get("id"))) {
                        // Profiles are keyed by id, so a node that appears both standalone and
                        // inside a pair is cleaned only once.
                        if (seen.add(node.get("id"))) {
                            String profile = node.get("profileUuid");
                            if (!profile.isEmpty()) {
                                removedProfiles.add(profile);
                                VpnProfile ike = database.getVpnProfile(profile);
                                if (ike != null) database.deleteVpnProfile(ike);
                            }
                            if (!node.get("protocol").isEmpty() && !node.get("protocol").equals("ikev2")) {
                                if (NativeVpn.status(context, node.get("protocol")).active(node.get("id")))
                                    NativeVpn.disconnect(context, node.get("protocol"));
                                new NativeProfileStore(context).remove(node.get("id"));
                            }
                        }
                    }
                    // The unaffected endpoint of a touched pair is kept as a standalone copy with
                    // its exit, relay and connection cleared and pairReady set to false, so the
                    // user must review it.
                    if (touchedPair && !affected(before, replaced, node) &&
                        !node.get("id").equals(replaced.get("id"))) {
                        Gateway survivor = PairNodes.copy(node);
                        survivor.exit = null;
                        survivor.sshRelay = null;
                        PairNodes.clearConnection(survivor);
                        survivor.set("pairPhase", "Partner server reinstalled · refresh and review its old setup");
                        survivor.data.put("pairReady", false);
                        next.add(survivor);
                    } else if (!existing.isPair() && !affected(before, replaced, node) &&
                        !node.get("id").equals(replaced.get("id"))) next.add(existing);
                }
                // Pairs that match neither identity are carried over unchanged as a whole.
                if (existing.isPair() && !touchedPair) next.add(existing);
            }
        } finally {
            database.close();
        }
        // The replaced record keeps no connection, exit, relay or machine value, even though
        // applyVerifiedIdentity set a machine earlier in this call.
        PairNodes.clearConnection(replaced);
        replaced.exit = null;
        replaced.sshRelay = null;
        replaced.set("machine", "");
        replaced.set("checked", "Ubuntu reinstalled");
        next.add(replaced);
        // The caller's list object is refilled rather than replaced, so existing references to it
        // see the new inventory.
        records.clear();
        records.addAll(next);
        // Runs after the database is closed and returns before the service has been bound.
        disconnectRemovedIke(context, removedProfiles);
    }

    public static void finishPair(Context context, ArrayList<Gateway> records,
                                  Gateway entry) throws Exception {
        JSONObject paired = entry.data.optJSONObject("pairedOsOperation");
        // Refuses unless the pair's joint operation reached clean-nodes-ready and both endpoints
        // recorded a complete reinstall.
        if (!entry.isPair() || paired == null ||
            !paired.optString("phase").equals("clean-nodes-ready") ||
            !entry.get("osReinstallState").equals("complete") ||
            !entry.exit.get("osReinstallState").equals("complete"))
            throw new IOException("Both recorded OS jobs must verify before retiring pair profiles");
        // Captured first because finish(entry) sets entry.exit to null.
        Gateway exit = entry.exit;
        // Round-tripped through a string, so the stored operation is a separate object from the
        // one removed below.
        JSONObject operation = new JSONObject(paired.toString());
        finish(context, records, entry);
        finish(context, records, exit);
        // Both former endpoints end up standalone, keep only lastPairedOsOperation as a record of
        // the job, and get an empty pairPhase.
        for (Gateway removed : new Gateway[] {entry, exit}) {
            removed.data.remove("pairedOsOperation");
            removed.data.remove("lifecycleOperation");
            removed.data.remove("deploymentInventory");
            removed.data.put("lastPairedOsOperation", operation);
            removed.set("pairPhase", "");
        }
    }

    public static void finishRestoredPair(Context context, ArrayList<Gateway> records,
                                          Gateway entry) throws Exception {
        JSONObject paired = entry.data.optJSONObject("pairedOsOperation");
        // Recovery applies only after the operation reports phase restored. Both endpoints are
        // validated before either identity is written.
        if (!entry.isPair() || paired == null || !paired.optString("phase").equals("restored"))
            throw new IOException("Both VPN identities must restore before completing recovery");
        validateVerifiedAliases(records, entry);
        validateVerifiedAliases(records, entry.exit);
        applyVerifiedIdentity(context, records, entry);
        applyVerifiedIdentity(context, records, entry.exit);
        JSONObject operation = new JSONObject(paired.toString());
        // Visits standalone, non-client records other than entry that share an endpoint with entry
        // or its exit. An alias of both is judged against entry.
        for (Gateway other : records) {
            if (other == entry || other.isPair() || other.data.optBoolean("clientOnly") ||
                (!ServerIdentityPins.sameEndpoint(other, entry) && !ServerIdentityPins.sameEndpoint(other, entry.exit))) continue;
            Gateway updated = ServerIdentityPins.sameEndpoint(other, entry) ? entry : entry.exit;
            String previousInstance = updated.get("osRestoredPreviousInstance");
            String restoredInstance = updated.get("osRestoredInstance");
            // Example: previous A, restored B, and the endpoint's serverInstance B give true. An
            // empty value on either side, or a serverInstance still at A, gives false.
            boolean nodeRestored = !previousInstance.isEmpty() && !restoredInstance.isEmpty() && restoredInstance.equals(updated.get("serverInstance"));
            // The transport the pair used on this endpoint decides whether an alias is the same
            // VPN. It falls back to the endpoint's own protocol.
            String protocol = entry.get(updated == entry ? "pairEntryProtocol" : "pairExitProtocol");
            if (protocol.isEmpty()) protocol = updated.get("protocol");
            boolean sameTransport = other.get("protocol").equals(protocol);
            // A same-transport alias still pointing at the pre-restore instance follows the server
            // to the restored one. Its cached snapshot and statistics time are dropped.
            if (sameTransport && nodeRestored && other.get("serverInstance").equals(previousInstance)) {
                other.set("serverInstance", restoredInstance);
                other.data.remove("snapshot");
                other.data.remove("statisticsCheckedAt");
            }
            // Any alias on another transport, or with an empty or different serverInstance, has
            // its VPN setup retired. Records without a protocol are left alone.
            boolean removeSecret = !sameTransport || other.get("serverInstance").isEmpty() ||
                !other.get("serverInstance").equals(updated.get("serverInstance"));
            if (!other.get("protocol").isEmpty() && removeSecret) {
                retireProfile(context, other); PairNodes.clearConnection(other);
                other.set("checked", "Server restored; this VPN setup was erased");
            }
        }
        // Only entry holds the pair's operation object, so only entry is updated.
        entry.data.put("lastPairedOsOperation", operation);
        entry.data.remove("pairedOsOperation");
    }

    /**
     * True when peer matches the server under its new identity or under the pre-wipe copy.
     */
    private static boolean affected(Gateway before, Gateway replacement, Gateway peer) {
        return PairNodes.same(before, peer) || PairNodes.same(replacement, peer);
    }

    /**
     * Throws if verified is a delegated administrator record, or if any non-client alias of the
     * same endpoint, including pair halves, has a fingerprint that is neither the new one nor
     * osPreviousFingerprint.
     */
    private static void validateVerifiedAliases(ArrayList<Gateway> records,
                                                Gateway verified) throws IOException {
        if (verified.data.optBoolean("adminAccess"))
            throw new IOException("A delegated administrator record cannot become owner access after an OS replacement");
        for (Gateway outer : records) {
            Iterable<Gateway> endpoints = outer.isPair()
                ? Arrays.asList(outer, outer.exit) : Collections.singletonList(outer);
            for (Gateway endpoint : endpoints) {
                if (endpoint.data.optBoolean("clientOnly") ||
                    !ServerIdentityPins.sameEndpoint(endpoint, verified)) continue;
                String deployed = endpoint.get("fingerprint");
                if (!deployed.equals(verified.get("fingerprint")) &&
                    !deployed.equals(verified.get("osPreviousFingerprint")))
                    throw new IOException("An alias has an unrelated SSH identity; verify it before completing OS replacement");
            }
        }
    }

    public static void applyVerifiedIdentity(Context context, ArrayList<Gateway> all,
                                             Gateway replacement) throws Exception {
        validateVerifiedAliases(all, replacement);
        new ServerIdentityPins(context).replaceVerifiedOsIdentity(replacement);
        String machine = replacement.get("machine");
        // Only a 64-character lowercase hex machine id is kept. Anything else is stored as empty
        // and spread to the aliases below.
        if (!machine.matches("[0-9a-f]{64}")) machine = "";
        replacement.set("machine", machine);
        for (Gateway outer : all) {
            Iterable<Gateway> endpoints = outer.isPair()
                ? Arrays.asList(outer, outer.exit) : Collections.singletonList(outer);
            for (Gateway endpoint : endpoints) {
                if (endpoint.data.optBoolean("clientOnly") || endpoint.data.optBoolean("adminAccess") ||
                    !ServerIdentityPins.sameEndpoint(endpoint, replacement)) continue;
                endpoint.set("machine", machine);
            }
        }
        // An unchanged administrator key with both ids already present keeps everything as it is,
        // and no delegated records are removed.
        boolean sameAdministrator = replacement.get("adminIdentityFingerprint")
            .equals(replacement.get("fingerprint"));
        if (sameAdministrator && !replacement.get("adminServerId").isEmpty() &&
            !replacement.get("adminDeploymentId").isEmpty()) return;
        // Ids survive only when the administrator key is unchanged. Otherwise a fresh UUID is
        // drawn, for example when adminIdentityFingerprint differs from the new fingerprint.
        String identity = sameAdministrator && !replacement.get("adminServerId").isEmpty()
            ? replacement.get("adminServerId") : UUID.randomUUID().toString();
        String deployment = sameAdministrator && !replacement.get("adminDeploymentId").isEmpty()
            ? replacement.get("adminDeploymentId") : UUID.randomUUID().toString();
        // Delegated administrator records for this endpoint are dropped from the list. Only
        // top-level entries are tested.
        all.removeIf(stored -> stored.data.optBoolean("adminAccess") &&
            !stored.data.optBoolean("clientOnly") &&
            ServerIdentityPins.sameEndpoint(stored, replacement));
        // Identity-based set, so two equal-looking records are still both updated. replacement is
        // included even when it is not in the list.
        Set<Gateway> administratorEndpoints = Collections.newSetFromMap(new IdentityHashMap<>());
        administratorEndpoints.add(replacement);
        for (Gateway outer : all) {
            Iterable<Gateway> endpoints = outer.isPair()
                ? Arrays.asList(outer, outer.exit) : Collections.singletonList(outer);
            for (Gateway endpoint : endpoints) {
                if (!endpoint.data.optBoolean("clientOnly") && !endpoint.data.optBoolean("adminAccess") &&
                    ServerIdentityPins.sameEndpoint(endpoint, replacement)) administratorEndpoints.add(endpoint);
            }
        }
        for (Gateway endpoint : administratorEndpoints) {
            // Keys are gathered first, because removing them while the keys() iterator is open
            // would disturb it. The plain admin key is kept.
            ArrayList<String> obsolete = new ArrayList<>();
            Iterator<String> keys = endpoint.data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("admin") && !key.equals("admin")) obsolete.add(key);
            }
            for (String key : obsolete) endpoint.data.remove(key);
            endpoint.set("fingerprint", replacement.get("fingerprint"));
            endpoint.set("sshKeyType", replacement.get("sshKeyType"));
            endpoint.set("adminServerId", identity);
            endpoint.set("adminDeploymentId", deployment);
            endpoint.set("adminIdentityFingerprint", replacement.get("fingerprint"));
            endpoint.data.remove("deploymentInventory");
        }
    }

    /**
     * Retires the VPN setup and forgets its profile link and last connection check, so the gateway
     * must be set up again.
     */
    public static void invalidateMigratedConnection(Context context, Gateway gateway) throws Exception {
        retireProfile(context, gateway);
        gateway.data.remove("profileUuid");
        gateway.data.remove("nativeProfile");
        gateway.data.remove("connectionCheckedAt");
    }

    /**
     * Deletes the gateway's IKEv2 profile, if any, and asks the VPN service to drop it. Any other
     * non-empty protocol is disconnected if active for this id, and its native profile is removed.
     */
    private static void retireProfile(Context context, Gateway gateway) throws Exception {
        String profile = gateway.get("profileUuid");
        if (!profile.isEmpty()) {
            VpnProfileDataSource database = new VpnProfileSource(context);
            database.open();
            try {
                VpnProfile ike = database.getVpnProfile(profile);
                if (ike != null) database.deleteVpnProfile(ike);
            } finally {
                database.close();
            }
            disconnectRemovedIke(context, new HashSet<>(Collections.singletonList(profile)));
        }
        if (!gateway.get("protocol").isEmpty() && !gateway.get("protocol").equals("ikev2")) {
            if (NativeVpn.status(context, gateway.get("protocol")).active(gateway.get("id")))
                NativeVpn.disconnect(context, gateway.get("protocol"));
            new NativeProfileStore(context).remove(gateway.get("id"));
        }
    }

    /**
     * Binds with the application context so the binding does not depend on the caller's lifetime.
     * The callback disconnects only when the current profile's UUID is in removed, then always
     * unbinds.
     */
    private static void disconnectRemovedIke(Context context, Set<String> removed) {
        if (removed.isEmpty()) return;
        Context application = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    VpnStateService vpn = ((VpnStateService.LocalBinder) service).getService();
                    VpnProfile profile = vpn.getProfile();
                    if (profile != null && removed.contains(profile.getUUID().toString())) vpn.disconnect();
                } finally { application.unbindService(this); }
            }
            @Override public void onServiceDisconnected(ComponentName name) {}
        };
        application.bindService(new Intent(application, VpnStateService.class), connection, Context.BIND_AUTO_CREATE);
    }
}
