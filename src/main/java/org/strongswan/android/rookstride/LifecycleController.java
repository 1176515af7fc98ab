/*
 * Inspects, adopts and replaces the exit of an entry/exit server pair recorded on the entry
 * gateway. inspect runs a lifecycle request from the bundle on both members over SSH and checks
 * that they agree; adopt writes that inspection into the entry's data. Exit replacement is a
 * resumable operation: replaceExit records a "lifecycleOperation" object in the entry data,
 * resumeReplacement sends the prepared request and then stage and cutover, and finishExit accepts
 * or rolls back and moves the record to "lastLifecycleOperation". Progress is saved through
 * storage.save() as it happens, so an interrupted run can continue from the saved record.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Inspects, adopts and replaces the exit of an owned Double VPN pair. */
public final class LifecycleController {
    private LifecycleController() {}

    /**
     * The exits replaced in this process, by operation: a rollback puts back the credentials typed
     * for them in this session, which the saved snapshot leaves out when they are not remembered.
     */
    private static final Map<String, Gateway> replacedExits = new ConcurrentHashMap<>();

    /**
     * Opens a new bundle stream for each request and closes it when the lifecycle call returns or
     * throws, so no two requests share a stream.
     */
    private static JSONObject call(Ssh ssh, PairController.Bundle bundle, JSONObject request) throws Exception {
        try (InputStream input = bundle.open()) { return ssh.lifecycle(input, request); }
    }

    /** Inspects both pair members and checks that they describe one deployment on two separate machines. */
    public static JSONObject inspect(Gateway gateway, PairController.Bundle bundle, PairController.Progress progress)
            throws Exception {
        // Both SSH sessions are closed by try-with-resources, including when a check below throws.
        try (PairSsh pair = PairSsh.connect(gateway, progress)) {
            JSONObject entry = call(pair.entry, bundle, new JSONObject().put("action", "inspect"));
            JSONObject exit = call(pair.exit, bundle, new JSONObject().put("action", "inspect"));
            // Both members must be recognized, report the same deployment id, and report the roles
            // entry and exit respectively.
            if (!entry.optBoolean("recognized") || !exit.optBoolean("recognized")
                    || !entry.optString("deployment").equals(exit.optString("deployment"))
                    || !entry.optString("role").equals("entry") || !exit.optString("role").equals("exit")) {
                throw new IOException("The pinned servers do not describe the same owned Double VPN");
            }
            JSONObject entryPlan = entry.getJSONObject("plan");
            JSONObject exitPlan = exit.getJSONObject("plan");
            // Both plans must name the same server, and the entry's top-level exit_host must match
            // the exit plan's; a mismatch means the two sides are out of step.
            if (!entryPlan.optString("server").equals(exitPlan.optString("server"))
                    || !entry.optString("exit_host").equals(exitPlan.optString("exit_host"))) {
                throw new IOException("The pair members disagree about their current topology; inspect the recorded migration");
            }
            JSONObject probes = new JSONObject().put("entry", pair.entry.probe()).put("exit", pair.exit.probe());
            // The entry needs a non-empty machine id that differs from the exit's, so one host
            // reached twice is rejected.
            if (probes.getJSONObject("entry").optString("machine").isEmpty() || probes.getJSONObject("entry")
                    .optString("machine").equals(probes.getJSONObject("exit").optString("machine"))) {
                throw new IOException("The pair must contain two independently identified servers");
            }
            // The revision is taken from the entry, and read_only is true when either member
            // reports it.
            return new JSONObject()
                    .put("deployment", entry.getString("deployment"))
                    .put("revision", entry.getInt("revision"))
                    .put("entry", entry)
                    .put("exit", exit)
                    .put("probes", probes)
                    .put("read_only", entry.optBoolean("read_only") || exit.optBoolean("read_only"));
        }
    }

    /** Records the inspected owned pair on the entry gateway. */
    public static JSONObject adopt(Gateway entry, Gateway exit, PairController.Bundle bundle,
            PairController.Progress progress, OsReinstall.Saved storage) throws Exception {
        // The candidate is rebuilt from the persisted JSON text, so inspecting it leaves the entry
        // unchanged. Credentials are copied by hand because the persisted form may omit them.
        Gateway candidate = new Gateway(new JSONObject(entry.persisted().toString()));
        candidate.sshPassword = entry.sshPassword;
        candidate.privateKey = entry.privateKey;
        candidate.exit = exit;
        // Inspection runs before the entry is modified, so a failed inspection leaves the entry as
        // it was.
        JSONObject inspection = inspect(candidate, bundle, progress);
        JSONObject plan = inspection.getJSONObject("entry").getJSONObject("plan");
        entry.exit = exit;
        entry.set("pairId", inspection.getString("deployment"));
        entry.set("pairEngine", plan.optString("engine"));
        // The protocols default to ikev2 and awg when the plan does not name them.
        entry.set("pairEntryProtocol", plan.optString("entry_protocol", "ikev2"));
        entry.set("pairExitProtocol", plan.optString("exit_protocol", "awg"));
        entry.set("vpnServer", plan.getString("server"));
        entry.set("exitEndpoint", inspection.getJSONObject("entry").getString("exit_host"));
        // The full inspection is kept as deploymentInventory, and pairReady mirrors the entry's
        // active flag, which is false when absent.
        entry.data.put("vpnPort", plan.getInt("vpn_port"))
                .put("tunnelPort", plan.getInt("tunnel_port"))
                .put("deploymentInventory", inspection)
                .put("deploymentRevision", inspection.getInt("revision"))
                .put("pairReady", inspection.getJSONObject("entry").optBoolean("active"));
        entry.set("protocol", entry.get("pairEntryProtocol"));
        entry.set("mode", "pair");
        // Saved once, after every field has been set.
        storage.save();
        return inspection;
    }

    /** Replaces only the exit while entry users and their client profiles remain in place. */
    public static JSONObject replaceExit(Gateway entry, Gateway newExit, PairController.Bundle bundle,
            PairController.Progress progress, OsReinstall.Saved storage) throws Exception {
        if (!entry.isPair() || !PairController.modern(entry)) {
            throw new IOException("Use an owned native Double VPN for exit replacement");
        }
        // The replacement must already carry a pinned fingerprint.
        if (newExit.get("fingerprint").isEmpty()) {
            throw new IOException("Verify and pin the replacement server before reviewing migration");
        }
        JSONObject operation = entry.data.optJSONObject("lifecycleOperation");
        // With no recorded operation, the replacement also may not equal the current exit. While
        // resuming, that check is skipped because after cutover entry.exit already points at the
        // replacement.
        if (PairNodes.same(entry, newExit)
                || (operation == null && PairNodes.same(entry.exit, newExit))) {
            throw new IOException("The replacement must be a distinct server");
        }
        if (operation == null) {
            // A new operation starts with a fresh inspection; a read-only pair is refused before
            // anything is recorded.
            JSONObject inspection = inspect(entry, bundle, progress);
            if (inspection.optBoolean("read_only")) {
                throw new IOException("This pair supports inspection only until its owned helper and installation are verified");
            }
            // The record holds a new operation id, the inspected revision, and snapshots of both
            // the candidate and the current exit; the previous exit and endpoint are kept for
            // rollback.
            operation = new JSONObject()
                    .put("operation", PairController.newId())
                    .put("deployment", entry.get("pairId"))
                    .put("expected_revision", inspection.getInt("revision"))
                    .put("candidate", LifecycleSnapshots.copy(newExit))
                    .put("previous", LifecycleSnapshots.copy(entry.exit))
                    .put("previous_endpoint", entry.get("exitEndpoint"))
                    .put("state", "preparing");
            // Saved before any remote change, so a later call can find and resume the operation.
            entry.data.put("lifecycleOperation", operation);
            storage.save();
        } else if (!operation.getJSONObject("candidate").optString("host").equals(newExit.get("host"))) {
            throw new IOException("Resume the recorded replacement before choosing another server");
        }
        if (operation.optJSONObject("request") != null) {
            // The prepared request is already recorded; continue from it.
            return resumeReplacement(entry, newExit, operation, bundle, progress, storage);
        }
        // A copy of the entry with its exit swapped for the replacement, used to reach and
        // configure the new exit. sshRoute is reset to auto so the route is chosen again for that
        // host.
        Gateway candidate = new Gateway(new JSONObject(entry.persisted().toString()));
        candidate.sshPassword = entry.sshPassword;
        candidate.privateKey = entry.privateKey;
        candidate.exit = newExit;
        candidate.set("exitEndpoint", newExit.get("host"));
        candidate.set("sshRoute", "auto");
        progress.stage(0, "Checking the current and replacement servers");
        // source reaches the current pair and target reaches the entry plus the new exit; both
        // stay open for the whole preparation.
        try (PairSsh source = PairSsh.connect(entry, progress);
             PairSsh target = PairSsh.connect(candidate, progress)) {
            JSONObject overview = source.exit.pair(new JSONObject().put("command", "overview").put("pair", entry.get("pairId")));
            JSONObject machine = target.exit.probe();
            // The new machine id must be non-empty and differ from both the current entry and the
            // current exit.
            if (machine.optString("machine").isEmpty() || machine.optString("machine").equals(source.entry.probe().optString("machine"))
                    || machine.optString("machine").equals(source.exit.probe().optString("machine"))) {
                throw new IOException("The replacement must be a separate machine");
            }
            UbuntuCompatibility.require(machine, true);
            // The current exit's address is saved now, because finishExit sends it back with a
            // rollback.
            operation.put("previous_exit_ip", overview.getString("exit_ip"));
            storage.save();
            JSONObject preflight = PairController.request(candidate, "exit").put("command", "preflight");
            try (InputStream input = bundle.open()) { target.exit.pairStart(input, preflight); }
            progress.stage(1, "Preparing the replacement exit without changing entry users");
            // The new exit is bootstrapped and then configured, and no entry-side request is made
            // here.
            PairController.step(target.exit, newExit, PairController.bootstrapRequest(candidate, "exit"),
                    machine.optBoolean("pair_helper"), bundle, progress, true);
            PairController.step(target.exit, newExit, PairController.request(candidate, "exit").put("action", "configure"),
                    true, bundle, progress, true);
            JSONObject filterPolicy;
            // The filtering policy is read from the current exit and applied to the new one, each
            // call with its own bundle stream.
            try (InputStream input = bundle.open()) {
                filterPolicy = source.exit.recovery(input, new JSONObject().put("action", "filter-policy"));
            }
            try (InputStream input = bundle.open()) {
                target.exit.recovery(input, new JSONObject().put("action", "apply-filter-policy")
                        .put("policy", filterPolicy).put("confirmation", "PRESERVE REVIEWED FILTERING"));
            }
            JSONObject transport;
            try (InputStream input = bundle.open()) {
                // The transport is tied to this deployment and operation id.
                transport = target.exit.recovery(input, new JSONObject().put("action", "entry-bridge")
                        .put("deployment", entry.get("pairId")).put("operation", operation.getString("operation")));
            }
            JSONObject targetOverview = target.exit.pair(new JSONObject().put("command", "overview").put("pair", entry.get("pairId")));
            // Once the prepared request is saved, any later call skips preparation and goes
            // straight to resumeReplacement.
            operation.put("request", new JSONObject()
                    .put("action", "prepare-exit")
                    .put("operation", operation.getString("operation"))
                    .put("deployment", entry.get("pairId"))
                    .put("expected_revision", operation.getInt("expected_revision"))
                    .put("exit_host", newExit.get("host"))
                    .put("tunnel_port", PairController.request(candidate, "exit").getInt("tunnel_port"))
                    .put("transport", transport)
                    .put("filter_policy", filterPolicy)
                    .put("expected_exit_ip", targetOverview.getString("exit_ip"))
                    .put("confirmation", "REPLACE EXIT AND KEEP ENTRY USERS"));
            storage.save();
        }
        return resumeReplacement(entry, newExit, operation, bundle, progress, storage);
    }

    /**
     * Sends the prepared request to the new exit (again, when resuming), then runs stage and
     * cutover, saving the returned state after each. It then repoints the entry at the new exit
     * and returns the cutover result.
     */
    private static JSONObject resumeReplacement(Gateway entry, Gateway newExit, JSONObject operation,
            PairController.Bundle bundle, PairController.Progress progress, OsReinstall.Saved storage) throws Exception {
        try (Ssh target = PairSsh.connectNode(entry, newExit, progress)) {
            call(target, bundle, operation.getJSONObject("request"));
            JSONObject result = null;
            // Stage maps to progress step 2 and cutover to step 3; result ends as the cutover
            // reply.
            for (String action : new String[]{"stage", "cutover"}) {
                progress.stage(action.equals("stage") ? 2 : 3,
                        action.equals("stage") ? "Testing isolated replacement routing and DNS"
                                : "Switching the guarded route; entry profiles remain unchanged");
                result = call(target, bundle, new JSONObject().put("action", action)
                        .put("deployment", entry.get("pairId"))
                        .put("operation", operation.getString("operation")));
                operation.put("state", result.getString("state"));
                storage.save();
            }
            // putIfAbsent keeps the first exit recorded for this operation. A second resume after
            // cutover would otherwise store the replacement itself, since entry.exit already
            // points at it.
            replacedExits.putIfAbsent(operation.getString("operation"), entry.exit);
            entry.exit = newExit;
            entry.set("exitEndpoint", newExit.get("host"));
            entry.set("sshRoute", "auto");
            // The resolved route is cleared so the next connection resolves it again for the new
            // exit.
            entry.set("resolvedSshRoute", "");
            entry.configureRelay();
            // The revision becomes the recorded one plus one; for example, expected 4 becomes 5.
            entry.data.put("deploymentRevision", operation.getInt("expected_revision") + 1);
            storage.save();
            return result;
        }
    }

    /** Accepts or rolls back the recorded exit replacement. */
    public static JSONObject finishExit(Gateway entry, boolean rollback, PairController.Bundle bundle,
            PairController.Progress progress, OsReinstall.Saved storage) throws Exception {
        JSONObject operation = entry.data.optJSONObject("lifecycleOperation");
        if (operation == null) throw new IOException("No recorded replacement");
        // A rollback is sent to the previous exit, rebuilt from its snapshot; an accept is sent to
        // the current exit, which is the replacement after cutover.
        try (Ssh target = PairSsh.connectNode(entry, rollback
                ? new Gateway(operation.getJSONObject("previous")) : entry.exit, progress)) {
            JSONObject request = new JSONObject()
                    .put("action", rollback ? "rollback" : "accept")
                    .put("deployment", entry.get("pairId"))
                    .put("operation", operation.getString("operation"))
                    .put(rollback ? "previous_exit_ip" : "confirmation",
                            rollback ? operation.getString("previous_exit_ip") : "CLIENT TRAFFIC VERIFIED");
            JSONObject result = call(target, bundle, request);
            operation.put("state", result.getString("state"));
            // The map entry is removed on both paths. After a process restart it is null, and the
            // previous exit keeps only what its snapshot held.
            Gateway typed = replacedExits.remove(operation.getString("operation"));
            if (rollback) {
                entry.exit = new Gateway(operation.getJSONObject("previous"));
                // Secrets are carried over only when host and fingerprint match, as for the entry.
                if (typed != null && typed.get("host").equals(entry.exit.get("host"))
                        && typed.get("fingerprint").equals(entry.exit.get("fingerprint"))) {
                    entry.exit.sshPassword = typed.sshPassword;
                    entry.exit.privateKey = typed.privateKey;
                }
                // optString yields an empty endpoint if none was recorded.
                entry.set("exitEndpoint", operation.optString("previous_endpoint"));
                // As after cutover, the SSH route is resolved again, now for the previous exit.
                entry.set("sshRoute", "auto");
                entry.set("resolvedSshRoute", "");
                entry.configureRelay();
                // The revision returns to the recorded value; for example, 5 goes back to 4.
                entry.data.put("deploymentRevision", operation.getInt("expected_revision"));
            }
            // The finished record stays as lastLifecycleOperation, which later snapshots drop once
            // its state is accepted or rolled-back.
            entry.data.put("lastLifecycleOperation", operation);
            entry.data.remove("lifecycleOperation");
            storage.save();
            return result;
        }
    }
}
