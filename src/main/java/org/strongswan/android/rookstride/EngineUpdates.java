/*
 * Drives a remote runtime update through one record stored under "engineUpdate" in the gateway
 * data, saving after each step so an interrupted run can be reopened and resumed. prepare creates
 * the record with a fresh id for each supported role, starts preparation on each role and waits
 * for it; apply reconciles each role's remote state, applies where needed and, for a pair,
 * verifies the route; finish accepts or rolls back, and abandon closes the record. Every remote
 * call goes through Sessions, which opens the SSH sessions for a single server or an entry and
 * exit pair and closes them when the step ends. On completion the record moves to
 * "lastEngineUpdate" and "engineUpdate" is removed, which is what lets prepare start a new record.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runtime update lifecycle: inspect, prepare, apply, then accept or roll back
 * across every role of a single server or a pair.
 */
public final class EngineUpdates {
    private EngineUpdates() {}

    /**
     * Opens a new bundle stream for each request and closes it once the reply returns, so the same
     * bundle is opened again for every role and action.
     */
    private static JSONObject call(Ssh ssh, PairController.Bundle bundle, JSONObject request)
            throws Exception {
        try (InputStream engine = bundle.open()) {
            return ssh.engineUpdates(engine, request);
        }
    }

    /** Inspects the runtime versions of every connected role. */
    public static JSONObject inspect(Gateway gateway, PairController.Bundle bundle,
                                     PairController.Progress progress) throws Exception {
        // Keyed by role name, "single" or "exit" and "entry", each holding that role's inspect
        // reply.
        JSONObject result = new JSONObject();
        try (Sessions sessions = new Sessions(gateway, progress)) {
            for (String role : sessions.roles()) {
                progress.update("Checking " + role + " runtime versions");
                result.put(role, call(sessions.get(role), bundle,
                        new JSONObject().put("action", "inspect")));
            }
        }
        return result;
    }

    /**
     * Returns the first element of the role's "groups" array whose "group" field equals the name,
     * skipping non-object elements; returns null when the array is absent or nothing matches.
     */
    public static JSONObject group(JSONObject role, String group) {
        JSONArray groups = role.optJSONArray("groups");
        if (groups == null) return null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject candidate = groups.optJSONObject(i);
            if (candidate != null && group.equals(candidate.optString("group"))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * True when any of the three role reviews has the group marked supported, so a pair review
     * with only "entry" supported is enough.
     */
    public static boolean supports(JSONObject review, String group) {
        for (String role : new String[] {"single", "entry", "exit"}) {
            JSONObject roleReview = review.optJSONObject(role);
            JSONObject section = roleReview == null ? null : group(roleReview, group);
            if (section != null && section.optBoolean("supported")) return true;
        }
        return false;
    }

    /**
     * Throws when no record exists, so apply, abandon and finish can only follow a prepare.
     */
    private static JSONObject operation(Gateway gateway) throws IOException {
        JSONObject operation = gateway.data.optJSONObject("engineUpdate");
        if (operation == null) throw new IOException("No runtime update is recorded");
        return operation;
    }

    /**
     * Polls every 2 seconds for up to 30 minutes (30 × 60 × 10^9 ns) and returns on any settled
     * state, and on a state ending in "-failed" when failedSettles is set. Throws on not-started, on
     * any other state ending in "-failed", or on timeout. Any other state, such as preparing or
     * applying, keeps polling. Progress is updated only when the phase text changes.
     */
    private static JSONObject waitFor(Ssh ssh, String id, PairController.Progress progress,
                                      boolean failedSettles) throws Exception {
        long deadline = System.nanoTime() + 30L * 60L * 1_000_000_000L;
        // Starts empty, so the first non-empty phase is reported and an empty phase never is.
        String last = "";
        while (true) {
            JSONObject status = ssh.engineUpdates(new JSONObject().put("action", "status")
                    .put("operation", id));
            String state = status.optString("state"), phase = status.optString("phase");
            if (!phase.equals(last)) {
                progress.update(phase);
                last = phase;
            }
            if (state.equals("prepared") || state.equals("verified")
                    || state.equals("rolled-back") || state.equals("accepted")
                    || state.equals("cancelled")) return status;
            if (state.equals("not-started")) {
                throw new IOException("This runtime preparation has not started. Resume preparation before applying it.");
            }
            if (state.endsWith("-failed")) {
                if (failedSettles) return status;
                throw new IOException(status.optString("error", phase));
            }
            // The deadline is checked only after a status has been read and classified, so a
            // settled reply at the last poll still returns.
            if (System.nanoTime() > deadline) {
                throw new IOException("The runtime job is still recorded. Reopen this update to check and resume; it will not be replayed.");
            }
            Thread.sleep(2000L);
        }
    }

    public static JSONObject prepare(Gateway gateway, String group, JSONObject review,
                                     PairController.Bundle bundle, PairController.Progress progress,
                                     OsReinstall.Saved saved) throws Exception {
        progress.stage(0, "Reviewing runtime identities and saved client settings");
        // An existing record is reused, so retrying after a failure resumes with the same role ids
        // instead of allocating new ones.
        JSONObject operation = gateway.data.optJSONObject("engineUpdate");
        if (operation == null) {
            // Compatibility is checked only when the record is created.
            if (!supports(review, group)) {
                throw new IOException("This runtime has no compatible update adapter on this server");
            }
            operation = new JSONObject().put("schema", 1).put("group", group)
                    .put("review", review).put("state", "preparing");
            // Only supported roles get an id, and later loops use the presence of a role key to
            // decide which roles take part; an id under a name not in sessions.roles() is never
            // used.
            for (String role : new String[] {"single", "entry", "exit"}) {
                JSONObject roleReview = review.optJSONObject(role);
                JSONObject section = roleReview == null ? null : group(roleReview, group);
                if (section != null && section.optBoolean("supported")) {
                    operation.put(role, PairController.newId());
                }
            }
            // Saved before any remote call, so the ids survive a crash and the next run resumes
            // them.
            gateway.data.put("engineUpdate", operation);
            saved.save();
        }
        // A record for another group, or one already past preparing, blocks this call; for example
        // a record in state "prepared" rejects a second prepare.
        if (!operation.optString("group").equals(group)
                || !operation.optString("state").equals("preparing")) {
            throw new IOException("Resume the recorded runtime update before preparing another");
        }
        try (Sessions sessions = new Sessions(gateway, progress)) {
            // Start preparation on every role, then wait for each to finish.
            for (String role : sessions.roles()) {
                if (!operation.has(role)) continue;
                // Reads the section from the stored review rather than the one passed in, so a
                // resumed run sends the same fingerprint; getString throws if the fingerprint is
                // missing.
                JSONObject section = group(operation.getJSONObject("review").getJSONObject(role), group);
                JSONObject status = call(sessions.get(role), bundle,
                        new JSONObject().put("action", "prepare").put("group", group)
                        .put("operation", operation.getString(role))
                        .put("fingerprint", section.getString("fingerprint")));
                operation.put(role + "_status", status);
                saved.save();
            }
            progress.stage(1, "Preparing reviewed runtime files; current VPN unchanged");
            // A failed preparation throws here with the record still "preparing", so prepare can
            // be called again.
            for (String role : sessions.roles()) {
                if (!operation.has(role)) continue;
                operation.put(role + "_status", waitFor(sessions.get(role),
                        operation.getString(role), progress, false));
                saved.save();
            }
        }
        operation.put("state", "prepared");
        saved.save();
        return operation;
    }

    /**
     * Accepts "prepared" or "applying", the latter so an interrupted apply can be rerun.
     */
    public static JSONObject apply(Gateway gateway, PairController.Bundle bundle,
                                   PairController.Progress progress, OsReinstall.Saved saved) throws Exception {
        JSONObject operation = operation(gateway);
        String state = operation.optString("state");
        if (!state.equals("prepared") && !state.equals("applying")) {
            throw new IOException("Prepare and review the runtime update first");
        }
        progress.stage(1, "Restarting the reviewed runtime while preserving client identities");
        // Marked applying before any remote action, so a rerun after a crash is accepted and
        // reconciles each role.
        operation.put("state", "applying");
        saved.save();
        try (Sessions sessions = new Sessions(gateway, progress)) {
            if (sessions.pair != null) {
                // The exit IP and filter policy are captured once, before the first restart, and
                // kept so a rerun compares against the values seen before the apply.
                if (!operation.has("expected_exit_ip")) {
                    JSONObject pair = sessions.pair.exit.pair(new JSONObject().put("command", "overview")
                            .put("pair", gateway.get("pairId")));
                    operation.put("expected_exit_ip", pair.getString("exit_ip"));
                    JSONObject policy = call(sessions.pair.exit, bundle,
                            new JSONObject().put("action", "filter-policy"));
                    operation.put("filtering_enabled", policy.getBoolean("enabled"));
                    saved.save();
                }
                // The entry guard is requested on every run, including reruns.
                call(sessions.pair.entry, bundle, new JSONObject().put("action", "guard")
                        .put("deployment", gateway.get("pairId")));
            }
            // Reconcile any interrupted apply per role: only roles still
            // prepared or whose apply failed are asked to apply again.
            for (String role : sessions.roles()) {
                if (!operation.has(role)) continue;
                Ssh session = sessions.get(role);
                String id = operation.getString(role);
                JSONObject status = session.engineUpdates(new JSONObject()
                        .put("action", "status").put("operation", id));
                String roleState = status.optString("state");
                // Only "prepared" or "apply-failed" roles are asked to apply; any other state,
                // such as "applying" or "verified", is only waited on.
                if (roleState.equals("prepared") || roleState.equals("apply-failed")) {
                    session.engineUpdates(new JSONObject().put("action", "apply")
                            .put("operation", id)
                            .put("confirmation", "RESTART REVIEWED VPN RUNTIMES"));
                }
                // With failedSettles false an "apply-failed" state throws and the record stays
                // "applying"; on the next run that role reports "apply-failed" and is applied
                // again.
                operation.put(role + "_status", waitFor(session, id, progress, false));
                saved.save();
            }
            verifyPair(gateway, operation, sessions, bundle, progress);
        }
        operation.put("state", "verified");
        saved.save();
        return operation;
    }

    /**
     * Reports stage 2 even for a single server, which then returns without a remote check.
     */
    private static void verifyPair(Gateway gateway, JSONObject operation, Sessions sessions,
                                   PairController.Bundle bundle, PairController.Progress progress)
            throws Exception {
        progress.stage(2, "Checking the resulting VPN route");
        if (sessions.pair == null) return;
        progress.update("Verifying the complete Double VPN route and DNS");
        // A record with no stored filtering flag is verified as if filtering were enabled.
        call(sessions.pair.entry, bundle, new JSONObject().put("action", "verify-pair")
                .put("deployment", gateway.get("pairId"))
                .put("expected_exit_ip", operation.getString("expected_exit_ip"))
                .put("filtering_enabled", operation.optBoolean("filtering_enabled", true)));
    }

    /**
     * Has no state check: each role that has started is asked to abandon, while a "not-started"
     * role keeps its status without a remote call.
     */
    public static JSONObject abandon(Gateway gateway, PairController.Bundle bundle,
                                     PairController.Progress progress, OsReinstall.Saved saved)
            throws Exception {
        JSONObject operation = operation(gateway);
        progress.stage(0, "Closing the reviewed rollback record");
        try (Sessions sessions = new Sessions(gateway, progress)) {
            for (String role : sessions.roles()) {
                if (!operation.has(role)) continue;
                JSONObject status = sessions.get(role).engineUpdates(new JSONObject()
                        .put("action", "status").put("operation", operation.getString(role)));
                if (!status.optString("state").equals("not-started")) {
                    status = sessions.get(role).engineUpdates(new JSONObject()
                            .put("action", "abandon").put("operation", operation.getString(role))
                            .put("confirmation", "ABANDON ENGINE ROLLBACK"));
                }
                operation.put(role + "_status", status);
                saved.save();
            }
        }
        // Moving the record to "lastEngineUpdate" and removing "engineUpdate" lets a later prepare
        // create a new record.
        operation.put("state", "abandoned");
        gateway.data.put("lastEngineUpdate", operation);
        gateway.data.remove("engineUpdate");
        saved.save();
        return operation;
    }

    public static JSONObject finish(Gateway gateway, boolean rollback,
                                    PairController.Bundle bundle, PairController.Progress progress,
                                    OsReinstall.Saved saved) throws Exception {
        JSONObject operation = operation(gateway);
        String state = operation.optString("state");
        String direction = rollback ? "rolling-back" : "accepting";
        // Once a direction is recorded only that direction can continue; for example state
        // "rolling-back" with rollback false throws.
        if ((state.equals("accepting") || state.equals("rolling-back"))
                && !state.equals(direction)) {
            throw new IOException("Finish the recorded runtime completion direction first");
        }
        // Accepting needs "verified" or a resumed "accepting", while rollback is allowed from any
        // state.
        if (!rollback && !state.equals("verified") && !state.equals("accepting")) {
            throw new IOException("Verify the updated VPN before accepting it");
        }
        operation.put("state", direction);
        saved.save();
        try (Sessions sessions = new Sessions(gateway, progress)) {
            // Restore the Entry guard before rolling back a pair.
            if (rollback && sessions.pair != null && operation.has("expected_exit_ip")) {
                call(sessions.pair.entry, bundle, new JSONObject().put("action", "guard")
                        .put("deployment", gateway.get("pairId")));
            }
            // Visits entry before exit, the reverse of the order Sessions.roles() gives.
            for (String role : sessions.pair == null ? new String[] {"single"} : new String[] {"entry", "exit"}) {
                if (!operation.has(role)) continue;
                Ssh session = sessions.get(role);
                String id = operation.getString(role);
                JSONObject status = session.engineUpdates(new JSONObject().put("action", "status")
                        .put("operation", id));
                String roleState = status.optString("state");
                if (rollback) {
                    // A preparation that was never applied is cancelled rather
                    // than rolled back.
                    if (roleState.equals("not-started")) {
                        operation.put(role + "_status", status);
                        saved.save();
                        continue;
                    }
                    // Waits with failedSettles true, so "prepare-failed" comes back as a state to
                    // cancel instead of throwing.
                    if (roleState.equals("preparing")) {
                        status = waitFor(session, id, progress, true);
                        roleState = status.optString("state");
                    }
                    // A role that never applied is cancelled rather than rolled back.
                    if (roleState.equals("prepared") || roleState.equals("prepare-failed")) {
                        status = session.engineUpdates(new JSONObject().put("action", "cancel")
                                .put("operation", id));
                    } else if (!roleState.equals("cancelled") && !roleState.equals("rolled-back")) {
                        // In-flight apply or rollback jobs are awaited first; if the role has not
                        // then reached "rolled-back", for example "verified" or "apply-failed", a
                        // rollback is requested.
                        if (roleState.equals("applying") || roleState.equals("rolling-back")) {
                            status = waitFor(session, id, progress, true);
                        }
                        if (!status.optString("state").equals("rolled-back")) {
                            session.engineUpdates(new JSONObject().put("action", "rollback")
                                    .put("operation", id)
                                    .put("confirmation", "RESTART REVIEWED VPN RUNTIMES"));
                            // With failedSettles false a failed rollback throws and the record
                            // stays "rolling-back" so finish can be retried in the same direction.
                            status = waitFor(session, id, progress, false);
                        }
                    }
                } else {
                    // Accept is sent whatever state the role reports.
                    status = session.engineUpdates(new JSONObject().put("action", "accept")
                            .put("operation", id).put("confirmation", "SAVED CLIENT TRAFFIC VERIFIED"));
                }
                operation.put(role + "_status", status);
                saved.save();
            }
            // Verify the restored pair once every role has been rolled back.
            if (rollback && operation.has("expected_exit_ip")) verifyPair(gateway, operation, sessions,
                    bundle, progress);
        }
        operation.put("state", rollback ? "rolled-back" : "accepted");
        gateway.data.put("lastEngineUpdate", operation);
        gateway.data.remove("engineUpdate");
        saved.save();
        return operation;
    }

    /**
     * Holds either a pair connection or a single session, never both, for the length of one step.
     */
    private static final class Sessions implements AutoCloseable {
        final PairSsh pair;
        final Ssh single;

        Sessions(Gateway gateway, PairController.Progress progress) throws Exception {
            pair = gateway.isPair() ? PairSsh.connect(gateway, progress) : null;
            single = pair == null ? new Ssh(gateway) : null;
        }

        /**
         * Pair roles come back exit first, so prepare and apply handle the exit before the entry.
         */
        String[] roles() {
            return pair == null ? new String[] {"single"}
                    : new String[] {"exit", "entry"};
        }

        /**
         * For a single server every role name maps to the one session; for a pair any name other
         * than "entry" maps to the exit.
         */
        Ssh get(String role) {
            return pair == null ? single : role.equals("entry") ? pair.entry : pair.exit;
        }

        @Override
        public void close() {
            if (pair != null) pair.close();
            if (single != null) single.close();
        }
    }
}
