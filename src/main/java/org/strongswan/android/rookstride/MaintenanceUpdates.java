/*
 * Drives a helper update across both servers of a managed Double VPN over SSH in three steps.
 * review asks each side what is available, apply prepares and then applies the update side by
 * side, and finish accepts it or rolls it back. Progress is kept in gateway.data under
 * "helperUpdate", and saved.save() runs after every change, so an interrupted run resumes with the
 * same operation ids and the same recorded review. apply moves the record from prepared to
 * verified. finish moves it through accepting or rolling-back to accepted or rolled-back, then
 * files it under "lastHelperUpdate".
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class MaintenanceUpdates {
    private MaintenanceUpdates() {}

    /**
     * Opens a fresh stream from the bundle for each request and closes it once the server answers,
     * so every call, even a repeat on the same side, reads the bundle from its start.
     */
    private static JSONObject call(Ssh client, PairController.Bundle bundle,
                                   JSONObject request) throws Exception {
        try (InputStream verifiedBundle = bundle.open()) {
            return client.maintenance(verifiedBundle, request);
        }
    }

    public static JSONObject review(Gateway gateway, PairController.Bundle bundle,
                                    PairController.Progress progress) throws Exception {
        // Only a paired gateway has the entry and exit servers this needs.
        if (!gateway.isPair()) {
            throw new IOException("This helper update requires a managed Double VPN");
        }
        try (PairSsh session = PairSsh.connect(gateway, progress)) {
            // Both sides get the same review request, and the answers are keyed "entry" and
            // "exit", the shape apply later reads side by side.
            return new JSONObject()
                    .put("entry", call(session.entry, bundle,
                            new JSONObject().put("action", "review")))
                    .put("exit", call(session.exit, bundle,
                            new JSONObject().put("action", "review")));
        }
    }

    public static JSONObject apply(Gateway gateway, JSONObject review,
                                   PairController.Bundle bundle,
                                   PairController.Progress progress,
                                   OsReinstall.Saved saved) throws Exception {
        // An existing record wins over the review passed in. On resume the stored review and
        // operation ids are reused, so each server sees the same operation as before.
        JSONObject state = gateway.data.optJSONObject("helperUpdate");
        if (state == null) {
            state = new JSONObject()
                    .put("review", review)
                    .put("entry", PairController.newId())
                    .put("exit", PairController.newId())
                    .put("state", "prepared");
            gateway.data.put("helperUpdate", state);
            saved.save();
        }
        // An acceptance or rollback that is already underway has to be completed through finish
        // first.
        if (state.optString("state").equals("accepting") ||
                state.optString("state").equals("rolling-back")) {
            throw new IOException("Resume the recorded helper completion before another update");
        }
        try (PairSsh session = PairSsh.connect(gateway, progress)) {
            // A stored expected exit IP takes precedence over the one from the exit server's pair
            // overview, so a resumed run checks against the address first recorded.
            String expectedExitIp = state.optString("expected_exit_ip",
                    session.exit.pair(new JSONObject()
                            .put("command", "overview")
                            .put("pair", gateway.get("pairId")))
                            .getString("exit_ip"));
            state.put("expected_exit_ip", expectedExitIp);
            saved.save();
            // Every available side is prepared before any side is applied, exit before entry. A
            // failure while preparing therefore leaves both helpers unapplied.
            for (String side : new String[] {"exit", "entry"}) {
                JSONObject sideReview = state.getJSONObject("review").getJSONObject(side);
                // A side whose review is not marked available is skipped in every loop, here and
                // in finish.
                if (!sideReview.optBoolean("available")) continue;
                Ssh client = side.equals("entry") ? session.entry : session.exit;
                // Works on a copy of the side's review, so the request carries the review's fields
                // without changing the stored review.
                JSONObject prepareRequest = new JSONObject(sideReview.toString())
                        .put("action", "prepare")
                        .put("operation", state.getString(side))
                        .put("confirmation", "UPDATE HELPERS AND KEEP VPN USERS");
                progress.stage(0, "Preparing the " + side +
                        " helper update; VPN users are retained");
                JSONObject prepared = call(client, bundle, prepareRequest);
                state.put(side + "_state", prepared);
                saved.save();
            }
            for (String side : new String[] {"exit", "entry"}) {
                if (!state.getJSONObject("review").getJSONObject(side)
                        .optBoolean("available")) continue;
                Ssh client = side.equals("entry")
                        ? session.entry : session.exit;
                // Exit reports as stage 0 and entry as stage 1.
                progress.stage(side.equals("exit") ? 0 : 1,
                        "Updating the " + side +
                        " helper; VPN users are retained");
                JSONObject applied = call(client, bundle, new JSONObject()
                        .put("action", "apply")
                        .put("operation", state.getString(side))
                        .put("expected_exit_ip", expectedExitIp));
                state.put(side + "_state", applied);
                saved.save();
            }
            // Reached only when every available side has applied without throwing.
            state.put("state", "verified");
            saved.save();
        }
        return state;
    }

    public static JSONObject finish(Gateway gateway, boolean rollback,
                                    PairController.Bundle bundle,
                                    PairController.Progress progress,
                                    OsReinstall.Saved saved) throws Exception {
        JSONObject state = gateway.data.optJSONObject("helperUpdate");
        if (state == null) throw new IOException("No helper update is recorded");
        // For example, rollback false gives "accepting". If the record already says
        // "rolling-back", the check below throws and asks for the rollback to be resumed instead.
        String durable = rollback ? "rolling-back" : "accepting";
        String recorded = state.optString("state");
        if ((recorded.equals("accepting") || recorded.equals("rolling-back"))
                && !recorded.equals(durable)) {
            throw new IOException("Resume the recorded " + (recorded.equals("accepting") ?
                    "acceptance" : "rollback") + " on both servers");
        }
        // Acceptance needs a verified record or an acceptance being resumed. Rollback is allowed
        // from any state except an acceptance already underway.
        if (!rollback && !recorded.equals("verified") && !recorded.equals("accepting")) {
            throw new IOException("Verify both helper updates before accepting them");
        }
        // The intent is saved before either server is contacted, so a crash part way through
        // leaves a record that only the same action can resume.
        state.put("state", durable);
        saved.save();
        try (PairSsh session = PairSsh.connect(gateway, progress)) {
            // Finishes entry before exit, the reverse of the order apply uses.
            for (String side : new String[] {"entry", "exit"}) {
                if (!state.getJSONObject("review").getJSONObject(side)
                        .optBoolean("available")) continue;
                Ssh client = side.equals("entry") ? session.entry : session.exit;
                JSONObject status = call(client, bundle, new JSONObject()
                        .put("action", "status").put("operation", state.getString(side)));
                // A side whose update never started cannot be accepted. For rollback it has
                // nothing to undo, so its status is recorded and the side is skipped.
                if (status.optString("state").equals("not-started")) {
                    if (!rollback) {
                        throw new IOException("Both helper updates must be verified before acceptance");
                    }
                    state.put(side + "_state", status);
                    saved.save();
                    continue;
                }
                JSONObject result = call(client, bundle, new JSONObject()
                        .put("action", rollback ? "rollback" : "accept")
                        .put("operation", state.getString(side))
                        .put("confirmation", "CLIENT TRAFFIC VERIFIED"));
                state.put(side + "_state", result);
                saved.save();
            }
            // Moving the record to lastHelperUpdate empties the helperUpdate slot, so the next
            // apply starts a new update with new ids.
            state.put("state", rollback ? "rolled-back" : "accepted");
            gateway.data.put("lastHelperUpdate", state);
            gateway.data.remove("helperUpdate");
            saved.save();
        }
        return state;
    }
}
