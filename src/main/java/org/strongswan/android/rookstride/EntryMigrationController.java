/*
 * Moves the entry machine of a paired VPN to a replacement machine while keeping the same exit
 * machine, then either commits the move or rolls it back. preview weighs the current and candidate
 * gateways and reports whether a move is allowed, which endpoint clients will use and why. stage
 * stores a resumable record under "entryMigration" in the current gateway's data and saves it
 * after each milestone. It then prepares, restores and verifies the candidate over SSH, leaving it
 * in "awaiting-endpoint-switch". finish must run after that, because it reads values stage stored
 * (operation, public IPs, expected exit IP). It checks that the endpoint reaches the expected
 * machine, commits or rolls back, rewrites the gateway through reconcileAuthority and moves the
 * record to "lastEntryMigration".
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONObject;

public final class EntryMigrationController
{
    /**
     * Only static members exist, so instances are never created.
     */
    private EntryMigrationController() {}

    /**
     * Opens a fresh stream from the bundle for each request and closes it once the entry-migration
     * call returns, so a bundle can serve many calls in a row.
     */
    private static JSONObject call(Ssh ssh, PairController.Bundle bundle, JSONObject request) throws Exception
    {
        try (InputStream input = bundle.open())
        {
            return ssh.entryMigration(input, request);
        }
    }
    /**
     * Same stream handling as call, but sent to the recovery interface; stage uses it for snapshot
     * export, bridge and policy requests, and for restore.
     */
    private static JSONObject recovery(Ssh ssh, PairController.Bundle bundle, JSONObject request) throws Exception
    {
        try (InputStream input = bundle.open())
        {
            return ssh.recovery(input, request);
        }
    }

    /**
     * Keeps the endpoint and does not issue a new address.
     */
    public static JSONObject preview(Gateway current, Gateway candidate, boolean endpointTransfer) throws Exception
    {
        return preview(current, candidate, endpointTransfer, false);
    }

    /**
     * Every flag and the reason are derived only from gateway fields; no connection is made, so
     * stage can safely call this first and reject early.
     */
    public static JSONObject preview(Gateway current, Gateway candidate, boolean endpointTransfer, boolean changeAddress)
        throws Exception
    {
        // The client-facing endpoint is vpnServer when set, otherwise the SSH host.
        String endpoint = current.get("vpnServer").isEmpty() ? current.get("host") : current.get("vpnServer");
        // Digits and dots only (an IPv4 literal) or any colon (an IPv6 literal) count as a literal
        // IP; a DNS name matches neither.
        boolean literalEndpoint = endpoint.matches("[0-9.]+") || endpoint.contains(":");
        boolean modern = current.isPair() && PairController.modern(current);
        boolean unidentified = candidate.get("fingerprint").isEmpty();
        boolean endpointAvailable = !literalEndpoint || endpointTransfer;
        // Entries in "password" access mode can migrate only when a new address is chosen.
        boolean supportsMigration = changeAddress || !current.get("accessMode").equals("password");
        // The checks run in a fixed priority, so only the first failing one is reported. Example:
        // accessMode "password" with changeAddress false gives the certificate message even if the
        // candidate is also unidentified.
        String reason = !supportsMigration
            ? "Choose a new address for this public-certificate entry. Keeping the same domain before DNS transfer needs certificate staging."
            : !modern ? "Use an owned native Double VPN"
            : !endpointAvailable && !changeAddress
                ? "Saved clients use a literal IP. Transfer that exact IP or issue new profiles; changing an unrelated DNS name cannot preserve them"
            : unidentified ? "Verify the candidate SSH identity first"
            : changeAddress ? "The new address needs updated VPN connections. Accounts and server trust are retained where applicable; users must import or enter the new endpoint."
            : "The endpoint must be transferred to the verified candidate; existing internet sessions may reconnect";
        // Example: a modern pair whose endpoint is a DNS name, with a fingerprinted candidate and
        // no address change, gives supported true, preserves_profiles true, client_update_required
        // false, and keeps the current endpoint.
        return new JSONObject()
            .put("supported", modern && (endpointAvailable || changeAddress) && !unidentified && supportsMigration)
            .put("preserves_profiles", modern && endpointAvailable && !changeAddress)
            .put("client_update_required", changeAddress || !endpointAvailable)
            .put("requires_endpoint_switch", !changeAddress)
            .put("endpoint", changeAddress ? candidate.get("host") : endpoint)
            .put("reason", reason);
    }

    /**
     * Keeps the endpoint and does not issue a new address.
     */
    public static JSONObject stage(Gateway current, Gateway candidate, boolean endpointTransfer,
        PairController.Bundle bundle, PairController.Progress progress,
        OsReinstall.Saved saved) throws Exception
    {
        return stage(current, candidate, endpointTransfer, false, bundle, progress, saved);
    }

    public static JSONObject stage(Gateway current, Gateway candidate, boolean endpointTransfer,
        boolean changeAddress, PairController.Bundle bundle, PairController.Progress progress,
        OsReinstall.Saved saved) throws Exception
    {
        var preview = preview(current, candidate, endpointTransfer, changeAddress);
        // The preview reason becomes the error text, so the caller sees the same explanation
        // preview would show.
        if (!preview.getBoolean("supported")) throw new IOException(preview.getString("reason"));
        // Rejects a candidate that PairNodes.same matches to the current entry or to its exit.
        if (PairNodes.same(current, candidate) || PairNodes.same(current.exit, candidate))
            throw new IOException("Choose a distinct replacement entry machine");
        // A stored record means an interrupted run is being resumed; its operation id, revision
        // and snapshot are reused rather than recreated.
        JSONObject migration = current.data.optJSONObject("entryMigration");
        if (migration == null)
        {
            var inspection = LifecycleController.inspect(current, bundle, progress);
            if (inspection.optBoolean("read_only")) throw new IOException("The installed pair must pass its ownership checks first");
            // expected_revision captures the revision read by inspect; finish later sends this
            // value plus one as the new revision.
            migration = new JSONObject()
                .put("operation", PairController.newId())
                .put("deployment", current.get("pairId"))
                .put("expected_revision", inspection.getInt("revision"))
                .put("snapshot_schema", 1)
                .put("candidate", LifecycleSnapshots.copy(candidate)).put("previous", LifecycleSnapshots.copy(current))
                .put("endpoint_transfer", endpointTransfer).put("new_address", changeAddress).put("state", "preparing");
            current.data.put("entryMigration", migration);
            // Saved before any remote change, so a crash after this point resumes with the same
            // operation id.
            saved.save();
        }
        else
        {
            // On resume, both mode flags and the candidate host must match the record, which stops
            // a run being switched to a different plan halfway.
            if (migration.optBoolean("new_address") != changeAddress
                || migration.optBoolean("endpoint_transfer") != endpointTransfer)
                throw new IOException("Resume the recorded endpoint choice before changing migration mode");
            if (!migration.getJSONObject("candidate").optString("host").equals(candidate.get("host")))
                throw new IOException("Resume the recorded entry replacement before choosing another machine");
        }
        // The candidate takes over the current pair's identity and exit, while its own SSH
        // identity comes from the candidate copy.
        var next = PairNodes.copy(candidate);
        next.exit = current.exit;
        for (var key : new String[] {"pairId", "pairEngine", "pairEntryProtocol", "pairExitProtocol",
            "vpnServer", "exitEndpoint", "accessMode"}) next.set(key, current.get(key));
        // These keys are copied only when present, so absent values stay absent on the candidate.
        for (var key : new String[] {"vpnPort", "tunnelPort", "pairStatistics"})
            if (current.data.has(key)) next.data.put(key, current.data.get(key));
        // This is either the unchanged client endpoint or, for a new address, the candidate host.
        next.set("vpnServer", preview.getString("endpoint"));
        next.set("sshRoute", "auto");
        try (var currentLink = PairSsh.connect(current, progress);
             var candidateLink = PairSsh.connect(next, progress))
        {
            var currentHealth = currentLink.entry.probe();
            var candidateHealth = candidateLink.entry.probe();
            var exitHealth = currentLink.exit.probe();
            // The machine id from each probe must be non-empty and differ from both the current
            // entry and the exit. This guards against a second address of the same physical
            // machine.
            if (candidateHealth.optString("machine").isEmpty()
                || candidateHealth.optString("machine").equals(currentHealth.optString("machine"))
                || candidateHealth.optString("machine").equals(exitHealth.optString("machine")))
                throw new IOException("The replacement must be a separate pinned machine");
            // The candidate's probe must pass the Ubuntu compatibility check before anything is
            // installed.
            UbuntuCompatibility.require(candidateHealth, true);
            // The candidate's machine id is written before the candidate is persisted into the
            // record, so finish can later require that exact machine.
            candidate.set("machine", candidateHealth.getString("machine"));
            // The original machine id is recorded so a rollback in finish can demand the endpoint
            // reaches it again.
            migration.getJSONObject("previous").put("machine", currentHealth.getString("machine"));
            // Measured only once, so a resumed run keeps the first measurement; finish compares
            // DNS against it on rollback.
            if (!migration.has("original_public_ip"))
            {
                var measured = currentLink.entry.execute("curl -4 --curves X25519 --connect-timeout 10 --max-time 30 -fsS https://api.ipify.org", null).trim();
                // Only dotted digits are accepted, so an empty or failed reply aborts the run
                // before anything is prepared.
                if (!measured.matches("[0-9.]+")) throw new IOException("Original entry public address could not be verified");
                migration.put("original_public_ip", measured);
                saved.save();
            }
            call(currentLink.entry, bundle, new JSONObject().put("action", "prepare")
                .put("operation", migration.getString("operation")).put("deployment", current.get("pairId"))
                .put("expected_revision", migration.getInt("expected_revision"))
                .put("candidate", candidate.get("host")).put("candidate_fingerprint", candidate.get("fingerprint"))
                .put("endpoint_transfer", endpointTransfer).put("new_address", changeAddress)
                .put("confirmation", "REPLACE ENTRY AND PRESERVE VPN IDENTITY"));
            // The export happens once and is stored, so a resume restores exactly the snapshot
            // taken first.
            var snapshot = migration.optJSONObject("snapshot");
            if (snapshot == null)
            {
                snapshot = recovery(currentLink.entry, bundle, new JSONObject().put("action", "export"));
                migration.put("snapshot", snapshot);
                saved.save();
            }
            // The snapshot's initial user becomes the candidate's VPN login and password for the
            // later entry steps.
            var initialUser = snapshot.getJSONObject("initial_user");
            next.set("vpnLogin", initialUser.getString("login"));
            next.vpnPassword = initialUser.getString("password");
            progress.stage(0, "Preparing the replacement entry with its own pinned management identity");
            // preflight gets its own bundle stream, closed as soon as the pair start returns.
            try (var preflight = bundle.open())
            { candidateLink.entry.pairStart(preflight, PairController.request(next, "entry").put("command", "preflight")); }
            PairController.step(candidateLink.entry, next, PairController.bootstrapRequest(next, "entry"),
                candidateHealth.optBoolean("pair_helper"), bundle, progress, true);
            // The exit supplies the bridge transport, which the candidate is then configured with;
            // the original entry is not reconfigured here.
            var bridge = recovery(currentLink.exit, bundle, new JSONObject().put("action", "entry-bridge")
                .put("deployment", current.get("pairId")).put("operation", migration.getString("operation")));
            progress.stage(1, "Connecting an independent bridge; the current entry remains unchanged");
            PairController.step(candidateLink.entry, next, PairController.request(next, "entry")
                .put("action", "configure").put("transport", bridge), true, bundle, progress, true);
            progress.stage(2, "Restoring the reviewed entry identity and accounts");
            var restore = new JSONObject().put("action", "restore").put("snapshot", snapshot)
                .put("confirmation", "RESTORE REVIEWED VPN IDENTITY");
            // Only a new-address run asks the restore to switch endpoints, and it sends the second
            // confirmation phrase with it.
            if (changeAddress)
                restore.put("new_endpoint", preview.getString("endpoint"))
                    .put("endpoint_confirmation", "ISSUE UPDATED CLIENT CONNECTIONS");
            recovery(candidateLink.entry, bundle, restore);
            // The exit's filter policy and its exit IP become the targets that verify and activate
            // must match.
            var policy = recovery(currentLink.exit, bundle, new JSONObject().put("action", "filter-policy"));
            var exitStatus = currentLink.exit.pair(new JSONObject().put("command", "overview").put("pair", current.get("pairId")));
            var exitIp = exitStatus.getString("exit_ip");
            progress.stage(3, "Verifying the candidate route, private DNS and filtering");
            // verify runs before activate, each with the same expected exit IP and filtering flag.
            for (var action : new String[] {"verify", "activate"})
                PairController.step(candidateLink.entry, next, PairController.request(next, "entry")
                    .put("action", action).put("expected_exit_ip", exitIp)
                    .put("filtering_enabled", policy.getBoolean("enabled")).put("repeat", true), true, bundle, progress, true);
            // The candidate's public IPv4 is stored as candidate_public_ip, which finish requires
            // DNS to resolve to before a commit.
            var publicIp = candidateLink.entry.execute("curl -4 --curves X25519 --connect-timeout 10 --max-time 30 -fsS https://api.ipify.org", null).trim();
            if (!publicIp.matches("[0-9.]+")) throw new IOException("Candidate public address could not be verified");
            if (changeAddress)
            {
                var protocol = current.get("pairEntryProtocol");
                var initialState = snapshot.getJSONObject("state");
                JSONObject selectedUser = null;
                // Take the first enabled user, preferring the current VPN login when present
                for (var i = 0; i < initialState.getJSONArray("users").length(); i++)
                {
                    // Example: with users a (enabled), b (disabled) and c (enabled, the current
                    // login), a is taken first, b is skipped and c then replaces a. A later
                    // enabled user that is not the current login never replaces an earlier pick.
                    var candidateUser = initialState.getJSONArray("users").getJSONObject(i);
                    if (!candidateUser.optBoolean("enabled")) continue;
                    if (selectedUser != null && !candidateUser.optString("login").equals(current.get("vpnLogin"))) continue;
                    selectedUser = candidateUser;
                }
                if (selectedUser != null)
                {
                    var login = selectedUser.getString("login");
                    // A user without a stored password is passed on with an empty one.
                    var password = selectedUser.optString("password", "");
                    // ikev2 entries get the profile from the admin interface with the new server
                    // name; other protocols use the single-protocol request.
                    var profile = PasswordSignIn.withKnownPassword(protocol.equals("ikev2")
                        ? candidateLink.entry.admin(new JSONObject().put("action", "profile").put("login", login).put("server", next.get("vpnServer")))
                        : candidateLink.entry.single(new JSONObject().put("action", "profile").put("protocol", protocol).put("login", login)), login, password);
                    migration.put("updated_profile", profile);
                }
            }
            // Schema 1 records keep a LifecycleSnapshots copy of the candidate, now including its
            // machine id; other schemas store the persisted form.
            migration.put("candidate_public_ip", publicIp).put("expected_exit_ip", exitIp)
                .put("filtering_enabled", policy.getBoolean("enabled"))
                .put("candidate", migration.optInt("snapshot_schema") == 1 ? LifecycleSnapshots.copy(candidate) : candidate.persisted())
                .put("state", "awaiting-endpoint-switch");
            // Saved before candidate-ready is sent, so the record already shows the waiting state
            // if that final call fails.
            saved.save();
            call(currentLink.entry, bundle, new JSONObject().put("action", "candidate-ready")
                .put("operation", migration.getString("operation")).put("deployment", current.get("pairId")));
            return new JSONObject().put("state", "awaiting-endpoint-switch")
                .put("endpoint", preview.getString("endpoint")).put("candidate_public_ip", publicIp)
                .put("retained_profiles", !changeAddress).put("client_update_required", changeAddress)
                .put("message", changeAddress
                    ? "The new entry is ready. Share an updated connection and test it before retiring the original entry."
                    : "Transfer the reviewed endpoint to the replacement and verify an unchanged saved client, then finish the replacement. The old entry remains available for rollback.");
        }
    }

    /**
     * Rewrites the admin* keys of the current gateway for the side that won the migration, and
     * stamps the result into the record under "authorityReconciliation".
     */
    static void reconcileAuthority(Gateway current, Gateway candidate, Gateway previous, JSONObject migration,
        boolean rollback) throws Exception
    {
        var expectedState = rollback ? "rolled-back" : "accepted";
        var machine = candidate.get("machine");
        var fingerprint = candidate.get("fingerprint");
        var operation = migration.getString("operation");
        if (machine.isEmpty() || fingerprint.isEmpty())
            throw new IOException("Verify the selected physical server before reconciling administrator access");
        var existing = migration.optJSONObject("authorityReconciliation");
        // A repeated call for the same operation, outcome and machine returns without touching
        // keys, but only once current already carries that machine and fingerprint.
        if (existing != null && existing.optInt("schema") == 1 && existing.optString("operation").equals(operation)
            && existing.optString("state").equals(expectedState) && existing.optString("machine").equals(machine)
            && existing.optString("fingerprint").equals(fingerprint) && samePhysical(current, candidate)) return;
        // On rollback to the same physical machine, the existing admin keys are kept; in every
        // other case they are stripped.
        if (!rollback || !samePhysical(current, previous))
        {
            // Previous admin keys come back on rollback only when previous has no separate admin
            // identity fingerprint, or that fingerprint equals its host fingerprint.
            var source = rollback && (previous.get("adminIdentityFingerprint").isEmpty()
                || previous.get("adminIdentityFingerprint").equals(previous.get("fingerprint"))) ? new JSONObject(previous.data.toString()) : null;
            // Keys are collected first, so nothing is removed from the object while its key
            // iterator is still in use.
            var authorityKeys = new ArrayList<String>();
            for (var keys = current.data.keys(); keys.hasNext(); )
            { var key = keys.next(); if (authorityKey(key)) authorityKeys.add(key); }
            for (var key : authorityKeys) current.data.remove(key);
            if (source != null)
                for (var keys = source.keys(); keys.hasNext(); )
                {
                    var key = keys.next();
                    if (authorityKey(key)) current.data.put(key, source.get(key));
                }
        }
        // The stored deployment inventory is dropped because it described the pre-migration
        // layout.
        current.data.remove("deploymentInventory");
        migration.put("authorityReconciliation", new JSONObject()
            .put("schema", 1).put("operation", operation).put("state", expectedState)
            .put("machine", machine).put("fingerprint", fingerprint));
    }

    /**
     * Example: "adminIdentityFingerprint" matches, while the bare "admin" login key does not, so
     * the login survives reconciliation.
     */
    private static boolean authorityKey(String key)
    {
        return key.startsWith("admin") && !key.equals("admin");
    }

    /**
     * Both ids on the first gateway must be non-empty, so two gateways without a recorded machine
     * are never treated as the same.
     */
    private static boolean samePhysical(Gateway first, Gateway second)
    {
        return !first.get("machine").isEmpty() && !first.get("fingerprint").isEmpty()
            && first.get("machine").equals(second.get("machine"))
            && first.get("fingerprint").equals(second.get("fingerprint"));
    }

    /**
     * No separate credential for the candidate is supplied.
     */
    public static JSONObject finish(Gateway current, boolean rollback, PairController.Bundle bundle,
        PairController.Progress progress, OsReinstall.Saved saved) throws Exception
    { return finish(current, rollback, null, bundle, progress, saved); }

    /**
     * previousCredential supplies SSH secrets for the candidate when its host and fingerprint
     * match, because the stored record holds no usable secrets.
     */
    public static JSONObject finish(Gateway current, boolean rollback, Gateway previousCredential,
        PairController.Bundle bundle, PairController.Progress progress,
        OsReinstall.Saved saved) throws Exception
    {
        JSONObject migration = current.data.optJSONObject("entryMigration");
        // Falls back to the finished record, so finish can run again after a completed commit or
        // rollback.
        if (migration == null) migration = current.data.optJSONObject("lastEntryMigration");
        if (migration == null) throw new IOException("No recorded entry replacement");
        var previous = new Gateway(migration.getJSONObject("previous"));
        var candidate = new Gateway(migration.getJSONObject("candidate"));
        var changedAddress = migration.optBoolean("new_address");
        // Example: a commit with a new address expects the candidate host; a rollback, or a commit
        // that kept the address, expects the original vpnServer or, if that is empty, the original
        // host.
        var expectedEndpoint = !rollback && changedAddress ? candidate.get("host")
            : previous.get("vpnServer").isEmpty() ? previous.get("host") : previous.get("vpnServer");
        // Current's secrets are copied to previous only when current is still the same host and
        // fingerprint.
        if (previous.get("host").equals(current.get("host")) && previous.get("fingerprint").equals(current.get("fingerprint")))
        { previous.sshPassword = current.sshPassword; previous.privateKey = current.privateKey; }
        if (previousCredential != null && candidate.get("host").equals(previousCredential.get("host"))
            && candidate.get("fingerprint").equals(previousCredential.get("fingerprint")))
        { candidate.sshPassword = previousCredential.sshPassword; candidate.privateKey = previousCredential.privateKey; }
        // A record that never reached the candidate measurement has no candidate_public_ip, so
        // getString throws before any change is made.
        var expectedIp = migration.getString(rollback ? "original_public_ip" : "candidate_public_ip");
        // Any resolved address equal to the expected IP counts. A literal endpoint resolves to
        // itself.
        var endpointAddresses = InetAddress.getAllByName(expectedEndpoint);
        var expectedAddressResolves = false;
        for (var address : endpointAddresses)
            if (address.getHostAddress().equals(expectedIp))
                expectedAddressResolves = true;
        // The probe connects through the client endpoint while pinning the expected side's
        // identity.
        var check = PairNodes.copy(rollback ? previous : candidate);
        check.set("host", expectedEndpoint);
        var expectedMachine = rollback ? previous.get("machine") : candidate.get("machine");
        boolean endpointSwitched = false;
        try (var endpoint = PairSsh.connectNode(check, previous.exit, progress))
        {
            // The probed machine id must equal the expected non-empty one. DNS must also resolve
            // to the expected IP, unless the record says the endpoint was transferred.
            endpointSwitched = endpoint.probe().optString("machine").equals(expectedMachine)
                && !expectedMachine.isEmpty()
                && (expectedAddressResolves || migration.optBoolean("endpoint_transfer"));
        }
        catch (Exception e)
        {
            throw new IOException(rollback ? "The original endpoint has not returned to its pinned original server"
                : "The saved client endpoint has not reached the pinned replacement server. Transfer its DNS or reviewed IP before finishing",
                e);
        }
        // A reachable endpoint that answers from another machine stops the run here, with no
        // remote change made.
        if (!endpointSwitched)
            throw new IOException(rollback ? "Restore the original endpoint before rolling back"
                : "The saved client endpoint still resolves elsewhere. Transfer its DNS or reviewed IP and verify the saved client before finishing");
        // A host name that equals the endpoint is replaced by the measured original IP, so the
        // link below reaches the original machine rather than whatever the name now resolves to.
        if (previous.get("host").equalsIgnoreCase(expectedEndpoint) && !previous.get("host").matches("[0-9.]+"))
            previous.set("host", migration.getString("original_public_ip"));
        try (var previousLink = PairSsh.connectNode(previous, previous.exit, progress);
             var candidateLink = PairSsh.connectNode(candidate, previous.exit, progress))
        {
            // The confirmation phrase depends on the direction and on whether the address changed.
            var request = new JSONObject().put("action", rollback ? "rollback" : "commit")
                .put("operation", migration.getString("operation")).put("deployment", migration.getString("deployment"));
            request.put("confirmation", rollback ? "ORIGINAL ENDPOINT RESTORED"
                : changedAddress ? "NEW ENDPOINT CLIENT VERIFIED" : "ENDPOINT AND SAVED CLIENT VERIFIED")
                .put("expected_exit_ip", migration.getString("expected_exit_ip"))
                .put("filtering_enabled", migration.optBoolean("filtering_enabled", true));
            // A commit re-verifies the candidate before the original is told to commit; a rollback
            // skips this.
            if (!rollback)
            {
                progress.update("Rechecking the replacement entry route, DNS and ad blocking before retiring the original");
                call(candidateLink, bundle, new JSONObject().put("action", "verify-candidate")
                    .put("deployment", migration.getString("deployment"))
                    .put("expected_exit_ip", migration.getString("expected_exit_ip"))
                    .put("filtering_enabled", migration.optBoolean("filtering_enabled", true)));
            }
            // The original entry's reply is what finish returns, whichever direction was taken.
            var result = call(previousLink, bundle, request);
            // After rollback, the candidate's pair is paused.
            if (rollback)
                candidateLink.pair(new JSONObject().put("command", "pause").put("pair", migration.getString("deployment")));
            if (!rollback)
            {
                // The new revision is expected_revision plus one. Example: 7 recorded at staging
                // becomes 8 on both the candidate entry and the exit.
                var record = new JSONObject()
                    .put("action", "record-revision").put("deployment", migration.getString("deployment"))
                    .put("operation", migration.getString("operation"))
                    .put("revision", migration.getInt("expected_revision") + 1)
                    .put("entry_endpoint", expectedEndpoint);
                call(candidateLink, bundle, record);
                // The exit is reached by pairing the candidate with the original exit, because the
                // candidate is now the entry.
                var candidateExit = PairNodes.copy(candidate);
                candidateExit.exit = previous.exit;
                candidateExit.set("sshRoute", "auto");
                try (var exitLink = PairSsh.connect(candidateExit, progress))
                { call(exitLink.exit, bundle, record); }
            }
            // From here on, candidate names the winning side, so the copying below restores the
            // original on rollback.
            if (rollback) candidate = previous;
            reconcileAuthority(current, candidate, previous, migration, rollback);
            for (var key : new String[] {"host", "admin", "fingerprint", "sshKeyType", "machine"}) current.set(key, candidate.get(key));
            // deploymentRevision follows the same count. Example: 7 becomes 8 after a commit and
            // stays 7 after a rollback.
            current.data.put("port", candidate.port()).put("remember", candidate.remember())
                .put("physicalServerId", candidate.get("id"))
                .put("deploymentRevision", migration.getInt("expected_revision") + (rollback ? 0 : 1));
            current.sshPassword = candidate.sshPassword;
            current.privateKey = candidate.privateKey;
            current.set("vpnServer", expectedEndpoint);
            current.set("sshRoute", "auto");
            // The resolved route is cleared and sshRoute is set to auto, so the route is chosen
            // again for the new machine.
            current.set("resolvedSshRoute", "");
            current.configureRelay();
            migration.put("state", rollback ? "rolled-back" : "accepted");
            // The exported snapshot is not carried into the finished record.
            migration.remove("snapshot");
            current.data.put("lastEntryMigration", migration);
            // Clearing the active record lets a new stage start fresh, while finish can still read
            // the finished one.
            current.data.remove("entryMigration");
            saved.save();
            return result;
        }
    }
}
