/*
 * Turns a failure into a category code, a title, a detail message, a next-action label and a small
 * JSON report for the user. Each method searches the failure's cause chain for three SSH exception
 * types. `title` and `nextAction` switch on the string from `code`, so a new category has to be
 * added to all three methods. `detail` reads host names and flags directly from the exception it
 * finds.
 */
package org.strongswan.android.rookstride;

import org.json.JSONObject;

/** Converts connection failures into user-directed actions. */
public final class ConnectionDiagnosis {
    private ConnectionDiagnosis() {}

    /**
     * Returns the throwable nearest the top of the chain that matches the type, and checks at most
     * 12 throwables. The depth limit also ends the loop on a chain that cycles. It returns null
     * for a null failure or when nothing matches.
     */
    private static <T extends Throwable> T find(Throwable failure, Class<T> type) {
        Throwable cause = failure;
        for (int depth = 0; cause != null && depth < 12; depth++, cause = cause.getCause()) {
            if (type.isInstance(cause)) return type.cast(cause);
        }
        return null;
    }

    public static boolean supported(Throwable failure) {
        return find(failure, Ssh.Unreachable.class) != null
                || find(failure, Ssh.SignInRejected.class) != null
                || find(failure, Ssh.HostTrust.class) != null;
    }

    /**
     * Precedence is host trust, then sign-in rejection, then unreachability. For example, a
     * wrapper around an Unreachable with `relayAuthenticated` true yields
     * "ssh_relay_destination_unreachable", and anything unmatched yields "action_failed".
     */
    public static String code(Throwable failure) {
        Ssh.HostTrust trust = find(failure, Ssh.HostTrust.class);
        if (trust != null) return trust.changed? "ssh_identity_changed" : "ssh_identity_needed";
        if (find(failure, Ssh.SignInRejected.class) != null) return "ssh_sign_in_rejected";
        Ssh.Unreachable unreachable = find(failure, Ssh.Unreachable.class);
        if (unreachable != null) {
            return unreachable.relayAuthenticated
                    ? "ssh_relay_destination_unreachable" : "ssh_server_unreachable";
        }
        return "action_failed";
    }

    public static String title(Throwable failure) {
        switch (code(failure)) {
            case "ssh_identity_changed": return "Server identity changed";
            case "ssh_identity_needed": return "Verify this server";
            case "ssh_server_unreachable": return "Cannot reach the server";
            case "ssh_relay_destination_unreachable": return "The relay cannot reach this server";
            case "ssh_sign_in_rejected": return "Server sign-in was rejected";
            default: return "Action needs attention";
        }
    }

    /**
     * Checks Unreachable first, then SignInRejected, then HostTrust, and falls back to a generic
     * message when none is found in the chain.
     */
    public static String detail(Throwable failure) {
        Ssh.Unreachable unreachable = find(failure, Ssh.Unreachable.class);
        if (unreachable != null) {
            return unreachable.relayAuthenticated
                    ? "Connected to " + name(unreachable.relayHost)
                            + ". SSH to " + name(unreachable.targetHost)
                            + " through that server did not complete. The connection between the servers, or SSH forwarding, needs checking."
                    : "SSH to " + name(unreachable.targetHost)
                            + " did not complete from this phone’s current connection. Check the address and port, or try another network.";
        }
        Ssh.SignInRejected rejected = find(failure, Ssh.SignInRejected.class);
        if (rejected != null) {
            return name(rejected.targetHost)
                    + " answered but rejected administrator sign-in. Check its saved administrator name and password.";
        }
        Ssh.HostTrust trust = find(failure, Ssh.HostTrust.class);
        if (trust != null) {
            return trust.changed
                    ? "The server now presents a different SSH identity. If you rebuilt or replaced it, review the new identity before reconnecting."
                    : "Remember this server’s identity before administrator sign-in.";
        }
        return "The action could not finish. Review its progress or retry after checking server access.";
    }

    public static String nextAction(Throwable failure) {
        switch (code(failure)) {
            case "ssh_identity_changed": return "Review replacement server";
            case "ssh_identity_needed": return "Verify server identity";
            case "ssh_server_unreachable": return "Check server access";
            case "ssh_relay_destination_unreachable": return "Check the connection between servers";
            case "ssh_sign_in_rejected": return "Review server access";
            default: return "Review progress";
        }
    }

    /**
     * An empty host string is shown as "the server", so messages still read naturally.
     */
    private static String name(String host) { return host.isEmpty() ? "the server" : host; }

    /**
     * The report holds only the schema number, the category, the title, the next action and the
     * relay flag. It carries no host names or exception text. The flag is false when there is no
     * Unreachable in the chain.
     */
    public static JSONObject supportReport(Throwable failure) throws Exception {
        return new JSONObject()
                .put("schema", 1).put("category", code(failure)).put("title", title(failure))
                .put("nextAction", nextAction(failure))
                .put("relayAuthenticated",
                        find(failure, Ssh.Unreachable.class) != null
                                && find(failure, Ssh.Unreachable.class).relayAuthenticated);
    }
}
