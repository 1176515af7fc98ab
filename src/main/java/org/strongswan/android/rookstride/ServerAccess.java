/*
 * Decides whether a server's administrator credentials are kept, and shares them among saved
 * entries for the same account. Candidates are the configured list plus each entry's exit. An
 * entry counts as the same account when ServerProtocols.sameServer matches and the admin values
 * are equal. Entries flagged clientOnly never receive or supply credentials. The remember and
 * saveAccessChosen keys in each gateway's data hold the keep setting and whether it was chosen
 * explicitly.
 */
package org.strongswan.android.rookstride;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class ServerAccess {
    private ServerAccess() {}

    /**
     * An explicit earlier choice wins over the submitted one. Without it, either side asking to
     * keep is enough, so submitting false never clears a saved true. With no saved entry, the
     * submitted value is used as is.
     */
    public static boolean shouldRemember(Gateway saved, boolean submittedRemember) {
        if (saved == null) return submittedRemember;
        if (saved.data.optBoolean("saveAccessChosen")) {
            return saved.remember();
        }
        return saved.remember() || submittedRemember;
    }

    public static boolean available(Gateway gateway) {
        return !gateway.sshPassword.isEmpty() || !gateway.privateKey.isEmpty();
    }

    private static boolean sameAccount(Gateway left, Gateway right) {
        return ServerProtocols.sameServer(left, right)
                && left.get("admin").equals(right.get("admin"));
    }

    /**
     * Returns true when gateway already has a password or key, or when both were copied from the
     * first matching configured entry or exit in list order.
     */
    public static boolean reuse(List<Gateway> configured, Gateway gateway) {
        if (gateway.data.optBoolean("clientOnly")) return false;
        if (available(gateway)) return true;
        ArrayList<Gateway> candidates = new ArrayList<>();
        for (Gateway candidate : configured) {
            candidates.add(candidate);
            if (candidate.exit != null) candidates.add(candidate.exit);
        }
        for (Gateway candidate : candidates) {
            if (candidate.data.optBoolean("clientOnly")
                    || !sameAccount(candidate, gateway) || !available(candidate)) {
                continue;
            }
            gateway.sshPassword = candidate.sshPassword;
            gateway.privateKey = candidate.privateKey;
            try {
                // Only a gateway without its own explicit choice inherits the candidate's keep
                // setting, and it also inherits explicit status when the candidate's choice was
                // explicit.
                if (!gateway.data.optBoolean("saveAccessChosen")) {
                    gateway.data.put("remember", candidate.remember());
                    if (candidate.data.optBoolean("saveAccessChosen")) {
                        gateway.data.put("saveAccessChosen", true);
                    }
                }
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            // A fingerprint the gateway already has is kept, so copying credentials never
            // overwrites its recorded identity.
            if (gateway.get("fingerprint").isEmpty()) {
                gateway.set("fingerprint", candidate.get("fingerprint"));
            }
            return true;
        }
        return false;
    }

    /**
     * Records an explicit choice and pushes the credentials and choice to every other same-account
     * entry, exits included. The skip is by reference, so an equal but distinct copy of gateway is
     * also updated.
     */
    public static void remember(List<Gateway> configured, Gateway gateway, boolean remember) throws Exception {
        if (gateway.data.optBoolean("clientOnly")) {
            throw new IllegalArgumentException("Imported connections have no administrator access");
        }
        gateway.data.put("remember", remember);
        gateway.data.put("saveAccessChosen", true);
        ArrayList<Gateway> candidates = new ArrayList<>();
        for (Gateway candidate : configured) {
            candidates.add(candidate);
            if (candidate.exit != null) candidates.add(candidate.exit);
        }
        for (Gateway candidate : candidates) {
            if (candidate != gateway && !candidate.data.optBoolean("clientOnly")
                    && sameAccount(gateway, candidate)) {
                candidate.sshPassword = gateway.sshPassword;
                candidate.privateKey = gateway.privateKey;
                candidate.data.put("remember", remember);
                candidate.data.put("saveAccessChosen", true);
            }
        }
    }
}
