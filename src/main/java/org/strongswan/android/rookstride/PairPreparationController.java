/*
 * Plans and then carries out removal of the VPN setups found on both servers of a pair. review
 * connects to the entry and exit hosts through PairSsh, probes them, and builds one action per
 * side with reviewNode; each action is stamped with node id, machine and fingerprint. apply
 * reconnects, rejects the plan if any stamp no longer matches, then runs the actions in the
 * sequence given by order, each with the token the review returned. Every remote step streams a
 * newly opened script bundle, pair or single, into the Ssh session.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PairPreparationController {
    private PairPreparationController() {
    }

    /**
     * Connects to one host, turning an Ssh.HostTrust failure into PairController.TrustNeeded; the
     * node carried by the failure is preferred, and the requested node is used when that is null.
     */
    private static Ssh open(Gateway node) throws Exception {
        try {
            return new Ssh(node);
        } catch (Ssh.HostTrust exception) {
            throw new PairController.TrustNeeded(
                    exception.node != null ? exception.node : node,
                    exception
            );
        }
    }

    /**
     * Builds the removal action for one server, of kind pair (the pair script plans it), single
     * (the single-server script plans it) or fresh (nothing found, so no remote plan and no
     * token). The probe's machine and the node's id and fingerprint are added to every kind so
     * apply can detect a different or replaced server.
     */
    private static JSONObject reviewNode(
            Ssh ssh,
            Gateway node,
            JSONObject probe,
            PairController.Bundle pair,
            PairController.Bundle single
    ) throws Exception {
        JSONObject action;
        // A server whose probe reports the pair helper is planned by the pair script without
        // running the single-server inspection first.
        if (probe.optBoolean("pair_helper")) {
            try (InputStream input = pair.open()) {
                action = ssh.reset(
                        input,
                        new JSONObject().put("mode", "node-plan")
                );
                action.put("kind", "pair");
            }
        } else {
            JSONObject inspection;
            try (InputStream input = single.open()) {
                inspection = ssh.single(
                        input,
                        new JSONObject().put("action", "inspect")
                );
            }
            // The inspection can still find pair files on a server without the helper; such a
            // server gets the same pair plan, stamped and returned here instead of falling through
            // to the shared stamping below.
            if (inspection.optBoolean("pair_node")) {
                try (InputStream input = pair.open()) {
                    return ssh.reset(
                                    input,
                                    new JSONObject().put("mode", "node-plan")
                            )
                            .put("kind", "pair")
                            .put("node", node.get("id"))
                            .put("machine", probe.getString("machine"))
                            .put("fingerprint", node.get("fingerprint"));
                }
            }
            JSONArray protocols = inspection.optJSONArray("installed_protocols");
            JSONObject filtering = inspection.optJSONObject("filtering");
            // Fresh only when all four checks show nothing: not a gateway, no owned IKEv2 setup,
            // an empty or absent protocol list, and filtering absent or not installed. For
            // example, protocols [] with filtering {installed:false} and both flags false gives
            // fresh; one listed protocol forces the single plan.
            if (!probe.optBoolean("gateway")
                    && !inspection.optBoolean("owned_ikev2")
                    && (protocols == null || protocols.length() <= 0)
                    && (filtering == null || !filtering.optBoolean("installed"))) {
                // The fresh action carries no token, so apply must fetch a plan for such a server
                // before removing anything.
                action = new JSONObject()
                        .put("kind", "fresh")
                        .put("protocols", new JSONArray())
                        .put("filtering", false);
            } else {
                try (InputStream input = single.open()) {
                    action = ssh.single(
                            input,
                            new JSONObject().put("action", "reset-server-plan")
                    );
                    action.put("kind", "single");
                }
            }
        }
        return action
                .put("node", node.get("id"))
                .put("machine", probe.getString("machine"))
                .put("fingerprint", node.get("fingerprint"));
    }

    /**
     * Returns {entry, exit} actions and throws when either machine id is empty or both match,
     * since one host reached twice cannot be treated as a pair. The progress callback given to
     * PairSsh.connect ignores every value, so connection steps are not reported during review.
     */
    public static JSONObject review(
            Gateway node,
            PairController.Bundle pair,
            PairController.Bundle single
    ) throws Exception {
        try (
                PairSsh opened = PairSsh.connect(node, value -> {
                })
        ) {
            Ssh entry = opened.entry;
            Ssh exit = opened.exit;
            JSONObject entryProbe = entry.probe();
            JSONObject exitProbe = exit.probe();
            String entryMachine = entryProbe.optString("machine");
            String exitMachine = exitProbe.optString("machine");
            if (entryMachine.isEmpty()
                    || exitMachine.isEmpty()
                    || entryMachine.equals(exitMachine)) {
                throw new IOException("Choose two different servers.");
            }
            // Both hosts must pass UbuntuCompatibility.require, checked against the same
            // PairController.modern(node) value, before any removal is planned.
            UbuntuCompatibility.require(
                    entryProbe,
                    PairController.modern(node)
            );
            UbuntuCompatibility.require(
                    exitProbe,
                    PairController.modern(node)
            );
            // The entry side is stamped with node and the exit side with node.exit, the same
            // targets apply checks against.
            return new JSONObject()
                    .put("entry", reviewNode(
                            entry,
                            node,
                            entryProbe,
                            pair,
                            single
                    ))
                    .put("exit", reviewNode(
                            exit,
                            node.exit,
                            exitProbe,
                            pair,
                            single
                    ));
        }
    }

    /**
     * True when at least one side's kind is anything other than fresh, including an empty kind; a
     * plan where both sides are fresh needs no removal.
     */
    public static boolean removalNeeded(JSONObject plan) {
        return !plan.optJSONObject("entry")
                .optString("kind")
                .equals("fresh")
                || !plan.optJSONObject("exit")
                .optString("kind")
                .equals("fresh");
    }

    /**
     * Returns the two labels sorted by rank without changing the plan. List.sort is stable, so
     * equal ranks keep entry before exit.
     */
    public static List<String> order(JSONObject plan) {
        ArrayList<String> result = new ArrayList<>(
                Arrays.asList("entry", "exit")
        );
        // Pair entry role first, single or fresh servers next, pair exit role last.
        result.sort(
                Comparator.comparingInt(item -> {
                    // Example: an entry of kind single ranks 1 and an exit of kind pair with role
                    // entry ranks 0, giving [exit, entry]; a pair action whose role is absent or
                    // anything else ranks 2.
                    JSONObject action = plan.optJSONObject(item);
                    if (action.optString("kind").equals("pair")) {
                        return action.optString("role").equals("entry") ? 0 : 2;
                    }
                    return 1;
                })
        );
        return result;
    }

    /**
     * Same as the full apply with includeFresh false, so sides reviewed as fresh are left alone.
     */
    public static JSONObject apply(
            Gateway node,
            JSONObject plan,
            PairController.Bundle pair,
            PairController.Bundle single,
            PairController.Progress progress
    ) throws Exception {
        return apply(
                node,
                plan,
                pair,
                single,
                progress,
                false
        );
    }

    /**
     * Reconnects and re-probes both servers, checks every stamp of the plan against them, then
     * resets each side in order. With includeFresh false, fresh sides are skipped; with true they
     * are re-planned and wiped. Returns each side's reset reply under its label, plus reset true.
     */
    public static JSONObject apply(
            Gateway node,
            JSONObject plan,
            PairController.Bundle pair,
            PairController.Bundle single,
            PairController.Progress progress,
            boolean includeFresh
    ) throws Exception {
        try (
                PairSsh opened = PairSsh.connect(node, value -> {
                })
        ) {
            Ssh entry = opened.entry;
            Ssh exit = opened.exit;
            JSONObject entryProbe = entry.probe();
            JSONObject exitProbe = exit.probe();
            // An empty entry machine, or both hosts answering with the same machine, fails here;
            // the loop below then compares each stamped machine against its own probe.
            if (entryProbe.optString("machine").isEmpty()
                    || entryProbe.optString("machine").equals(
                    exitProbe.optString("machine")
            )) {
                throw new IOException(
                        "The server identities changed. Review again."
                );
            }
            // All stamps are checked before any reset runs, so a mismatch on the exit side stops
            // the call before the entry side is touched.
            for (String label : Arrays.asList("entry", "exit")) {
                Gateway target = label.equals("entry")
                        ? node
                        : node.exit;
                JSONObject probe = label.equals("entry")
                        ? entryProbe
                        : exitProbe;
                JSONObject action = plan.getJSONObject(label);
                // A node id, machine or fingerprint that differs from the review stamp means the
                // plan describes another server; getString throws if a stamp is missing.
                if (!action.getString("node").equals(
                        target.get("id")
                ) || !action.getString("machine").equals(
                        probe.optString("machine")
                ) || !action.getString("fingerprint").equals(
                        target.get("fingerprint")
                )) {
                    throw new IOException(
                            "The selected server changed. Review again."
                    );
                }
            }
            JSONObject result = new JSONObject();
            // Sides run in the rank sequence from order, not simply entry then exit.
            for (String label : order(plan)) {
                JSONObject action = plan.getJSONObject(label);
                String kind = action.getString("kind");
                if (kind.equals("fresh")
                        && !includeFresh) {
                    continue;
                }
                Gateway target = label.equals("entry")
                        ? node
                        : node.exit;
                Ssh server = label.equals("entry")
                        ? entry
                        : exit;
                progress.update(
                        "Removing the reviewed VPN setup on "
                                + target.get("host")
                );
                JSONObject reset;
                // pair and single send the token captured at review together with their script's
                // fixed confirmation phrase.
                if (kind.equals("pair")) {
                    try (InputStream input = pair.open()) {
                        reset = server.reset(
                                input,
                                new JSONObject()
                                        .put("mode", "node-apply")
                                        .put(
                                                "token",
                                                action.getString("token")
                                        )
                                        .put(
                                                "confirmation",
                                                "DELETE PAIR"
                                        )
                        );
                    }
                } else if (kind.equals("single")) {
                    try (InputStream input = single.open()) {
                        reset = server.single(
                                input,
                                new JSONObject()
                                        .put(
                                                "action",
                                                "reset-server-apply"
                                        )
                                        .put(
                                                "token",
                                                action.getString("token")
                                        )
                                        .put(
                                                "confirmation",
                                                "DELETE ALL VPNS"
                                        )
                        );
                    }
                } else if (kind.equals("fresh")) {
                    JSONObject fresh;
                    try (InputStream input = single.open()) {
                        fresh = server.single(
                                input,
                                new JSONObject()
                                        .put("action", "reset-server-plan")
                        );
                    }
                    // A fresh side had no token, so a new plan is fetched now; unless it reports
                    // already_empty as Boolean true, the server gained VPN data since review and
                    // the call stops. A string "true" does not pass this test.
                    if (!Boolean.TRUE.equals(fresh.opt("already_empty"))) {
                        throw new IOException(
                                "The previously empty server changed. "
                                        + "Review its VPN removal again."
                        );
                    }
                    try (InputStream input = single.open()) {
                        reset = server.single(
                                input,
                                new JSONObject()
                                        .put(
                                                "action",
                                                "reset-server-apply"
                                        )
                                        .put(
                                                "token",
                                                fresh.getString("token")
                                        )
                                        .put(
                                                "confirmation",
                                                "DELETE ALL VPNS"
                                        )
                        );
                    }
                } else {
                    throw new IOException(
                            "Review this server again."
                    );
                }
                // Each reply must carry reset as Boolean true; otherwise the call throws, and any
                // side already handled in this loop stays reset.
                if (!Boolean.TRUE.equals(reset.opt("reset"))) {
                    throw new IOException(
                            "The server did not confirm the reviewed "
                                    + "VPN removal."
                    );
                }
                result.put(label, reset);
            }
            return result.put("reset", true);
        }
    }
}
