/*
 * Tracks one server operation of a given kind through a fixed list of checkpoint labels. From that
 * position it derives a percentage, an illustration key, remaining-time text and elapsed time for
 * display. The kind string selects the label list in steps() and the matching per-stage tables in
 * illustration(), estimate() and finishAt(). Callers advance with stage(), end with finish() or
 * finishAt(), and persist through json() and from(); from() pulls stored counts and finish times
 * back into range.
 */
package org.strongswan.android.rookstride;

import org.json.JSONObject;

public final class InstallationProgress {
    /**
     * Each array index is one checkpoint, and completed counts how many are done. The length of
     * each array fixes the size that the matching stage table in illustration() and estimate()
     * must have.
     */
    public static final String[] PAIR = {
            "Prepare the selected servers",
            "Install the exit VPN",
            "Check exit ad blocking",
            "Prepare the entry VPN",
            "Join the exit bridge",
            "Join the entry bridge",
            "Check the complete route",
            "Open client forwarding",
            "Check connection monitoring",
            "Read both VPN health reports",
    };
    public static final String[] SINGLE = {
            "Verify server identity",
            "Send the reviewed installer",
            "Install VPN and private DNS",
            "Prepare sign-in and usage tools",
            "Read gateway health",
    };
    public static final String[] ENROLL = {
            "Verify server identity",
            "Send the management helper",
            "Enroll management and usage history",
            "Read gateway health",
    };
    public static final String[] PROTOCOL = {
            "Connect to your server",
            "Inspect server and ports",
            "Prepare the protocol",
            "Install ad blocking",
            "Configure the protocol",
            "Start the VPN",
            "Check VPN and DNS",
    };
    public static final String[] FILTER = {
            "Connect to your server",
            "Review the existing VPN",
            "Install private ad blocking",
            "Update the VPN DNS route",
            "Check VPN and DNS",
    };
    public static final String[] OS = {
            "Start the reviewed reinstall",
            "Verify the Ubuntu image",
            "Prepare the boot installer",
            "Restart into the installer",
            "Wait for Ubuntu to return",
            "Verify OS and administrator access",
    };
    public static final String[] PAIRED_OS = {
            "First server · Start the reviewed reinstall",
            "First server · Verify the Ubuntu image",
            "First server · Prepare the boot installer",
            "First server · Restart into the installer",
            "First server · Wait for Ubuntu to return",
            "First server · Verify OS and administrator access",
            "Second server · Start the reviewed reinstall",
            "Second server · Verify the Ubuntu image",
            "Second server · Prepare the boot installer",
            "Second server · Restart into the installer",
            "Second server · Wait for Ubuntu to return",
            "Second server · Verify OS and administrator access",
    };
    public static final String[] EXIT = {
            "Check the current and replacement servers",
            "Prepare the replacement exit",
            "Verify isolated routing and DNS",
            "Switch the guarded route",
    };
    public static final String[] ENTRY = {
            "Prepare the replacement entry",
            "Connect an independent exit bridge",
            "Restore entry identity and VPN users",
            "Verify candidate routing, DNS and filtering",
    };
    /**
     * Holds the twelve PAIRED_OS labels followed by four identity and forwarding checkpoints,
     * sixteen in all.
     */
    public static final String[] PAIRED_RESTORE = {
            "First server · Start the reviewed reinstall",
            "First server · Verify the Ubuntu image",
            "First server · Prepare the boot installer",
            "First server · Restart into the installer",
            "First server · Wait for Ubuntu to return",
            "First server · Verify OS and administrator access",
            "Second server · Start the reviewed reinstall",
            "Second server · Verify the Ubuntu image",
            "Second server · Prepare the boot installer",
            "Second server · Restart into the installer",
            "Second server · Wait for Ubuntu to return",
            "Second server · Verify OS and administrator access",
            "Restore exit VPN identity",
            "Restore entry VPN identity and users",
            "Verify routing and DNS",
            "Activate guarded forwarding",
    };
    public static final String[] HELPERS = {
            "Update the exit management helper",
            "Update the entry management helper",
            "Verify routing and keep rollback available",
    };
    public static final String[] ENGINES = {
            "Review installed runtime and identities",
            "Prepare or restore reviewed engine files",
            "Verify service, DNS and the complete route",
    };
    /**
     * Compared by exact string in every per-kind branch, so any unlisted value, including
     * "single", gets the single-server labels, stages, estimate and completion message.
     */
    public final String kind;
    public final String gatewayId;
    /**
     * Milliseconds on the System.currentTimeMillis clock, because finish() and elapsedSeconds()
     * subtract it from values on that clock.
     */
    public final long started;
    /**
     * Zero means no known finish time; only finishAt() and from() set it to anything else.
     */
    public volatile long finished;
    /**
     * Ranges from 0 to steps().length. stage() stops at length minus one, so only finishAt() or a
     * restored complete record reaches the full count.
     */
    public volatile int completed;
    public volatile String phase;
    /**
     * Usually "running" or "complete". from() can restore other values such as "needs-attention",
     * which illustration() and estimate() show as paused.
     */
    public volatile String state;

    /**
     * A new record starts running at checkpoint 0 with phase "Starting" and no finish time.
     */
    public InstallationProgress(String kind, String gatewayId, long started) {
        this.kind = kind;
        this.gatewayId = gatewayId;
        this.started = started;
        finished = 0L;
        completed = 0;
        phase = "Starting";
        state = "running";
    }

    /**
     * Tests kinds one by one and falls back to SINGLE when none match; a null kind throws
     * NullPointerException.
     */
    public String[] steps() {
        if (kind.equals("engine-update")) return ENGINES;
        if (kind.equals("paired-restore")) return PAIRED_RESTORE;
        if (kind.equals("helper-update")) return HELPERS;
        if (kind.equals("lifecycle-exit")) return EXIT;
        if (kind.equals("lifecycle-entry")) return ENTRY;
        if (kind.equals("paired-os")) return PAIRED_OS;
        if (kind.equals("os")) return OS;
        if (kind.equals("pair")) return PAIR;
        if (kind.equals("enroll")) return ENROLL;
        if (kind.equals("protocol")) return PROTOCOL;
        return kind.equals("filter") ? FILTER : SINGLE;
    }

    /**
     * Completion wins over everything else, and any state other than running or complete shows
     * "wait". Otherwise the key comes from a per-kind table indexed in the same order as steps().
     */
    public String illustration() {
        if (state.equals("complete")) return "celebrate";
        if (!state.equals("running")) return "wait";
        String[] stages;
        if (kind.equals("engine-update")) {
            stages = new String[]{"inspect", "prepare", "verify"};
        } else if (kind.equals("paired-restore")) {
            stages = new String[]{"inspect", "send", "prepare", "start", "wait", "verify",
                    "inspect", "send", "prepare", "start", "wait", "verify",
                    "exit", "configure", "verify", "forward"};
        } else if (kind.equals("helper-update")) {
            stages = new String[]{"exit", "prepare", "verify"};
        } else if (kind.equals("lifecycle-exit")) {
            stages = new String[]{"inspect", "exit", "verify", "forward"};
        } else if (kind.equals("lifecycle-entry")) {
            stages = new String[]{"prepare", "bridge-entry", "configure", "verify"};
        } else if (kind.equals("paired-os")) {
            stages = new String[]{"inspect", "send", "prepare", "start", "wait", "verify",
                    "inspect", "send", "prepare", "start", "wait", "verify"};
        } else if (kind.equals("os")) {
            stages = new String[]{"inspect", "send", "prepare", "start", "wait", "verify"};
        } else if (kind.equals("pair")) {
            stages = new String[]{"inspect", "exit", "adblock", "prepare", "bridge-exit",
                    "bridge-entry", "verify", "forward", "monitor", "health"};
        } else if (kind.equals("enroll")) {
            stages = new String[]{"inspect", "send", "monitor", "health"};
        } else if (kind.equals("protocol")) {
            stages = new String[]{"connect", "inspect", "prepare", "adblock", "configure",
                    "start", "verify"};
        } else if (kind.equals("filter")) {
            stages = new String[]{"connect", "inspect", "adblock", "configure", "verify"};
        } else stages = new String[]{"inspect", "send", "configure", "monitor", "health"};
        // Clamping keeps the index inside the table. For example, an os record with completed 6
        // would read stages[5], "verify", instead of overrunning.
        return stages[Math.max(0, Math.min(completed, stages.length - 1))];
    }
    /**
     * Needs no instance. Status is read only when kind is not enroll, so a null status then throws
     * NullPointerException.
     */
    public static int singleStage(String kind, String status) {
        // Classify by status text: enrollment always maps to stage 2; otherwise
        // stage 3 only when management or trusted IKEv2 is named.
        if (kind.equals("enroll")) return 2;
        return status.contains("management") || status.contains("trusted IKEv2") ? 3 : 2;
    }

    /**
     * Integer division rounds down. Pair with 3 of 10 done gives 300 / 10 = 30, and a finished
     * record gives 100.
     */
    public int percent() { return Math.min(100, completed * 100 / steps().length); }

    /**
     * Clamps the index to the last checkpoint, so os stage(9) stores 5. It also sets state back to
     * running, which resumes a paused or even completed record.
     */
    public void stage(int index, String next) {
        completed = Math.max(0, Math.min(index, steps().length - 1));
        phase = next;
        state = "running";
    }

    /**
     * Passing 0 makes finishAt() reject the given time and use the current clock instead.
     */
    public void finish() {
        finishAt(0L, System.currentTimeMillis());
    }

    /**
     * Does nothing once complete, so the first recorded finish time and message stay.
     */
    public void finishAt(long completedAt, long now) {
        if (state.equals("complete")) return;
        // Uses completedAt only when it lies in [started, now] and is positive. Otherwise it uses
        // max(started, now); with started 1000 and completedAt 500, now is used unless it is below
        // 1000.
        finished = completedAt < started || completedAt <= 0L
                || completedAt > now
                ? Math.max(started, now) : completedAt;
        // Sets the full count so percent() gives 100 and remaining() gives 0.
        completed = steps().length;
        state = "complete";
        // Pair, enroll, protocol, filter, single and unknown kinds all get the last, generic
        // message.
        phase = kind.equals("engine-update")
                ? "Runtime operation completed. Review its recorded status and verify an existing client before accepting."
                : kind.equals("paired-restore")
                        ? "VPN identities restored. Verify saved clients on their actual networks."
                        : kind.equals("helper-update")
                                ? "Management helpers checked. Verify existing clients before accepting the update."
                                : kind.equals("lifecycle-exit")
                                ? "Server checks passed. Verify actual client traffic before accepting the replacement."
                                : kind.equals("lifecycle-entry")
                                        ? "Candidate checks completed. Transfer the existing client endpoint and verify a saved client before finishing."
                        : kind.equals("paired-os")
                        ? "Both servers are clean. New VPN setup and profiles are required."
                        : kind.equals("os")
                        ? "Ubuntu reinstalled. You can now set up a VPN."
                        : "Server checks passed. Test the VPN on your actual phone.";
    }

    public String remaining() {
        // Counts checkpoints not yet done: os at completed 2 reports "4 checkpoints remaining".
        int left = steps().length - completed;
        return left + " checkpoints remaining";
    }

    /**
     * The text is chosen in order: state first, then fixed wording for the multi-server, runtime,
     * helper, lifecycle and os kinds, and finally a range summed from per-stage tables.
     */
    public String estimate() {
        if (state.equals("complete")) return "Setup finished";
        if (!state.equals("running")) return "Time estimate paused until you resume";
        if (kind.equals("paired-os") || kind.equals("paired-restore"))
            return "Allow about 20–60 minutes; two downloads and reboots vary";
        if (kind.equals("engine-update"))
            return "Allow about 2–30 minutes; verified downloads and runtime builds vary";
        if (kind.equals("helper-update"))
            return "Allow a few minutes for helper and route checks";
        if (kind.equals("lifecycle-exit") || kind.equals("lifecycle-entry"))
            return "Allow about 5–25 minutes; existing client traffic needs your final check";
        if (kind.equals("os")) return "Allow about 10–30 minutes; download and reboot times vary";
        // Per-stage minute bounds, one entry per label in steps() for the same kind. The last
        // branch serves single and unknown kinds, whose five entries match SINGLE.
        int[] min = kind.equals("pair") ? new int[]{0, 2, 0, 2, 0, 0, 0, 0, 0, 0}
                : kind.equals("enroll") ? new int[]{0, 0, 1, 0}
                : kind.equals("filter") ? new int[]{0, 0, 1, 0, 0}
                : kind.equals("protocol") ? new int[]{0, 0, 1, 1, 0, 0, 0}
                : new int[]{0, 0, 2, 1, 0};
        int[] max = kind.equals("pair") ? new int[]{3, 20, 2, 20, 2, 2, 3, 1, 2, 2}
                : kind.equals("enroll") ? new int[]{1, 2, 5, 2}
                : kind.equals("filter") ? new int[]{1, 1, 8, 3, 2}
                : kind.equals("protocol") ? new int[]{1, 1, 15, 8, 3, 1, 2}
                : new int[]{1, 2, 20, 5, 2};
        int low = 0;
        int high = 0;
        // Adds only stages not yet done. Protocol at completed 2 sums min 1+1+0+0+0 = 2 and max
        // 15+8+3+1+2 = 29.
        for (int i = completed; i < steps().length; ++i) {
            low += min[i];
            high += max[i];
        }
        // A low sum of zero is shown as 1. Enroll at completed 3 sums 0 and 2, giving "about 1–2
        // min".
        return "Planning range: about " + Math.max(1, low) + "–" + high
                + " min for remaining stages";
    }

    /**
     * False only for a completed record whose finish time is 0, which from() produces when the
     * stored finish precedes started.
     */
    public boolean elapsedKnown() {
        return !state.equals("complete") || finished > 0L;
    }

    /**
     * Running records measure up to now. Completed ones stop at finished, or at now when finished
     * is 0.
     */
    public long elapsedSeconds(long now) {
        long end = state.equals("complete") && finished > 0L ? finished : now;
        // Integer division drops milliseconds, and a negative span, such as a clock set before
        // started, becomes 0.
        return Math.max(0L, (end - started) / 1000L);
    }

    public String elapsed(long now) {
        // Completed progress without a recorded finish time has no known duration.
        if (!elapsedKnown()) return "Setup finished";
        long seconds = elapsedSeconds(now);
        // For example, 125 seconds prints "Elapsed 2m 5s".
        return "Elapsed " + seconds / 60 + "m " + seconds % 60 + "s";
    }

    /**
     * Writes pair_schema 2 so that from() reads stored pair counts on the current ten-step
     * numbering.
     */
    public JSONObject json() {
        try {
            return new JSONObject()
                    .put("pair_schema", 2)
                    .put("kind", kind)
                    .put("gateway", gatewayId)
                    .put("started", started)
                    .put("finished", finished)
                    .put("completed", completed)
                    .put("phase", phase)
                    .put("state", state);
        } catch (Exception error) {
            // JSONObject.put declares the checked JSONException, so it is rethrown unchecked here.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Missing fields default to kind "single", an empty gateway, started 0 and completed 0.
     */
    public static InstallationProgress from(JSONObject object) {
        InstallationProgress progress = new InstallationProgress(
                object.optString("kind", "single"), object.optString("gateway"),
                object.optLong("started"));
        int completed = object.optInt("completed");
        // Records without pair_schema 2 hold a pair count on another numbering. It is clamped to
        // 0–8 and mapped through the table, so 2 becomes 3 and 8 becomes 10, the full count.
        if (progress.kind.equals("pair") && object.optInt("pair_schema", 1) < 2) {
            int resumableStage = Math.max(0, Math.min(8, completed));
            completed = new int[]{0, 1, 3, 4, 5, 6, 7, 8, 10}[resumableStage];
        }
        // Unlike stage(), this allows the full count, so a stored finished position survives.
        progress.completed = Math.max(0, Math.min(completed, progress.steps().length));
        progress.phase = object.optString("phase");
        // A missing state becomes "needs-attention", leaving the record paused rather than
        // running.
        progress.state = object.optString("state", "needs-attention");
        if (progress.state.equals("complete")) progress.completed = progress.steps().length;
        long persistedFinish = object.optLong("finished");
        // Keeps a stored finish time only for complete records at or after started; otherwise it
        // is 0 and elapsed() reports "Setup finished".
        progress.finished = progress.state.equals("complete") && persistedFinish >= progress.started
                ? Math.max(0L, persistedFinish) : 0L;
        return progress;
    }
}
