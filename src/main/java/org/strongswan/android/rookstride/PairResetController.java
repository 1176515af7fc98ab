/*
 * Plans and carries out removal of a pair's VPN setup on its entry and exit servers using the pair
 * script bundle. review asks each host for a pair-plan; apply reconnects, requires the typed
 * phrase DELETE PAIR, and sends pair-apply with each side's plan token. Both entry points call
 * node.configureRelay before PairSsh.connect and reject a connection where both hosts report the
 * same machine.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class PairResetController {
    /**
     * Turns an Ssh.HostTrust failure into PairController.TrustNeeded; the node from the failure is
     * used over the requested one when present.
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
     * Builds the request from PairController.request for the given role and mode. A null plan
     * means planning, so no token or confirmation is sent; otherwise the plan's token is required,
     * and getString throws if it is absent.
     */
    private static JSONObject action(
            Ssh ssh,
            Gateway node,
            String role,
            String mode,
            PairController.Bundle bundle,
            JSONObject plan
    ) throws Exception {
        JSONObject request = PairController.request(node, role);
        request.put("mode", mode);
        if (plan != null) {
            request.put("token", plan.getString("token"));
            request.put("confirmation", "DELETE PAIR");
        }
        try (InputStream input = bundle.open()) {
            return ssh.reset(input, request);
        }
    }

    public static JSONObject review(
            Gateway node,
            PairController.Bundle bundle
    ) throws Exception {
        node.configureRelay();
        try (
                PairSsh opened = PairSsh.connect(node, value -> {
                })
        ) {
            Ssh entry = opened.entry;
            Ssh exit = opened.exit;
            // getString throws when a probe lacks machine, so a host without an identity fails
            // before the comparison.
            String entryMachine = entry.probe().getString("machine");
            String exitMachine = exit.probe().getString("machine");
            if (entryMachine.equals(exitMachine)) {
                throw new IOException("Reset requires two distinct nodes");
            }
            return new JSONObject()
                    .put("entry", action(entry, node, "entry", "pair-plan", bundle, null))
                    .put("exit", action(exit, node, "exit", "pair-plan", bundle, null));
        }
    }

    public static JSONObject apply(
            Gateway node,
            JSONObject plan,
            String confirmation,
            PairController.Bundle bundle,
            PairController.Progress progress
    ) throws Exception {
        // The phrase is checked before any connection is opened, so a wrong value costs no network
        // work.
        if (!"DELETE PAIR".equals(confirmation)) {
            throw new IOException("Type DELETE PAIR to confirm removal");
        }
        node.configureRelay();
        try (
                PairSsh opened = PairSsh.connect(node, value -> {
                })
        ) {
            Ssh entry = opened.entry;
            Ssh exit = opened.exit;
            String entryMachine = entry.probe().getString("machine");
            String exitMachine = exit.probe().getString("machine");
            if (entryMachine.equals(exitMachine)) {
                throw new IOException("Reset requires two distinct nodes");
            }
            // Entry is removed before exit; if the exit call throws, the entry change made just
            // before is not undone here.
            progress.update("Closing and removing the entry VPN");
            JSONObject entryResult = action(
                    entry,
                    node,
                    "entry",
                    "pair-apply",
                    bundle,
                    plan.getJSONObject("entry")
            );
            progress.update("Removing the exit VPN and DNS data");
            JSONObject exitResult = action(
                    exit,
                    node,
                    "exit",
                    "pair-apply",
                    bundle,
                    plan.getJSONObject("exit")
            );
            return new JSONObject()
                    .put("entry", entryResult)
                    .put("exit", exitResult)
                    .put("reset", true);
        }
    }
}
