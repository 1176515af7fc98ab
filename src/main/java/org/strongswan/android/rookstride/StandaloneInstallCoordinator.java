/*
 * Drives one standalone install job on a server, from start or resume until completion, by polling
 * its state. Local holds the job recorded on the device and receives progress, Rpc sends requests
 * to the server, and Await paces the polls. When resuming, a recorded job replaces the one passed
 * in. Otherwise a start request creates a job, which is saved before polling. Polling returns on
 * complete and throws on failure, on an unknown state or after 90 minutes, though one failed job
 * may first be replaced by a single retry.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import org.json.JSONObject;

final class StandaloneInstallCoordinator {
    private StandaloneInstallCoordinator() {}
    static JSONObject run(String job, JSONObject config,
            boolean canRetry, boolean canResume, Local local, Rpc rpc, Await await)
            throws Exception {
        // Resuming needs both permission and a local record. A recorded job id takes precedence
        // over the argument, and when the two differ the recorded one is saved back as not issued.
        boolean resume = canResume && local.has();
        if (resume) {
            String recorded = local.recordedJob();
            if (!recorded.isEmpty()) {
                if (!recorded.equals(job)) local.saveJob(new JSONObject().put("job", recorded), false);
                job = recorded;
            }
        }
        // A new job is started when there is no job id, or when resuming found a local record
        // without a job id.
        if (job.isEmpty() || resume && local.recordedJob().isEmpty()) {
            local.progress(new JSONObject().put("stage", 1)
                    .put("phase", "Inspecting the server and sending the installer"));
            JSONObject start = new JSONObject(config.toString());
            if (start.length() > 0) start.put("action", "start");
            // With resume allowed, Local builds the start request. The local job is cleared before
            // sending, then the reply is remembered and saved as issued. resume then becomes true,
            // which allows a later retry.
            if (canResume) start = local.startRequest(start);
            else start.put("action", "start");
            if (canResume) local.saveJob(null, false);
            JSONObject server = rpc.request(start, true);
            if (canResume) {
                local.rememberJob(server);
                resume = true;
            }
            local.saveJob(server, true);
            job = server.getString("job");
        }
        boolean retried = false;
        // The deadline is 90 minutes in nanoseconds, measured with System.nanoTime, which
        // wall-clock changes do not affect.
        long deadline = System.nanoTime() + 90L * 60L * 1_000_000_000L;
        for (;;) {
            JSONObject current = rpc.request(new JSONObject()
                    .put("action", "job").put("job", job), false);
            String state = current.optString("state");
            local.progress(current);
            if (state.equals("complete")) return current;
            if (state.equals("failed")) {
                // At most one retry per run. It needs retries allowed, resume in effect and a
                // retryable object in the failed result. Otherwise the phase text becomes the
                // error message.
                if (!canRetry || !resume || retried || current.optJSONObject("retryable") == null) {
                    throw new IOException(current.optString("phase"));
                }
                JSONObject retry = local.retryRequest(current);
                local.saveJob(null, false);
                JSONObject replacement = rpc.request(retry, true);
                local.rememberJob(replacement);
                local.saveJob(replacement, true);
                job = replacement.getString("job");
                retried = true;
                // The replacement job is polled at once, without waiting.
                continue;
            } else if (state.equals("starting") || state.equals("running")) {
                // Starting and running states wait for the next poll until the deadline passes.
                if (System.nanoTime() > deadline) {
                    throw new IOException(
                            "Server setup is taking longer. Reopen its recorded installation to check progress.");
                }
            } else {
                throw new IOException(
                        "The recorded installer state is unknown. Inspect it before continuing.");
            }
            // Await.next runs only between polls, never after a complete result.
            await.next();
        }
    }

    /**
     * upload is true for start and retry requests and false for state polls.
     */
    interface Rpc { JSONObject request(JSONObject body, boolean upload) throws Exception; }

    interface Await { void next() throws Exception; }

    interface Local {
        boolean has() throws Exception;

        String recordedJob() throws Exception;

        JSONObject startRequest(JSONObject request) throws Exception;

        JSONObject retryRequest(JSONObject result) throws Exception;

        void rememberJob(JSONObject result) throws Exception;

        /**
         * Called with null and false to clear the local job before a request, and with the server
         * reply and true after it.
         */
        void saveJob(JSONObject replacement, boolean issued) throws Exception;

        void progress(JSONObject result) throws Exception;
    }
}
