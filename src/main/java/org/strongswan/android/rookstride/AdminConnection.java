/*
 * Opens an SSH session to an administered server, either directly or through the other node of a
 * Double VPN pair, and close releases whatever was opened.
 */
package org.strongswan.android.rookstride;

public final class AdminConnection implements AutoCloseable {
    public final Ssh ssh;
    private final PairSsh pairSsh;

    private AdminConnection(Ssh ssh, PairSsh pairSsh) {
        this.ssh = ssh;
        this.pairSsh = pairSsh;
    }

    /**
     * Relaying is forced when sshRoute names the configured node: "entry-via-exit" for the entry,
     * or "exit-via-entry" for the exit.
     */
    static boolean explicitRelay(Gateway configured, Gateway pair) {
        return (pair != null && pair.isPair()) && ((pair.get("sshRoute").equals("entry-via-exit")
                && PairNodes.same(configured, pair))
                || (pair.get("sshRoute").equals("exit-via-entry") && PairNodes.same(configured, pair.exit)));
    }

    /**
     * Picks the entry or exit session of the pair connection, and rethrows a trust prompt as its
     * issue.
     */
    private static AdminConnection paired(Gateway configured, Gateway pair, PairController.Progress progress) throws Exception {
        try {
            PairSsh paired = PairSsh.connect(pair, progress);
            Ssh relay = PairNodes.same(configured, pair) ? paired.entry : paired.exit;
            return new AdminConnection(relay, paired);
        } catch (PairController.TrustNeeded trust) {
            throw trust.issue;
        }
    }

    public static AdminConnection open(Gateway configured, Gateway pair, PairController.Progress progress) throws Exception {
        if (explicitRelay(configured, pair)) return paired(configured, pair, progress);
        try {
            return new AdminConnection(new Ssh(configured), null);
        } catch (Ssh.Unreachable failure) {
            // Falls back to the pair route only for a pair node whose route is empty or "auto".
            if (pair != null && pair.isPair() && (PairNodes.same(configured, pair)
                    || PairNodes.same(configured, pair.exit))
                    && (pair.get("sshRoute").isEmpty() || pair.get("sshRoute").equals("auto")))
                return paired(configured, pair, progress);
            throw failure;
        }
    }

    @Override
    public void close() {
        // Closes the pair connection when one was used, otherwise the direct session.
        if (pairSsh != null) pairSsh.close();
        else ssh.close();
    }
}
