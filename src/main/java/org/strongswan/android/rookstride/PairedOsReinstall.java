/*
 * Plans and carries out an erase-and-rebuild of both machines in an entry/exit pair, and can then
 * restore their VPN identities from a reviewed recovery archive. prepare probes both nodes over
 * SSH, picks a rebuild order from the management route and asks each node for its own reinstall
 * plan. run stores that reviewed plan in gateway.data under "pairedOsOperation" and rebuilds the
 * nodes one at a time in that order. It adds each finished role to "verified" and calls
 * saved.save() after every phase change, so a later call with resume continues where the work
 * stopped. prepareRestore and runRestore add an archive digest check to the same flow, then
 * rebuild the exit and entry VPN state from the archive, verify and activate forwarding, and
 * record the next deployment revision on both nodes.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/** Two-disk clean rebuild ordering. */
public final class PairedOsReinstall {
    private PairedOsReinstall() { }
    /**
     * An explicit "sshRoute" always wins; an empty value or "auto" falls back to the resolved
     * route.
     */
    private static String route(Gateway gateway) {
        String choice = gateway.get("sshRoute");
        return choice.isEmpty() || choice.equals("auto")
                ? gateway.get("resolvedSshRoute") : choice;
    }
    /**
     * "entry-via-exit" rebuilds the entry first; "exit-via-entry" and "direct" rebuild the exit
     * first. Any other route, including an empty one, throws, so no plan or run proceeds without a
     * known management path.
     */
    public static String[] order(String route) throws IOException {
        if (route.equals("entry-via-exit")) return new String[] { "entry", "exit" };
        if (route.equals("exit-via-entry") || route.equals("direct")) return new String[] { "exit", "entry" };
        throw new IOException("A proven management path independent of this VPN is required");
    }
    public static JSONObject prepare(Gateway gateway, String entryVersion, String exitVersion,
            boolean independentAccess, PairController.Bundle bundle, PairController.Progress progress)
            throws Exception {
        // Both checks run before any SSH connection, so a non-pair gateway or unconfirmed
        // independent access fails without contacting either node.
        if (!gateway.isPair() || !independentAccess) throw new IOException(
                "Confirm independent SSH or rescue access before reviewing a paired disk wipe");
        // Only one paired operation can be recorded at a time; an existing one must be continued
        // through run with resume.
        if (gateway.data.optJSONObject("pairedOsOperation") != null) throw new IOException(
                "Resume the existing paired OS operation before planning another wipe");
        try (PairSsh ssh = PairSsh.connect(gateway, progress)) {
            JSONObject entry = ssh.entry.probe(), exit = ssh.exit.probe();
            // The entry must report a non-empty machine identifier that differs from the exit's.
            // If both probes name the same machine, the plan is refused.
            if (entry.optString("machine").isEmpty() || entry.optString("machine")
                    .equals(exit.optString("machine"))) throw new IOException(
                    "Two distinct pinned machines are required");
            String route = route(gateway); String[] order = order(route);
            // A fresh operation id is stamped into both node plans as "paired_operation", which
            // ties the two reinstall plans together.
            String operation = PairController.newId();
            JSONObject plans = new JSONObject();
            // A new image stream is opened for each role and closed after that role's "plan" call,
            // so the two planning calls never share a stream.
            for (String role : new String[] { "entry", "exit" }) try (InputStream image =
                    bundle.open()) {
                plans.put(role, (role.equals("entry") ? ssh.entry : ssh.exit).reinstall(image,
                        new JSONObject().put("action", "plan")
                        .put("paired_operation", operation)
                        .put("version", role.equals("entry") ? entryVersion : exitVersion)));
            }
            // expected_revision captures deploymentRevision (default 1) at review time so that run
            // can reject the plan if the deployment changes afterwards. "verified" starts empty
            // because no node has been rebuilt yet.
            return new JSONObject().put("schema", 1).put("operation", operation)
                    .put("deployment", gateway.get("pairId"))
                    .put("expected_revision",
                            gateway.data.optInt("deploymentRevision", 1)).put("mode", "clean")
                    .put("order", new JSONArray(order)).put("route", route)
                    .put("plans", plans).put("verified", new JSONArray())
                    .put("phase", "reviewed").put("independent_access", true)
                    .put("warning", "Both system disks, VPN users and VPN trust identities will be erased. "
                            + "Administrator grants are not restored.");
        }
    }

    /**
     * Hook that runs just before OsReinstall.run starts on a node that has no recorded job;
     * throwing from check stops the run before that node's reinstall begins.
     */
    public interface BeforeErase { void check() throws Exception; }

    /**
     * Same as the full run, but with a check that does nothing.
     */
    public static JSONObject run(Gateway gateway, JSONObject reviewedPlan,
            boolean resume, PairController.Bundle bundle, PairController.Progress progress,
            OsReinstall.Saved saved) throws Exception {
        return run(gateway, reviewedPlan, resume, bundle, progress, saved, () -> { });
    }

    /**
     * The public entry point never allows a restore-mode plan, so restore plans can only advance
     * through runRestore.
     */
    public static JSONObject run(Gateway gateway, JSONObject reviewedPlan,
            boolean resume, PairController.Bundle bundle, PairController.Progress progress,
            OsReinstall.Saved saved, BeforeErase beforeErase) throws Exception {
        return runInternal(gateway, reviewedPlan, resume, false, bundle, progress, saved,
                beforeErase);
    }

    /**
     * Shared engine for clean and restore rebuilds: it validates or reloads the recorded
     * operation, checks the recorded order, then reinstalls each unverified node in order and
     * saves after every step.
     */
    private static JSONObject runInternal(Gateway gateway, JSONObject reviewedPlan,
            boolean resume, boolean allowRestore, PairController.Bundle bundle,
            PairController.Progress progress, OsReinstall.Saved saved, BeforeErase beforeErase)
            throws Exception {
        JSONObject op = gateway.data.optJSONObject("pairedOsOperation");
        // On resume the recorded operation replaces the caller's plan. If nothing is recorded,
        // reviewedPlan becomes null, and the null-safe checks below let that reach the "No
        // recorded" error.
        if (resume) reviewedPlan = op;
        if (reviewedPlan != null && reviewedPlan.optString("mode").equals("restore") && !allowRestore) {
            throw new IOException("Decrypt and verify the reviewed owner archive before erasing either node");
        }
        if (!resume) {
            if (op != null) throw new IOException("A paired operation already exists; resume it instead");
            // A fresh plan must be in clean or restore mode, confirm independent access, name this
            // pair and match the current revision. For example, a plan reviewed at revision 3 is
            // rejected once deploymentRevision is 4.
            if (!(reviewedPlan.optString("mode").equals("clean")
                    || reviewedPlan.optString("mode").equals("restore"))
                    || !reviewedPlan.optBoolean("independent_access")
                    || !reviewedPlan.optString("deployment").equals(gateway.get("pairId"))
                    || reviewedPlan.optInt("expected_revision") != gateway.data.optInt("deploymentRevision", 1)) {
                throw new IOException("The reviewed paired wipe no longer matches this deployment");
            }
            // The plan is copied by reparsing its text, so later phase edits do not touch the
            // caller's object. The copy is saved with pairReady false before any erase, which
            // leaves a record a resume can find.
            op = new JSONObject(reviewedPlan.toString());
            gateway.data.put("pairedOsOperation", op).put("pairReady", false); saved.save();
        }
        if (op == null) throw new IOException("No recorded paired OS operation");
        JSONArray order = op.getJSONArray("order"), verified = op.getJSONArray("verified");
        String[] expected = order(op.getString("route"));
        // The recorded order must still equal order(route) for the recorded route, at most two
        // roles may be verified, and the operation id must pass InputRules.job.
        if (order.length() != 2 || verified.length() > 2
                || !order.getString(0).equals(expected[0]) || !order.getString(1).equals(expected[1])
                || !InputRules.job(op.optString("operation"))) throw new IOException(
                "Invalid recorded paired maintenance dependencies");
        // The verified roles must be a prefix of the order. With order [exit, entry], the list
        // [exit] passes and [entry] throws.
        for (int i = 0; i < verified.length(); ++i) if (!verified.getString(i).equals(
                order.getString(i))) throw new IOException("The recorded return-verification order changed");
        // The loop starts at the first unverified role, so a resume skips nodes that are already
        // finished.
        for (int i = verified.length(); i < order.length(); ++i) {
            // The interrupt is checked only between nodes; a node's reinstall that is already
            // running is not stopped here.
            if (Thread.currentThread().isInterrupted()) throw new IOException(
                    "Paired maintenance paused before the next disk erase; resume its recorded jobs");
            String role = order.getString(i);
            Gateway node = role.equals("entry") ? gateway : gateway.exit;
            JSONObject plan = op.getJSONObject("plans").getJSONObject(role);
            // A completed reinstall record from a different job is moved to lastOsReinstall and
            // cleared, so an old finished job does not block this one.
            if (node.data.optJSONObject("osReinstall") != null && !node.data.getJSONObject("osReinstall")
                    .optString("job").equals(plan.getString("job"))
                    && node.get("osReinstallState").equals("complete")) {
                node.data.put("lastOsReinstall", node.data.getJSONObject("osReinstall"));
                node.data.remove("osReinstall");
                node.data.remove("osReinstallState");
                saved.save();
            }
            // begun means the node already holds a record for this plan's job. In that case the
            // live checks and the BeforeErase hook are skipped, and OsReinstall.run is told to
            // resume.
            boolean begun = node.data.optJSONObject("osReinstall") != null;
            // A record from another job that is not complete was left in place above and blocks
            // this node.
            if (begun && !node.data.getJSONObject("osReinstall").optString("job")
                    .equals(plan.getString("job"))) {
                throw new IOException("Another OS job is recorded on this node");
            }
            // Live checks run only before a fresh start, over a new connection, because conditions
            // may have changed since the plan was reviewed.
            if (!begun) try (PairSsh live = PairSsh.connect(gateway, progress)) {
                String route = route(gateway);
                // For the first node, the route is resolved again now and must still put this role
                // first; otherwise the run stops before any erase.
                if (i == 0 && !order(route)[0].equals(role)) {
                    throw new IOException("Management dependencies changed; no disk was erased. Review a new plan.");
                }
                // The second node proceeds only if the first node is marked complete, probes as
                // ubuntu at the planned version, and its stored fingerprint equals the one in its
                // plan.
                if (i > 0) {
                    String firstRole = order.getString(0);
                    Gateway firstNode = firstRole.equals("entry") ? gateway : gateway.exit;
                    JSONObject firstLive = (firstRole.equals("entry") ? live.entry : live.exit).probe();
                    JSONObject firstPlan = op.getJSONObject("plans").getJSONObject(firstRole);
                    if (!firstNode.get("osReinstallState").equals("complete")
                            || !firstLive.optString("os").equals("ubuntu")
                            || !firstLive.optString("version").equals(firstPlan.getString("version"))
                            || !firstNode.get("fingerprint").equals(firstPlan.getString("fingerprint"))) {
                        throw new IOException("The first node has not verified its planned OS and SSH identity; the second disk remains untouched");
                    }
                }
            }
            if (!begun) beforeErase.check();
            // The phase and active node are saved before the reinstall starts, so an interrupted
            // run shows which node was in progress.
            op.put("phase", "reinstalling-" + role).put("active_node", role); saved.save();
            // The second node's progress stages follow the first node's six.
            int offset = i * 6;
            // The wrapper prefixes each message with the role and shifts stage numbers, so a step
            // 2 from the second node is reported as stage 8.
            OsReinstall.run(node, plan, begun, bundle, new PairController.Progress() {
                @Override public void update(String message) { progress.update(role + " · " + message); }
                @Override public void stage(int step, String message) {
                    progress.stage(offset + step, role + " · " + message);
                }
            }, saved);
            // A role is added to "verified" only after OsReinstall.run returns, and it is saved at
            // once; this list is the point a resume continues from.
            verified.put(role); op.put("phase", "verified-" + role); saved.save();
        }
        // After both nodes, the revision becomes expected_revision + 1 (for example 3 to 4), so
        // the reviewed plan no longer matches the deployment. The operation record is not removed
        // here.
        op.put("phase", "clean-nodes-ready");
        gateway.data.put("deploymentRevision", op.getInt("expected_revision") + 1);
        saved.save();
        return new JSONObject().put("state", "clean-nodes-ready")
                .put("operation", op.getString("operation"))
                .put("next", "Choose new VPN users and install the exit before the entry. "
                        + "Old profiles require replacement.");
    }
    /**
     * Returns the lowercase hex SHA-256 of the archive's JSON text in UTF-8, 64 characters long.
     * Masking with 0xff keeps a negative byte as two digits, so -1 becomes "ff". The digest
     * depends on the exact serialized text.
     */
    private static String archiveDigest(JSONObject archive) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(archive.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }
    /**
     * The archive is validated and rehearsed before any plan is built; the rehearsal must report
     * readiness_schema 2 and verified.
     */
    public static JSONObject prepareRestore(Gateway gateway, String entryVersion,
            String exitVersion, boolean ready, JSONObject archive,
            PairController.Bundle image, PairController.Bundle contractSource,
            PairController.Progress progress) throws Exception {
        OwnerRecovery.validateRestore(gateway, archive);
        JSONObject rehearsal = OwnerRecovery.rehearse(gateway, archive,
                contractSource, progress);
        if (rehearsal.optInt("readiness_schema") != 2 || !rehearsal.optBoolean("verified")) {
            throw new IOException("Complete the pair recovery contract review before preparing a disk wipe");
        }
        // prepare's checks still apply, with ready standing in for independent access. The clean
        // plan is then switched to restore mode and records the archive digest that runRestore
        // compares against.
        return prepare(gateway, entryVersion, exitVersion, ready, image, progress)
                .put("mode", "restore")
                .put("recovery_schema", 2)
                .put("recovery_digest", archiveDigest(archive))
                .put("warning", "Both system disks are erased. Only the reviewed VPN identities and users return. "
                        + "Other VPNs and applications are erased. Administrator grants and SSH identities are replaced.");
    }

    // The entry's initial user is taken from the recovery archive.
    static JSONObject restoreBootstrapRequest(Gateway gateway, String role,
            JSONObject archive) throws Exception {
        // Missing nodes, entry or initial_user keys make getJSONObject throw, so an incomplete
        // archive fails before any request is returned. The exit request is returned unchanged.
        JSONObject reference = PairController.bootstrapRequest(gateway, role);
        if (role.equals("entry")) {
            JSONObject initial = archive.getJSONObject("nodes").getJSONObject("entry")
                    .getJSONObject("initial_user");
            reference.put("login", initial.getString("login"))
                    .put("password", initial.getString("password"));
        }
        return reference;
    }

    /** Erase/rebuild first, then restore the reviewed VPN identities and record the new revision. */
    public static JSONObject runRestore(Gateway gateway, JSONObject reviewedPlan,
            boolean resume, JSONObject archive, PairController.Bundle image,
            PairController.Bundle contractSource, PairController.Progress progress,
            OsReinstall.Saved saved) throws Exception {
        // Same as the full runRestore, but with a check that does nothing.
        return runRestore(gateway, reviewedPlan, resume, archive, image, contractSource,
                progress, saved, () -> { });
    }

    public static JSONObject runRestore(Gateway gateway, JSONObject reviewedPlan,
            boolean resume, JSONObject archive, PairController.Bundle image,
            PairController.Bundle contractSource, PairController.Progress progress,
            OsReinstall.Saved saved, BeforeErase beforeErase) throws Exception {
        // Validate the archive before either form of OS replacement can erase a
        // system disk.
        OwnerRecovery.validateRestore(gateway, archive);
        // On resume the recorded operation is used, and getJSONObject throws if none exists.
        JSONObject plan = resume ? gateway.data.getJSONObject("pairedOsOperation")
                : reviewedPlan;
        // The archive given now must have the same digest as the one recorded at prepare time, and
        // the plan must be in restore mode with recovery_schema 2.
        if (plan.optInt("recovery_schema") != 2 || !plan.optString("mode").equals("restore")
                || !archiveDigest(archive).equals(plan.optString("recovery_digest"))) {
            throw new IOException("Decrypt the exact recovery package and complete its pair contract review before this paired wipe");
        }
        // A "restored" phase skips all work and returns the same result, so repeating the call
        // after success changes nothing.
        if (!plan.optString("phase").equals("restored")) {
            // The disk rebuild is skipped once the phase is clean-nodes-ready or starts with
            // "restoring". A resume after both disks are rebuilt therefore goes straight to the
            // VPN restore.
            if (!plan.optString("phase").startsWith("restoring")
                    && !plan.optString("phase").equals("clean-nodes-ready")) runInternal(gateway,
                    reviewedPlan, resume, true, image, progress, saved, beforeErase);
            JSONObject operation = gateway.data.getJSONObject("pairedOsOperation");
            // The phase is saved as restoring-vpn before any restore step, so a later resume does
            // not rerun the disk rebuild.
            operation.put("phase", "restoring-vpn"); saved.save();
            try (PairSsh ssh = PairSsh.connect(gateway, progress)) {
                // Exit authority and filter must exist before the entry is marked
                // traffic-ready.
                for (String role : new String[] { "exit", "entry" }) {
                    Ssh link = role.equals("entry") ? ssh.entry : ssh.exit;
                    Gateway owner = role.equals("entry") ? gateway : gateway.exit;
                    progress.stage(role.equals("exit") ? 12 : 13, role.equals("exit")
                            ? "Restoring exit VPN identity and filtering"
                            : "Restoring entry VPN identity and users");
                    JSONObject request = restoreBootstrapRequest(gateway, role, archive);
                    // Each node is bootstrapped first, using the archive's entry user where one
                    // applies, and the live probe decides whether the pair helper is used.
                    PairController.step(link, owner, request,
                            link.probe().optBoolean("pair_helper"), contractSource, progress, true);
                    if (role.equals("exit")) {
                        // On the exit, the archived snapshot is restored and its generation
                        // checked before the exit is configured.
                        try (InputStream source = contractSource.open()) {
                            JSONObject snapshot = archive.getJSONObject("nodes").getJSONObject("exit");
                            restoredGeneration(owner, snapshot, link.recovery(source,
                                    new JSONObject().put("action", "restore")
                                            .put("snapshot", snapshot)
                                            .put("confirmation", "RESTORE REVIEWED VPN IDENTITY")), saved);
                        }
                        PairController.step(link, owner,
                                PairController.request(gateway, role).put("action", "configure"), true,
                                contractSource, progress, true);
                    } else {
                        // The entry is configured with transport material fetched from the exit,
                        // and only then is its own archived snapshot restored.
                        JSONObject material = ssh.exit.pair(new JSONObject()
                                .put("command", "material").put("pair", gateway.get("pairId")));
                        PairController.step(link, owner,
                                PairController.request(gateway, role).put("action", "configure")
                                        .put("transport", material), true, contractSource, progress, true);
                        try (InputStream source = contractSource.open()) {
                            JSONObject snapshot = archive.getJSONObject("nodes").getJSONObject("entry");
                            restoredGeneration(owner, snapshot, link.recovery(source,
                                    new JSONObject().put("action", "restore")
                                            .put("snapshot", snapshot)
                                            .put("confirmation", "RESTORE REVIEWED VPN IDENTITY")), saved);
                        }
                    }
                }
                // The exit IP reported by the exit is passed to both entry actions as the expected
                // exit address.
                JSONObject overview = ssh.exit.pair(new JSONObject()
                        .put("command", "overview").put("pair", gateway.get("pairId")));
                String exitIp = overview.getString("exit_ip");
                // Verification runs before activation. Both use the archived exit filter's enabled
                // flag and are reported as stages 14 and 15.
                for (String action : new String[] { "verify", "activate" }) {
                    progress.stage(action.equals("verify") ? 14 : 15, action.equals("verify")
                            ? "Verifying the restored exit route and DNS"
                            : "Activating restored client forwarding");
                    PairController.step(ssh.entry, gateway,
                            PairController.request(gateway, "entry").put("action", action)
                                    .put("expected_exit_ip", exitIp)
                                    .put("filtering_enabled", archive.getJSONObject("nodes")
                                            .getJSONObject("exit").getJSONObject("filter_policy")
                                            .getBoolean("enabled"))
                                    .put("repeat", true), true, contractSource, progress, true);
                }
            }
            // A fresh connection records revision expected_revision + 1 for this operation on both
            // nodes, entry first.
            try (PairSsh ssh = PairSsh.connect(gateway, progress)) {
                for (Ssh link : new Ssh[] { ssh.entry, ssh.exit }) {
                    try (InputStream source = contractSource.open()) {
                        link.entryMigration(source, new JSONObject()
                                .put("action", "record-revision")
                                .put("deployment", gateway.get("pairId"))
                                .put("operation", operation.getString("operation"))
                                .put("revision", operation.getInt("expected_revision") + 1));
                    }
                }
            }
            // The pair is marked ready only after both nodes have recorded the new revision.
            operation.put("phase", "restored"); gateway.data.put("pairReady", true);
            saved.save();
        }
        return new JSONObject().put("state", "restored")
                .put("saved_profiles_retained", true)
                .put("client_verification_required", true)
                .put("administrator_grants_restored", false);
    }

    /**
     * Accepts a restore result only if it reports restored and the archived instance, the new
     * usage generation and the node's current reinstall job all pass InputRules.job.
     */
    private static void restoredGeneration(Gateway gateway, JSONObject archiveNode,
            JSONObject result, OsReinstall.Saved saved) throws Exception {
        String old = archiveNode.getJSONObject("state").getString("instance"),
                generation = result.optString("usage_generation"),
                job = gateway.data.getJSONObject("osReinstall").getString("job");
        if (!result.optBoolean("restored") || !InputRules.job(old)
                || !InputRules.job(generation) || !InputRules.job(job)) {
            throw new IOException("The restored VPN did not return a verified instance generation");
        }
        // A repeated restore for the same job must report the recorded generation pair.
        if (job.equals(gateway.get("osRestoredJob")) && (!old.equals(gateway.get("osRestoredPreviousInstance"))
                || !generation.equals(gateway.get("osRestoredInstance")))) {
            throw new IOException("The recorded restored VPN generation changed; inspect this operation before continuing");
        }
        // The old and new instance and the job are stored so a repeated restore for the same job
        // can be compared against them.
        gateway.set("osRestoredPreviousInstance", old);
        gateway.set("osRestoredInstance", generation);
        gateway.set("osRestoredJob", job);
        // The restored generation replaces the cached snapshot and statistics.
        gateway.set("serverInstance", generation);
        gateway.data.remove("snapshot");
        gateway.data.remove("statisticsCheckedAt");
        saved.save();
    }
}
