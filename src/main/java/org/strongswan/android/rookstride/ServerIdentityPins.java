/*
 * Keeps SSH host key fingerprints per host and port in an encrypted pin store, and checks them
 * against the fingerprints held by saved server entries. get merges every source and fails on any
 * disagreement. remember, replaceReviewed and replaceVerifiedOsIdentity check against stored
 * fingerprints before writing, while forget and forgetIfUnreferenced drop pins. Every public
 * instance method holds one static lock, so separate instances also serialize, and nested calls
 * such as get inside remember work because Java monitors are reentrant. Pins are Gateway objects
 * carrying only a lowercased host, a port and a fingerprint.
 */
package org.strongswan.android.rookstride;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ServerIdentityPins {
    private static final Object LOCK = new Object();
    /**
     * Upper bound on stored pins. Adding a new endpoint at the limit fails, while updating an
     * existing pin is still allowed.
     */
    private static final int MAXIMUM = 512;
    private final Vault vault;
    private final Vault servers;
    public ServerIdentityPins(Context context) {
        // vault holds the pins. servers is opened without a file name, is read as the list of
        // saved entries with their exits, and is rewritten only by replaceReviewed.
        this.vault = new Vault(context, "ssh-identities.enc");
        this.servers = new Vault(context);
    }

    /**
     * Host comparison ignores case, so a lowercased pin still matches a mixed-case entry; the port
     * must be equal.
     */
    public static boolean sameEndpoint(Gateway left, Gateway right) {
        return left.port() == right.port()
                && left.get("host").equalsIgnoreCase(right.get("host"));
    }

    /**
     * Folds one entry into the running fingerprint. Entries that are absent, clientOnly, at
     * another endpoint or without a fingerprint leave known unchanged. Example: known "" with
     * saved X gives X, known X with saved X stays X, and known X with saved Y throws.
     */
    private static String merge(Gateway gateway, Gateway existing, String known) throws IOException {
        if (existing == null || existing.data.optBoolean("clientOnly")
                || !sameEndpoint(gateway, existing) || existing.get("fingerprint").isEmpty()) {
            return known;
        }
        String saved = existing.get("fingerprint");
        if (!known.isEmpty() && !known.equals(saved)) {
            throw new IOException("Saved SSH identities disagree; review the server identity before signing in.");
        }
        return saved;
    }

    public String get(Gateway gateway) throws Exception {
        synchronized (LOCK) {
            String known = "";
            // Pins are read first, then every saved entry and its exit. An empty result means no
            // source knows this endpoint.
            for (Gateway existing : vault.read()) known = merge(gateway, existing, known);
            for (Gateway existing : servers.read()) {
                known = merge(gateway, existing, known);
                known = merge(gateway, existing.exit, known);
            }
            return known;
        }
    }

    public void remember(Gateway gateway, String fingerprint) throws Exception {
        synchronized (LOCK) {
            if (!fingerprint.matches("SHA256:[A-Za-z0-9+/]{43}")) {
                throw new IOException("Invalid SSH identity");
            }
            // Checks both pins and saved entries, so a new pin cannot contradict an identity
            // already held by a saved connection.
            String known = get(gateway);
            if (!known.isEmpty() && !known.equals(fingerprint)) {
                throw new IOException("Server SSH identity changed; review the replacement before signing in.");
            }
            ArrayList<Gateway> pins = vault.read();
            for (Gateway pin : pins) {
                if (sameEndpoint(pin, gateway)) {
                    // The same fingerprint is already pinned, so this returns without writing.
                    if (pin.get("fingerprint").equals(fingerprint)) return;
                    throw new IOException("Server SSH identity changed; review the replacement before signing in.");
                }
            }
            if (pins.size() >= MAXIMUM) {
                throw new IOException("Saved SSH identity limit reached; remove unused server identities first.");
            }
            Gateway pin = new Gateway();
            // The host is lowercased with the root locale so stored pins do not depend on the
            // device language.
            pin.set("host", gateway.get("host").toLowerCase(Locale.ROOT));
            pin.data.put("port", gateway.port());
            pin.set("fingerprint", fingerprint);
            pins.add(pin);
            vault.write(pins);
        }
    }

    public void forget(Gateway gateway) throws Exception {
        synchronized (LOCK) {
            ArrayList<Gateway> pins = vault.read();
            pins.removeIf(pin -> sameEndpoint(pin, gateway));
            vault.write(pins);
        }
    }

    /**
     * Keeps the pin while any non-clientOnly entry or exit still uses the endpoint. forget then
     * runs under the lock already held.
     */
    public void forgetIfUnreferenced(Gateway gateway, List<Gateway> configured) throws Exception {
        synchronized (LOCK) {
            for (Gateway value : configured) {
                if (references(value, gateway) || references(value.exit, gateway)) return;
            }
            forget(gateway);
        }
    }

    private static boolean references(Gateway left, Gateway right) {
        return left != null && !left.data.optBoolean("clientOnly") && sameEndpoint(left, right);
    }

    public void replaceReviewed(Gateway target, String expected, String replacement,
            List<Gateway> configured) throws Exception {
        synchronized (LOCK) {
            if (!expected.matches("SHA256:[A-Za-z0-9+/]{43}")
                    || !replacement.matches("SHA256:[A-Za-z0-9+/]{43}")
                    || expected.equals(replacement)) {
                throw new IOException("Review a different, valid server identity.");
            }
            // The merged identity must still be exactly the reviewed one. An empty result also
            // fails, because a valid expected value is never empty.
            if (!get(target).equals(expected)) {
                throw new IOException("The saved server identity changed during this review. Check it again before signing in.");
            }
            ArrayList<Gateway> pins = vault.read();
            boolean found = false;
            // Every pin at the endpoint must hold expected. Any other value stops the replacement
            // before anything is written.
            for (Gateway pin : pins) {
                if (!sameEndpoint(pin, target)) continue;
                if (!pin.get("fingerprint").equals(expected)) {
                    throw new IOException("Saved SSH identities disagree. Sign-in was stopped.");
                }
                pin.set("fingerprint", replacement);
                found = true;
            }
            if (!found) {
                if (pins.size() >= MAXIMUM) {
                    throw new IOException("Saved SSH identity limit reached");
                }
                Gateway pin = new Gateway();
                pin.set("host", target.get("host").toLowerCase(Locale.ROOT));
                pin.data.put("port", target.port());
                pin.set("fingerprint", replacement);
                pins.add(pin);
            }
            // Keyed by reference, so each distinct object at the endpoint is recorded and later
            // restored separately, even when two copies are equal.
            IdentityHashMap<Gateway, String> original =
                    new IdentityHashMap<>();
            for (Gateway value : configured) {
                reviewReplacement(value, target, expected, replacement, original);
                reviewReplacement(value.exit, target, expected, replacement, original);
            }
            // Cover the target itself as well.
            reviewReplacement(target, target, expected, replacement, original);
            // All checks finish before any entry changes, so a disagreement found above leaves
            // every object untouched.
            for (Gateway value : original.keySet()) value.set("fingerprint", replacement);
            try {
                // Saved entries are written before pins. If either write fails, in-memory
                // fingerprints are restored and the entry list is rewritten, and a second failure
                // is attached to the first as suppressed.
                servers.write(new ArrayList<>(configured));
                vault.write(pins);
            } catch (Exception error) {
                for (Map.Entry<Gateway, String> entry : original.entrySet()) entry.getKey().set("fingerprint", entry.getValue());
                try { servers.write(new ArrayList<>(configured)); } catch (Exception restoring) {
                    error.addSuppressed(restoring);
                }
                throw new IOException("Could not save the reviewed identity. Sign-in was stopped.", error);
            }
        }
    }

    private static void reviewReplacement(Gateway value, Gateway target, String expected,
            String replacement, IdentityHashMap<Gateway, String> original)
            throws IOException {
        // Skips entries at other endpoints, clientOnly entries and objects already recorded. An
        // entry with no fingerprint is recorded with an empty original and receives the
        // replacement.
        if (!references(value, target) || original.containsKey(value)) return;
        String saved = value.get("fingerprint");
        if (!saved.isEmpty() && !saved.equals(expected)) {
            throw new IOException("Another saved connection has a different server identity. Sign-in was stopped.");
        }
        original.put(value, saved);
    }

    // Moves the endpoint's pin from the previous to the current fingerprint
    // recorded by a completed OS reinstall job.
    public void replaceVerifiedOsIdentity(Gateway reinstalled) throws Exception {
        synchronized (LOCK) {
            JSONObject job = reinstalled.data.optJSONObject("osReinstall");
            String previous = reinstalled.get("osPreviousFingerprint");
            String current = reinstalled.get("fingerprint");
            // Requires a completed job whose recorded fingerprint equals the entry's current one,
            // plus two different, well-formed fingerprints.
            if (!reinstalled.get("osReinstallState").equals("complete") || job == null
                    || !current.equals(job.optString("fingerprint"))
                    || previous.equals(current)
                    || !previous.matches("SHA256:[A-Za-z0-9+/]{43}")
                    || !current.matches("SHA256:[A-Za-z0-9+/]{43}")) {
                throw new IOException("The completed OS job has no verified SSH identity replacement");
            }
            ArrayList<Gateway> pins = vault.read();
            boolean found = false;
            for (Gateway pin : pins) {
                if (!sameEndpoint(pin, reinstalled)) continue;
                String saved = pin.get("fingerprint");
                // A pin already on current is accepted, so running this again after a success only
                // rewrites the same value.
                if (!saved.equals(previous) && !saved.equals(current)) {
                    throw new IOException("The saved SSH identity changed outside this OS job. Verify it before continuing.");
                }
                pin.set("fingerprint", current);
                found = true;
            }
            if (!found) {
                if (pins.size() >= MAXIMUM) {
                    throw new IOException("Saved SSH identity limit reached");
                }
                Gateway pin = new Gateway();
                pin.set("host", reinstalled.get("host").toLowerCase(Locale.ROOT));
                pin.data.put("port", reinstalled.port());
                pin.set("fingerprint", current);
                pins.add(pin);
            }
            vault.write(pins);
        }
    }
}
