/*
 * Runs and resumes a server wipe that reinstalls Ubuntu over SSH, then verifies that the new
 * system came back. run saves the operation and state on the gateway before contacting the server,
 * so a resumed call continues polling instead of starting a second wipe. Before the reboot it asks
 * the server's reinstall helper for status. After it, it signs in as root, pinned to the
 * fingerprint the operation expects, and reads a result or error file. recordVerifiedOsReturn
 * checks that reply and writes the new identity.
 */
package org.strongswan.android.rookstride;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class OsReinstall {
    private OsReinstall() {}

    public interface Saved { void save() throws Exception; }

    /**
     * The five-minute window is 5 × 60 × 10⁹ ns. For example, a sign-in rejected 4 minutes after
     * the first failure, once a reboot is seen, allows waiting. The same failure before the
     * reboot, at 6 minutes, or with a negative elapsed time does not.
     */
    static boolean mayWaitForAdministratorAccess(boolean rebootObserved, Exception problem,
                                                 long elapsedNanos) {
        return rebootObserved && elapsedNanos >= 0L && elapsedNanos < 5L * 60L * 1_000_000_000L &&
            (problem instanceof JSchException || problem instanceof Ssh.SignInRejected ||
                problem instanceof Ssh.HandshakeFailure);
    }

    /**
     * All checks run before any field changes, so a mismatched OS, version or machine id leaves
     * the gateway as it was.
     */
    static void recordVerifiedOsReturn(Gateway gateway, JSONObject operation,
                                       JSONObject result) throws Exception {
        String returnedMachine = result.optString("machine", "");
        if (!result.optString("os").equals("ubuntu") ||
            !result.optString("version").equals(operation.getString("version")))
            throw new IOException("The returned OS does not match the requested Ubuntu version");
        if (!returnedMachine.matches("[0-9a-f]{64}"))
            throw new IOException("The returned server identity could not be verified");
        gateway.set("fingerprint", operation.getString("fingerprint"));
        gateway.set("sshKeyType", "ecdsa-sha2-nistp256");
        gateway.set("admin", "root");
        gateway.privateKey = "";
        gateway.set("machine", returnedMachine);
        gateway.set("osReinstallState", "complete");
    }

    public static JSONObject run(Gateway gateway, JSONObject operation, boolean resumed,
                                 PairController.Bundle bundle, PairController.Progress progress,
                                 Saved saved) throws Exception {
        // State is saved before the start request goes out. A crash during the wipe then resumes
        // as polling.
        if (!resumed) {
            gateway.set("osPreviousFingerprint", gateway.get("fingerprint"));
            gateway.data.put("osReinstall", operation);
            gateway.set("osReinstallState", "starting");
            saved.save();
            progress.stage(0, "Starting the reviewed OS reinstall");
            try (Ssh writer = new Ssh(gateway); InputStream stream = bundle.open()) {
                writer.reinstall(stream, new JSONObject()
                    .put("action", "start").put("job", operation.getString("job"))
                    .put("token", operation.getString("token"))
                    .put("confirmation", "WIPE SERVER AND REINSTALL UBUNTU")
                    .put("password", gateway.sshPassword).put("ssh_port", gateway.port()));
            }
        }
        JSONObject active = gateway.data.getJSONObject("osReinstall");
        // expected is the operation's fingerprint; post-reboot attempts pin it and
        // recordVerifiedOsReturn stores it.
        String job = active.getString("job"), expected = active.getString("fingerprint");
        // failingSince stays 0 until a sign-in failure opens the wait window; a successful read
        // resets it.
        long started = System.nanoTime(), failingSince = 0L;
        boolean rebooted = gateway.get("osReinstallState").equals("rebooting") ||
            gateway.get("osReinstallState").equals("complete");
        // Poll the server for up to two hours until the reinstall reports back.
        while (System.nanoTime() - started < 7_200_000_000_000L) {
            // Each poll uses a fresh copy of the persisted record, with the password, key and
            // relay carried over. Changes made for post-reboot sign-in therefore never reach the
            // saved gateway.
            Gateway attempt = new Gateway(new JSONObject(gateway.persisted().toString()));
            attempt.sshPassword = gateway.sshPassword; attempt.privateKey = gateway.privateKey;
            attempt.sshRelay = gateway.sshRelay;
            if (rebooted) { attempt.set("fingerprint", expected); attempt.set("admin", "root");
                attempt.privateKey = ""; }
            long pause = 4_000L;
            try (Ssh connection = new Ssh(attempt)) {
                if (rebooted) {
                    // Prints the result file, else the error file, else an empty object. An empty
                    // object matches no job and reports that installation is still running.
                    String text = connection.execute("if test -f /etc/rookstride-reinstall-result.json; then cat /etc/rookstride-reinstall-result.json; elif test -f /etc/rookstride-reinstall-error.json; then cat /etc/rookstride-reinstall-error.json; else printf '{}'; fi", null);
                    JSONObject status = new JSONObject(text);
                    failingSince = 0L;
                    if (job.equals(status.optString("job")) && status.optString("state").equals("failed"))
                        throw new IOException(status.optString("phase", "The Ubuntu installer stopped. Check its private log or the provider console."));
                    if (job.equals(status.optString("job")) &&
                        status.optString("state").equals("complete") &&
                        active.getString("version").equals(status.optString("version"))) {
                        recordVerifiedOsReturn(gateway, active, connection.probe());
                        saved.save(); progress.stage(5, "Ubuntu and administrator access verified");
                        return status;
                    }
                    progress.stage(4, "Ubuntu is being installed; waiting for the final reboot");
                } else {
                    JSONObject status = connection.reinstall(new JSONObject()
                        .put("action", "status").put("job", job));
                    if (status.optString("state").equals("failed")) throw new IOException(status.optString("phase"));
                    progress.stage(status.optInt("stage"), status.optString("phase"));
                    if (status.optString("state").equals("rebooting")) {
                        rebooted = true; gateway.set("osReinstallState", "rebooting"); saved.save();
                    }
                }
            } catch (Ssh.HostTrust trust) {
                // Before the reboot, meeting the expected new key means the fresh system is up, so
                // polling retries at once without sleeping. After the reboot, the old stored key
                // means keep waiting. Any other key stops verification.
                if (!rebooted && trust.fingerprint.equals(expected)) {
                    rebooted = true; gateway.set("osReinstallState", "rebooting"); saved.save();
                    continue;
                } else if (!rebooted || !trust.fingerprint.equals(gateway.get("fingerprint")))
                    throw new IOException("The server returned an unexpected SSH identity. OS verification stopped.", trust);
            } catch (Ssh.Unreachable unreachable) {
                progress.stage(3, "Server rebooting; waiting for SSH to return");
            } catch (JSchException | Ssh.SignInRejected | Ssh.HandshakeFailure problem) {
                long now = System.nanoTime();
                if (failingSince == 0L) failingSince = now;
                if (!mayWaitForAdministratorAccess(rebooted, problem, now - failingSince)) throw problem;
                progress.stage(4, "Ubuntu is starting administrator access");
                pause = 10_000L;
            }
            Thread.sleep(pause);
        }
        throw new IOException("The recorded OS reinstall has not returned yet. Check its progress; do not start another wipe. Your provider console can show its boot status.");
    }
}
