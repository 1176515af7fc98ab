/*
 * Runs one server-changing gateway operation at a time inside an Android foreground service,
 * around a static Session shared by callers, the service, its single worker thread and UI
 * listeners. launch records the session and starts the service. onStartCommand claims the session,
 * posts the ongoing notice, takes a wake lock and hands the session to the engine on the worker;
 * by default the engine dispatches in remote according to the session's kind. Progress and results
 * are applied on the main thread, persisted through Vault and the "rookstride-deployment"
 * preferences, then announced to listeners. When the server finishes but the phone cannot save the
 * result, the session keeps it as a pending completion. retryLocalSave, or a launch for the same
 * gateway and kind, must persist it before any other setup can start.
 */
package org.strongswan.android.rookstride;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.strongswan.android.R;
import org.strongswan.android.ui.RookstrideActivity;

/** Foreground owner of the one live server-mutating operation. */
public final class DeploymentService extends Service {
    /**
     * Listeners receive no payload; they are expected to re-read current() when notified.
     */
    public interface Listener { void changed(); }
    /**
     * Runs on the worker thread; the returned JSON is applied as the server result on the main
     * thread, and a thrown exception is routed to failed there.
     */
    interface Engine { JSONObject execute(DeploymentService service, Session session) throws Exception; }

    /**
     * Id of the ongoing progress notice; NOTIFICATION + 1 is the completion notice, cancelled when
     * a new run starts and when an installation is abandoned.
     */
    private static final int NOTIFICATION = 7351;
    /**
     * Static and strongly held, so registrations outlive service instances until unobserve; it is
     * always iterated through a copy so a listener may unobserve from inside changed.
     */
    private static final Set<Listener> listeners = new HashSet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The single session visible to the UI, the service and its worker; launch replaces it, and
     * forget and abandon clear it.
     */
    private static volatile Session current;
    /**
     * Weak, so static refreshLanguage can reach the running instance without keeping a destroyed
     * service alive; onDestroy clears it only while it still points at that instance.
     */
    private static WeakReference<DeploymentService> live = new WeakReference<>(null);
    /**
     * The default engine dispatches to the service's own remote method.
     */
    private static Engine engine = (service, session) -> service.remote(session);
    /**
     * Notified after each durable reinstall checkpoint in remote has been written to Vault; null
     * means nobody is told.
     */
    static volatile CheckpointObserver checkpointObserver;

    /**
     * One operation's inputs plus its observable outcome; result and error are volatile because
     * other threads read them.
     */
    public static final class Session {
        public final Gateway node;
        public final ArrayList<Gateway> gateways;
        public final JSONObject config;
        public final boolean resume;
        public final InstallationProgress progress;
        public volatile JSONObject result;
        public volatile Exception error;
        /**
         * Progress JSON of a server-completed operation whose local save failed; while non-null,
         * needsLocalSave is true and launch refuses other setups.
         */
        private volatile JSONObject pendingCompletion;
        /**
         * Server-reported completion time in milliseconds, or 0 when none was reported; finishAt
         * receives it when the run completes.
         */
        private volatile long serverCompletedAt;
        /**
         * Start id from onStartCommand, so stopSelf(int) stops the service only if no newer start
         * request has arrived since.
         */
        private int serviceStartId;
        /**
         * Replacement server given to launch; when null, remote falls back to the candidate
         * recorded in the node's entryMigration or lifecycleOperation data.
         */
        public Gateway candidate;
        /**
         * Set by launchRecovery and required by restore mode; cleared after a successful
         * completion.
         */
        public JSONObject recoveryArchive;

        /**
         * started may be an earlier run's timestamp when launch resumes; this keeps the identity
         * that abandon compares unchanged.
         */
        Session(Gateway node, ArrayList<Gateway> gateways, String kind, JSONObject config, boolean resume, long started) {
            this.node = node;
            this.gateways = gateways;
            this.config = config;
            this.resume = resume;
            this.progress = new InstallationProgress(kind, node.get("id"), started);
        }
    }

    /**
     * One thread, so engine runs for this instance never overlap; onTimeout and onDestroy
     * interrupt it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Partial wake lock held while a worker run is in progress; it is replaced on each accepted
     * start.
     */
    private PowerManager.WakeLock wake;
    /**
     * Session this instance claimed; it blocks a second worker run for the same session and lets
     * onTimeout and onDestroy mark that session.
     */
    private Session owned;

    @Override public void onCreate() {
        super.onCreate();
        // Makes this instance reachable from the static refreshLanguage.
        live = new WeakReference<>(this);
    }

    public static Session current() { return current; }
    /**
     * Only "running" counts, so complete, needs-attention and awaiting-reboot sessions leave the
     * service free to launch again.
     */
    public static boolean active() {
        Session s = current;
        return s != null && s.progress.state.equals("running");
    }
    public static boolean needsLocalSave() {
        Session s = current;
        return s != null && s.pendingCompletion != null;
    }

    /** Persists a completed server result without crossing that operation's network boundary. */
    public static synchronized void retryLocalSave(Context c) throws Exception {
        // Class-level synchronization orders this with launch and abandon; it throws when no
        // completed result is pending.
        Session s = current;
        if (s == null || s.pendingCompletion == null)
            throw new IOException("There is no completed result waiting to be saved.");
        JSONObject completed = s.pendingCompletion;
        try {
            // Persist both observable artifacts without another network operation; any failure
            // keeps the completion retryable.
            new Vault(c).write(s.gateways);
            // For a protocol run the retry record is forgotten before progress is committed, the
            // same order persistProgress uses.
            if (s.progress.kind.equals("protocol")) StandaloneInstallRetry.forget(c, s.node);
            // commit rather than apply, so a failed write is seen at once; a false return becomes
            // an IOException and leaves the completion retryable.
            if (!c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE).edit()
                    .putString("progress", completed.toString()).commit())
                throw new IOException("Phone progress could not be saved.");
            // In-memory progress is copied from the saved completion only after every write
            // succeeded, so memory and disk agree; only then is the pending completion cleared.
            s.progress.finished = completed.optLong("finished");
            s.progress.completed = completed.optInt("completed");
            s.progress.phase = completed.optString("phase");
            s.progress.state = "complete";
            s.pendingCompletion = null;
            s.error = null;
        } catch (Exception e) {
            // localSaveFailed re-stores the pending completion and replaces s.error with the
            // user-facing IOException wrapping the cause, which is then rethrown.
            localSaveFailed(c, s, completed, e);
            throw s.error;
        }
        // Listeners hear about a successful save on the main thread; a failed save only throws.
        main.post(() -> { for (Listener l : new ArrayList<>(listeners)) l.changed(); });
    }

    /**
     * The listener stays strongly referenced until unobserve is called.
     */
    public static void observe(Listener l) { listeners.add(l); }
    public static void unobserve(Listener l) { listeners.remove(l); }

    /** Refreshes the visible progress notice in the current language; posts none when idle. */
    public static void refreshLanguage() {
        // Runs on the main thread, where progress is published; nothing is posted unless a live
        // service and a running session both exist.
        main.post(() -> {
            DeploymentService service = live.get();
            Session session = current;
            if (service != null && session != null && active())
                ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTIFICATION, service.notification(session));
        });
    }

    /** Phone-only cleanup of a gateway's recorded installation state. */
    public static void forget(Context c, Gateway node) throws Exception {
        // No-op while a run is active or a completion awaits saving, so those records survive.
        if (active() || needsLocalSave()) return;
        StandaloneInstallRetry.forget(c, node);
        // The in-memory session is dropped only when it belongs to the same gateway id.
        if (current != null && current.node.get("id").equals(node.get("id"))) current = null;
        SharedPreferences preferences = c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE);
        try {
            // Stored progress is removed only when its "gateway" matches; unreadable JSON leaves
            // it in place.
            if (new JSONObject(preferences.getString("progress", "{}")).optString("gateway").equals(node.get("id")))
                preferences.edit().remove("progress").apply();
        } catch (Exception ignored) { /* Removing the gateway remains authoritative. */ }
    }

    /**
     * Forgets one exact, no-longer-running installation. A protocol installation's owner receives
     * an abandoned marker before its retry record is dropped.
     *
     * @return true only if that exact progress record was actually removed
     */
    public static synchronized boolean abandon(Context c, InstallationProgress expected) throws Exception {
        // Refuses the same busy states as forget, but reports it by returning false.
        if (active() || needsLocalSave()) return false;
        SharedPreferences preferences = c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE);
        // The in-memory session's progress takes precedence; the stored record is read only when
        // there is no session.
        InstallationProgress recorded = current == null ? null : current.progress;
        if (recorded == null) {
            try {
                recorded = InstallationProgress.from(new JSONObject(preferences.getString("progress", "{}")));
            } catch (Exception ignored) { /* Only an exact progress identity may authorize this request. */ }
        }
        // Identity is gateway id, kind and started time together. For example, the same gateway
        // and kind with a different started value (a later run) returns false and changes nothing.
        if (recorded == null || !recorded.gatewayId.equals(expected.gatewayId)
                || !recorded.kind.equals(expected.kind) || recorded.started != expected.started) return false;
        // A protocol run needs exactly one vault profile with that id; none or several throw
        // before any record is removed.
        if (recorded.kind.equals("protocol")) {
            ArrayList<Gateway> profiles = new Vault(c).read();
            Gateway owner = null;
            for (Gateway g : profiles) {
                if (g.get("id").equals(recorded.gatewayId)) {
                    if (owner != null) throw new IOException("The saved installation owner is ambiguous");
                    owner = g;
                }
            }
            if (owner == null)
                throw new IOException("The saved installation owner is unavailable. Inspect its recorded setup before abandoning.");
            Gateway finalOwner = owner;
            // The marker callback sets setupAbandoned on the owner and rewrites the whole profile
            // list read above.
            StandaloneInstallRetry.abandonWithMarker(c, owner, () -> {
                finalOwner.set("setupAbandoned", "true");
                new Vault(c).write(profiles);
            });
        }
        // Synchronous commit; if it fails, the exception is thrown after any protocol marker has
        // already been written.
        if (!preferences.edit().remove("progress").commit())
            throw new IOException("The local setup notice could not be saved. Its recorded state was preserved.");
        // The in-memory node is flagged too, and the session is dropped.
        if (current != null) {
            current.node.set("setupAbandoned", "true");
            current = null;
        }
        // Both the progress notice and the completion notice are removed.
        NotificationManager notifications = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        notifications.cancel(NOTIFICATION);
        notifications.cancel(NOTIFICATION + 1);
        return true;
    }

    public static synchronized void launch(Context c, Gateway g, ArrayList<Gateway> vault,
                                          String kind, JSONObject config, boolean resume) {
        // Same as the full launch with no replacement server.
        launch(c, g, vault, kind, config, resume, null);
    }

    public static synchronized void launch(Context c, Gateway g, ArrayList<Gateway> vault,
                                          String kind, JSONObject config, boolean resume,
                                          Gateway replacement) {
        // Only one running operation may exist.
        if (active()) throw new IllegalStateException("An installation is already running");
        // A pending completion for the same gateway and kind turns this launch into a local save
        // retry and returns without starting the service; any other gateway or kind is refused.
        // Save failures surface as IllegalStateException.
        if (needsLocalSave()) {
            if (!current.node.get("id").equals(g.get("id")) || !current.progress.kind.equals(kind))
                throw new IllegalStateException("Save the completed server result on this phone before starting another setup.");
            try { retryLocalSave(c); return; } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
        }
        OsWipeNetwork.beforeLaunch(c, kind, resume);
        // Clears an earlier abandoned flag; jobKind is recorded for every kind except pair.
        g.set("setupAbandoned", "");
        if (!kind.equals("pair")) g.set("jobKind", kind);
        long begun = System.currentTimeMillis();
        // On resume the earlier start time is reused only when the stored progress has the same
        // gateway and kind, is not complete, and has started in (0, now]. Example: stored 1000
        // with now 5000 gives begun 1000; a stored 6000 keeps 5000; unreadable JSON keeps now.
        if (resume) {
            try {
                InstallationProgress earlier = InstallationProgress.from(new JSONObject(
                        c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE)
                                .getString("progress", "{}")));
                if (earlier.gatewayId.equals(g.get("id")) && earlier.kind.equals(kind)
                        && !earlier.state.equals("complete") && earlier.started > 0 && earlier.started <= begun)
                    begun = earlier.started;
            } catch (Exception ignored) {}
        }
        // Replaces any previous session, including one left in needs-attention.
        current = new Session(g, vault, kind, config, resume, begun);
        current.candidate = replacement;
        Intent intent = new Intent(c, DeploymentService.class);
        try { c.startForegroundService(intent); } catch (RuntimeException blocked) {
            // Keep the session as needing attention instead of presenting a false idle.
            current.progress.state = "needs-attention";
            current.error = blocked;
            throw blocked;
        }
    }

    /**
     * The kind is fixed to paired-restore.
     */
    public static synchronized void launchRecovery(Context c, Gateway g, ArrayList<Gateway> vault,
                                                   JSONObject config, boolean resume,
                                                   JSONObject recoveryArchive) {
        launch(c, g, vault, "paired-restore", config, resume);
        // The archive is attached after launch has created the session; if launch throws, nothing
        // is attached.
        current.recoveryArchive = recoveryArchive;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Session session = current;
        // A stale start with no running session stops the service at once.
        if (session == null || !session.progress.state.equals("running")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start for the already-claimed session is ignored, so each session gets one
        // worker run and keeps its first start id.
        if (owned == session) return START_NOT_STICKY;
        owned = session;
        session.serviceStartId = startId;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Any completion notice from an earlier run is removed.
        manager.cancel(NOTIFICATION + 1);
        // Recreating an existing channel only refreshes it, so doing this on every start keeps its
        // name in the current language.
        manager.createNotificationChannel(new NotificationChannel(
                "deployment", RookText.t(RookText.localized(this), "Gateway installation"),
                NotificationManager.IMPORTANCE_LOW));
        // From API 29 the data-sync foreground type is declared explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification(session),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION, notification(session));
        // Releases a lock left from an earlier start before taking a new one. The timeout is 5 ×
        // 60 × 60 × 1000 = 18,000,000 ms, so the lock lapses after five hours even if never
        // released.
        releaseWake();
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "rookstride:deployment");
        wake.acquire(5 * 60 * 60 * 1000L);
        // Persists and announces the initial running state before the worker begins.
        publish(session);

        worker.execute(() -> {
            try {
                JSONObject result = engine.execute(this, session);
                main.post(() -> {
                    try {
                        // A same-service replacement must not receive an older worker's completion.
                        if (current != session || !session.progress.state.equals("running")) return;
                        session.result = result;
                        // Paired reinstalls finish through OsInventory, with the restore path
                        // chosen only when the result state is "restored".
                        if (session.progress.kind.equals("paired-os")
                                || session.progress.kind.equals("paired-restore")) {
                            if (result.optString("state").equals("restored"))
                                OsInventory.finishRestoredPair(this, session.gateways, session.node);
                            else OsInventory.finishPair(this, session.gateways, session.node);
                        } else {
                            // Other maintenance kinds only record the server's state, defaulting
                            // to "Review client traffic".
                            if (session.progress.kind.startsWith("lifecycle-")
                                    || session.progress.kind.equals("helper-update")
                                    || session.progress.kind.equals("engine-update")) {
                                session.node.set("maintenanceStatus", result.optString("state", "Review client traffic"));
                            } else {
                                if (session.progress.kind.equals("os"))
                                    OsInventory.finish(this, session.gateways, session.node);
                                else {
                                    // Gateways whose health was remembered have their cached
                                    // connection invalidated; pairPhase then shows the exit's IPv4
                                    // address.
                                    if (session.progress.kind.equals("pair")) {
                                        for (Gateway paired : PairNodes.rememberHealth(
                                                session.node, result))
                                            OsInventory.invalidateMigratedConnection(this, paired);
                                        session.node.set("pairPhase", "Ready · IPv4 exit " + result.optString("exit_ip"));
                                    } else {
                                        // A filter installation does not update the remembered connection.
                                        if (!session.progress.kind.equals("filter"))
                                            ServerProtocols.rememberConnection(session.gateways, session.node, result);
                                        // When the result reports a public certificate migration,
                                        // the IKE profile is switched to the public CA.
                                        if (ServerProtocols.publicCertificateMigration(session.node, result,
                                                result.optString("instance"))) IkeProfileTrust.usePublicCa(this, session.node);
                                        ServerProtocols.rememberIkeCertificateNames(session.gateways, session.node, result);
                                        // Keeps the full result as the node's snapshot; clearing
                                        // job makes the next single run deploy afresh instead of
                                        // polling the finished job.
                                        session.node.data.put("snapshot", result);
                                        session.node.set("job", "");
                                        // An empty instance leaves any earlier serverInstance
                                        // unchanged.
                                        if (!result.optString("instance").isEmpty()) session.node.set("serverInstance", result.optString("instance"));
                                        // A filter installation is not recorded as a protocol installation.
                                        if (!session.progress.kind.equals("filter"))
                                            ServerProtocols.recordInstalled(
                                                    session.gateways, session.node, result.optString("instance"));
                                    }
                                }
                            }
                        }
                        // Both the state check and the new_address flag in the saved migration
                        // must hold.
                        if (session.progress.kind.equals("lifecycle-entry")
                                && result.optString("state").equals("accepted")
                                && session.node.data.optJSONObject("lastEntryMigration") != null
                                && session.node.data.optJSONObject("lastEntryMigration")
                                .optBoolean("new_address")) {
                            // The accepted entry moved to a new address, so the cached connection is dropped.
                            OsInventory.invalidateMigratedConnection(this, session.node);
                            new Vault(this).write(session.gateways);
                        }
                        // A reinstall keeps the "Ubuntu reinstalled" check that OsInventory recorded.
                        if (!session.progress.kind.equals("os") && !session.progress.kind.equals("paired-os"))
                            session.node.set("checked", "Installation checks passed");
                        // A serverCompletedAt of 0 means the server gave no time; finishAt also
                        // receives the phone's clock.
                        session.progress.finishAt(session.serverCompletedAt, System.currentTimeMillis());
                        // Fixed phase texts replace the last server phase for restored, accepted
                        // and rolled-back outcomes.
                        if (result.optString("state").equals("restored"))
                            session.progress.phase = "VPN identity and users restored. Verify unchanged clients on their actual networks. Administrator grants were not restored.";
                        if (maintenance(session) && result.optString("state").equals("accepted"))
                            session.progress.phase = "The reviewed change was accepted. Keep checking existing VPN clients on their usual networks.";
                        else if (maintenance(session) && result.optString("state").equals("rolled-back"))
                            session.progress.phase = "The previous configuration was restored. Check an existing VPN client.";
                        session.recoveryArchive = null;
                        // A false return means the local save failed and the session is already in
                        // needs-attention with a pending completion.
                        boolean saved = publish(session);
                        releaseWake();
                        stopForeground(STOP_FOREGROUND_REMOVE);
                        // Recoverable local-save failure is retryable and must not post a false notice.
                        if (saved) completedNotification(session);
                        // Stops only if no newer start request exists.
                        stopSelf(session.serviceStartId);
                    } catch (Exception failure) { failed(session, failure); }
                });
            } catch (Exception failure) { main.post(() -> failed(session, failure)); }
        });
        // Not sticky: if the process is killed, the system does not recreate the service to
        // continue the run.
        return START_NOT_STICKY;
    }

    /**
     * Chooses the server operation by kind: maintenance kinds first, then os, protocol and filter,
     * other non-pair kinds through single, and finally pair.
     */
    private JSONObject remote(Session session) throws Exception {
        if (maintenance(session)) {
            // Remembers the last stage so that plain phase updates keep reporting the same step.
            PairController.Progress progress = new PairController.Progress() {
                private int step;
                @Override public void update(String phase) { DeploymentService.this.update(session, step, phase); }
                @Override public void stage(int step, String phase) {
                    this.step = step;
                    DeploymentService.this.update(session, step, phase);
                }
            };
            // Durable checkpoint: for paired runs with a pending operation, each role adopts its
            // verified identity; Vault is then written and any observer told.
            OsReinstall.Saved durableReinstall = () -> {
                JSONObject pending = session.node.data.optJSONObject("pairedOsOperation");
                if ((session.progress.kind.equals("paired-os") || session.progress.kind.equals("paired-restore"))
                        && pending != null) for (String role : new String[]{"entry", "exit"}) {
                    // The entry role is the session's node and the exit role is that node's exit.
                    Gateway node = role.equals("entry") ? session.node : session.node.exit;
                    JSONObject state = node.data.optJSONObject("osReinstall");
                    JSONObject plan = pending.getJSONObject("plans").getJSONObject(role);
                    // Adopt the verified identity only for a node whose reinstall of this exact job completed.
                    if (node.get("osReinstallState").equals("complete") && state != null
                            && state.optString("job").equals(plan.getString("job"))) {
                        OsInventory.applyVerifiedIdentity(this, session.gateways, node);
                    }
                }
                new Vault(this).write(session.gateways);
                CheckpointObserver observer = checkpointObserver;
                if (observer != null) observer.saved(session);
            };
            // Entry migration defaults to "stage"; the entry comes from the launch candidate or
            // from the saved migration.
            if (session.progress.kind.equals("lifecycle-entry")) {
                String action = session.config.optString("action", "stage");
                Gateway entry = session.candidate;
                if (entry == null && session.node.data.optJSONObject("entryMigration") != null)
                    entry = new Gateway(session.node.data.getJSONObject("entryMigration").getJSONObject("candidate"));
                if (entry == null) throw new IOException("Choose or resume a reviewed replacement entry.");
                // new_address defaults to the saved migration's flag when the config does not set
                // it.
                if (action.equals("stage")) return EntryMigrationController.stage(session.node, entry,
                        session.config.optBoolean("endpoint_transfer"),
                        session.config.optBoolean("new_address", session.node.data.optJSONObject("entryMigration")
                                != null && session.node.data.optJSONObject("entryMigration").optBoolean("new_address")),
                        () -> getAssets().open("gateway_bundle.zip"), progress, durableReinstall);
                // Any action other than stage finishes the migration; only "rollback" passes true,
                // so every other action accepts.
                return EntryMigrationController.finish(session.node, action.equals("rollback"), entry,
                        () -> getAssets().open("gateway_bundle.zip"), progress, durableReinstall);
            }
            // prepare is the default; apply and abandon are explicit, and any other action
            // finishes, rolling back only for "rollback".
            if (session.progress.kind.equals("engine-update")) {
                String action = session.config.optString("action", "prepare");
                PairController.Bundle maintenanceBundle = () -> getAssets().open("gateway_bundle.zip");
                if (action.equals("prepare"))
                    return EngineUpdates.prepare(session.node, session.config.getString("group"),
                            session.config.getJSONObject("review"), maintenanceBundle, progress, durableReinstall);
                if (action.equals("apply")) return EngineUpdates.apply(session.node, maintenanceBundle, progress, durableReinstall);
                return action.equals("abandon") ? EngineUpdates.abandon(session.node, maintenanceBundle, progress, durableReinstall)
                        : EngineUpdates.finish(session.node, action.equals("rollback"), maintenanceBundle, progress, durableReinstall);
            }
            // apply is the default; any other action finishes, rolling back only for "rollback".
            if (session.progress.kind.equals("helper-update")) {
                String action = session.config.optString("action", "apply");
                if (action.equals("apply")) return MaintenanceUpdates.apply(session.node,
                        session.config.getJSONObject("review"), () -> getAssets().open("gateway_bundle.zip"),
                        progress, durableReinstall);
                return MaintenanceUpdates.finish(session.node, action.equals("rollback"),
                        () -> getAssets().open("gateway_bundle.zip"), progress, durableReinstall);
            }
            if (session.progress.kind.equals("paired-os") || session.progress.kind.equals("paired-restore")) {
                // Restore mode cannot proceed without the archive attached by launchRecovery.
                if (session.config.optString("mode").equals("restore")) {
                    // A restore needs the reviewed owner recovery package alongside its operation.
                    if (session.recoveryArchive == null)
                        throw new IOException("Open the reviewed owner recovery package before resuming restore.");
                    return PairedOsReinstall.runRestore(session.node, session.config, session.resume,
                            session.recoveryArchive, () -> getAssets().open("reinstall_bundle.zip"),
                            () -> getAssets().open("gateway_bundle.zip"), progress, durableReinstall,
                            () -> OsWipeNetwork.requireDirect(this));
                }
                return PairedOsReinstall.run(session.node, session.config, session.resume,
                        () -> getAssets().open("reinstall_bundle.zip"), progress, durableReinstall,
                        () -> OsWipeNetwork.requireDirect(this));
            }
            // The remaining maintenance kinds are exit lifecycle runs; accept and rollback finish,
            // and anything else replaces the exit.
            String action = session.config.optString("action", "replace");
            if (action.equals("accept") || action.equals("rollback"))
                return LifecycleController.finishExit(session.node, action.equals("rollback"),
                        () -> getAssets().open("gateway_bundle.zip"), progress, durableReinstall);
            Gateway replacement = session.candidate;
            if (replacement == null && session.node.data.optJSONObject("lifecycleOperation") != null)
                replacement = new Gateway(session.node.data.getJSONObject("lifecycleOperation").getJSONObject("candidate"));
            // With neither a launch candidate nor a saved lifecycle candidate there is nothing to
            // replace with.
            if (replacement == null) throw new IOException("Choose or resume a reviewed replacement server.");
            return LifecycleController.replaceExit(session.node, replacement,
                    () -> getAssets().open("gateway_bundle.zip"), progress, durableReinstall);
        }

        if (session.progress.kind.equals("os")) {
            // The direct-network check runs only for fresh runs, not resumes.
            if (!session.resume) OsWipeNetwork.requireDirect(this);
            return OsReinstall.run(session.node, session.config, session.resume,
                    () -> getAssets().open("reinstall_bundle.zip"),
                    new PairController.Progress() {
                        // Plain updates in this adapter always report step 0.
                        @Override public void update(String phase) { DeploymentService.this.update(session, 0, phase); }
                        @Override public void stage(int step, String phase) { DeploymentService.this.update(session, step, phase); }
                    }, () -> new Vault(this).write(session.gateways));
        }
        // Protocol and filter share one path; every other non-pair kind uses the single-server
        // installer.
        if (session.progress.kind.equals("protocol") || session.progress.kind.equals("filter")) return protocol(session);
        if (!session.progress.kind.equals("pair")) return single(session);

        // A pair with a replacement review applies that preparation first; the main thread then
        // clears pairNeedsPreparation and publishes.
        if (session.config != null && session.config.optJSONObject("replacementReview") != null) {
            PairPreparationController.apply(session.node, session.config.getJSONObject("replacementReview"),
                    () -> getAssets().open("gateway_bundle.zip"), () -> getAssets().open("single_bundle.zip"),
                    phase -> update(session, 0, phase));
            main.post(() -> {
                session.node.data.remove("pairNeedsPreparation");
                publish(session);
            });
        }
        JSONObject result = PairController.install(session.node, () -> getAssets().open("gateway_bundle.zip"),
                new PairController.Progress() {
                    private int step = 0;
                    @Override public void update(String phase) {
                        DeploymentService.this.update(session, step, phase);
                    }
                    @Override public void stage(int newStep, String phase) {
                        step = newStep;
                        DeploymentService.this.update(session, newStep, phase);
                    }
                },
                session.resume);
        // Server times are in seconds; keep only finite values that fit in milliseconds.
        double completed = result.optDouble("completed_at", 0);
        // Example: 12.5 becomes 12500 ms. NaN, infinities, zero, negatives and values at or above
        // Long.MAX_VALUE / 1000 leave the field at 0.
        if (Double.isFinite(completed) && completed > 0
                && completed < Long.MAX_VALUE / 1000d) session.serverCompletedAt = (long) (completed * 1000d);
        return result;
    }

    /**
     * Package-visible entry point for publishing a stage from outside the service.
     */
    void checkpoint(Session session, int step, String phase) {
        update(session, step, phase);
    }

    private JSONObject single(Session session) throws Exception {
        // Probes the pinned SSH identity, deploys the bundle only when no job is recorded, then
        // polls the job every 4 seconds.
        try (Ssh ssh = new Ssh(session.node)) {
            update(session, 0, "Checking the pinned SSH identity");
            ssh.probe();
            String job = session.node.get("job");
            if (job.isEmpty()) {
                update(session, 1, "Sending the reviewed installer");
                try (InputStream bundle = getAssets().open("gateway_bundle.zip")) {
                    job = ssh.deploy(bundle, session.config).getString("job");
                }
                String accepted = job;
                // The job id is stored and published on the main thread, so an interrupted run
                // resumes by polling this job instead of deploying again.
                main.post(() -> { session.node.set("job", accepted); publish(session); });
            }
            // 90 × 60 × 1,000,000,000 ns = 5.4 × 10^12 ns, a 90-minute limit measured on the
            // monotonic clock.
            long deadline = System.nanoTime() + 90L * 60L * 1_000_000_000L;
            while (true) {
                JSONObject state = ssh.job(job);
                String jobState = state.optString("state");
                String phase = state.optString("phase");
                // singleStage maps the server's phase text to a step for this kind.
                update(session, InstallationProgress.singleStage(session.progress.kind, phase), phase);
                if (jobState.equals("complete")) {
                    double completed = state.optDouble("updated", 0);
                    if (Double.isFinite(completed) && completed > 0
                            && completed < Long.MAX_VALUE / 1000d) session.serverCompletedAt = (long) (completed * 1000d);
                    // Completion is reported at the last step while the status is read.
                    update(session, session.progress.steps().length - 1, "Reading gateway health");
                    return ssh.admin(new JSONObject().put("action", "status"));
                }
                // A failed job's phase text becomes the error message.
                if (jobState.equals("failed")) throw new IOException(phase);
                if (System.nanoTime() > deadline) throw new IOException(
                        "The server job may still be running. Check and resume its recorded job; do not install again.");
                Thread.sleep(4_000);
            }
        }
    }

    private JSONObject protocol(Session session) throws Exception {
        // The admin connection's owner comes from PairNodes, and connection phases are shown at
        // step 0.
        try (AdminConnection admin = AdminConnection.open(session.node, PairNodes.owner(
                session.gateways, session.node), phase -> update(session, 0, phase))) {
            Ssh ssh = admin.ssh;
            update(session, 0, "Connecting to your server");
            String existing = session.node.get("job");
            // Only a direct single-server protocol add-on qualifies.
            boolean canResume = session.progress.kind.equals("protocol")
                    && !session.node.get("protocol").equals("ikev2")
                    && !session.node.isPair() && session.node.get("coexistPair").isEmpty()
                    && !session.node.data.optBoolean("clientOnly")
                    && !session.node.data.optBoolean("adminAccess");
            // The coordinator drives start, retry and polling; this class supplies the local retry
            // storage, job saving, progress and the server calls.
            double completed = StandaloneInstallCoordinator.run(existing, session.config,
                    session.resume, canResume, new StandaloneInstallCoordinator.Local() {
                        @Override public boolean has() throws Exception {
                            return StandaloneInstallRetry.has(DeploymentService.this, session.node);
                        }
                        @Override public String recordedJob() throws Exception {
                            return StandaloneInstallRetry.recordedJob(DeploymentService.this, session.node);
                        }
                        @Override public JSONObject startRequest(JSONObject request) throws Exception {
                            return StandaloneInstallRetry.startRequest(DeploymentService.this, session.node, request);
                        }
                        @Override public void rememberJob(JSONObject request) throws Exception {
                            StandaloneInstallRetry.rememberJob(DeploymentService.this, session.node, request);
                        }
                        @Override public JSONObject retryRequest(JSONObject request) throws Exception {
                            return StandaloneInstallRetry.retryRequest(DeploymentService.this, session.node, request);
                        }
                        @Override public void saveJob(JSONObject job, boolean vpnPortChanged) throws Exception {
                            saveProtocolJob(session, job, vpnPortChanged);
                        }
                        @Override public void progress(JSONObject state) {
                            int step = state.optInt("stage");
                            if (session.progress.kind.equals("filter")) {
                                // Filter server stages are mapped onto fewer steps: 6 and above
                                // become 4, 4–5 become 3, 3 becomes 2, and anything lower becomes
                                // 1; for example, stage 5 shows as step 3.
                                step = step >= 6 ? 4 : step >= 4 ? 3 : step >= 3 ? 2 : 1;
                            }
                            // The step is clamped to [0, steps - 1].
                            DeploymentService.this.update(session, Math.max(0,
                                    Math.min(session.progress.steps().length - 1, step)),
                                    state.optString("phase"));
                        }
                    }, (request, service) -> {
                        // When service is true, the bundle is uploaded with the request; otherwise
                        // only the request is sent.
                        if (service) try (InputStream b = getAssets().open("single_bundle.zip")) {
                            return ssh.single(b, request);
                        }
                        return ssh.single(request);
                    }, () -> Thread.sleep(3_000)).optDouble("updated", 0);
            if (Double.isFinite(completed) && completed > 0
                    && completed < Long.MAX_VALUE / 1000d) session.serverCompletedAt = (long) (completed * 1000d);
            // The final status for the node's protocol becomes the run's result.
            return ssh.single(new JSONObject().put("action", "status").put("protocol", session.node.get("protocol")));
        }
    }

    private void saveProtocolJob(Session session, JSONObject state, boolean updateSourcePort) throws Exception {
        // A null state saves no job id; a non-null one must pass InputRules.job before anything is
        // posted.
        String identity = state == null ? null : state.getString("job");
        if (identity != null && !InputRules.job(identity))
            throw new IOException("Invalid recorded installer identity");
        // The worker blocks on the latch until the main thread has written; the one-element array
        // carries that write's exception back.
        CountDownLatch saved = new CountDownLatch(1);
        final Exception[] failure = {null};
        main.post(() -> {
            try {
                // Refuses to write into a session that is no longer current.
                if (current != session) throw new IOException("The selected installation changed");
                if (identity != null) session.node.set("job", identity);
                if (updateSourcePort) {
                    // A changed VPN port is taken from the job's plan and marked as no longer
                    // automatic.
                    int port = state.getJSONObject("plan").getInt("port");
                    session.node.data.put("vpnPort", port).put("vpnPortAuto", false);
                }
                new Vault(this).write(session.gateways);
            } catch (Exception problem) {
                failure[0] = problem;
            } finally {
                saved.countDown();
            }
        });
        // Waits up to 30 seconds, then rethrows any exception from the main-thread write.
        if (!saved.await(30, TimeUnit.SECONDS)) throw new IOException(
                "The recorded installer could not be saved on this phone. Check its existing job before continuing.");
        if (failure[0] != null) throw failure[0];
    }

    private void update(Session session, int step, String phase) {
        // Posted to the main thread and dropped once the run has stopped, or when both step and
        // phase are unchanged.
        main.post(() -> {
            if (!session.progress.state.equals("running")
                    || (session.progress.completed == step
                            && session.progress.phase.equals(phase))) return;
            session.progress.stage(step, phase);
            // Pair runs show the phase as pairPhase, other non-maintenance runs as jobPhase, and
            // maintenance runs set neither.
            if (session.progress.kind.equals("pair")) session.node.set("pairPhase", phase);
            else if (!maintenance(session)) session.node.set("jobPhase", phase);
            publish(session);
        });
    }

    /**
     * Maintenance kinds take the remote path that writes Vault at its own checkpoints.
     */
    private static boolean maintenance(Session session) {
        return session.progress.kind.startsWith("lifecycle-")
                || session.progress.kind.equals("paired-os")
                || session.progress.kind.equals("paired-restore")
                || session.progress.kind.equals("helper-update")
                || session.progress.kind.equals("engine-update");
    }

    static boolean persistProgress(Context c, Session session) {
        // Captured before saving; non-null only for a completed run.
        JSONObject completed = session.progress.state.equals("complete") ? session.progress.json() : null;
        try {
            // During a running maintenance run, Vault is left to its checkpoints; otherwise the
            // gateway list is written each time.
            if (!maintenance(session) || !session.progress.state.equals("running"))
                new Vault(c).write(session.gateways);
            // A completed protocol installation drops its retry record before it is saved as complete.
            if (completed != null && session.progress.kind.equals("protocol"))
                StandaloneInstallRetry.forget(c, session.node);
            SharedPreferences.Editor next = c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE)
                    .edit().putString("progress", session.progress.json().toString());
            // A completion is committed synchronously, while interim progress is applied
            // asynchronously.
            if (completed != null) {
                // A completed operation must be durably saved; failure leaves it retryable.
                if (!next.commit()) throw new IOException("Phone progress could not be saved.");
            } else next.apply();
            return true;
        } catch (Exception saveFailure) {
            // A completion that failed to save becomes a pending completion; an interim failure
            // only rewrites the phase, best effort. Both cases return false.
            if (completed != null) localSaveFailed(c, session, completed, saveFailure);
            else {
                session.progress.phase = "Could not save local progress. Server jobs continue; inspect before resuming.";
                c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE).edit()
                        .putString("progress", session.progress.json().toString()).apply();
            }
            return false;
        }
    }

    /** Makes state recoverable and never presents a phone-save failure as a server failure. */
    private static void localSaveFailed(Context c, Session session, JSONObject completed, Exception cause) {
        // finished is reset to 0 so the run is not shown as done; the commit result is not
        // checked.
        session.pendingCompletion = completed;
        session.error = new IOException("The server operation completed, but this phone could not save its result. Save the result on this phone; do not install again.", cause);
        session.progress.state = "needs-attention";
        session.progress.phase = session.error.getMessage();
        session.progress.finished = 0;
        c.getSharedPreferences("rookstride-deployment", MODE_PRIVATE).edit()
                .putString("progress", session.progress.json().toString()).commit();
    }

    private boolean publish(Session session) {
        // Saves first, posts the notice only while running, then tells every listener through a
        // copy.
        boolean saved = persistProgress(this, session);
        if (session.progress.state.equals("running"))
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION, notification(session));
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
        return saved;
    }

    private Notification notification(Session session) {
        Context c = RookText.localized(this);
        // The activity is opened single-top with a progress extra; request code 0 keeps this
        // PendingIntent distinct from the completion notice's.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, RookstrideActivity.class).putExtra("rookstride.progress", true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The public version hides the gateway details on a locked screen.
        Notification publicVersion = new Notification.Builder(this, "deployment")
                .setSmallIcon(R.drawable.rook_notification)
                .setContentTitle(RookText.t(c, "Rookstride gateway installation"))
                .setContentText(RookText.t(c, "Open to view progress"))
                .setContentIntent(open).build();
        return new Notification.Builder(this, "deployment")
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion)
                .setSmallIcon(R.drawable.rook_notification)
                .setContentTitle(maintenance(session) ? "Rookstride server maintenance"
                        : RookText.summary(c, session.progress))
                .setContentText(RookText.t(c, session.progress.phase)).setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(session.progress.steps().length, session.progress.completed, false).build();
    }

    /**
     * Posted only after a successful save; it uses its own channel and id NOTIFICATION + 1.
     */
    private void completedNotification(Session session) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "deployment-results", "Installation results", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, RookstrideActivity.class).putExtra("rookstride.progress", true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification completed = new Notification.Builder(this, "deployment-results")
                .setSmallIcon(R.drawable.rook_notification)
                .setContentTitle(maintenance(session) ? "Server maintenance complete"
                        : session.progress.kind.equals("os") ? "Ubuntu reinstalled"
                        : session.progress.kind.equals("filter") ? "Ad blocking is ready"
                        : "Your VPN is installed")
                .setContentText("Open Rookstride to continue.").setContentIntent(open)
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC).build();
        // A SecurityException only drops the notice; the result is already saved.
        try { manager.notify(NOTIFICATION + 1, completed); } catch (SecurityException ignored) {}
    }

    private void failed(Session session, Exception failure) {
        // Ignored once the run has left "running", so a later failure cannot overwrite a
        // completion or an earlier failure.
        if (!session.progress.state.equals("running")) return;
        session.error = failure;
        // A RebootNeeded failure waits for a reboot; every other failure needs attention.
        session.progress.state = failure instanceof PairController.RebootNeeded
                ? "awaiting-reboot" : "needs-attention";
        // SSH trust failures get a fixed instruction; a failure with no message falls back to
        // checking the recorded job.
        session.progress.phase = failure instanceof Ssh.HostTrust
                || failure instanceof PairController.TrustNeeded
                ? "Verify SSH identity to continue"
                : failure.getMessage() == null ? "Check the recorded server job before resuming"
                : failure.getMessage();
        publish(session);
        releaseWake();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(session.serviceStartId);
    }

    /**
     * The platform calls this when the foreground service type's time limit is reached; the run is
     * failed, the worker interrupted and this start stopped.
     */
    @Override public void onTimeout(int startId, int foregroundServiceType) {
        Session session = owned;
        if (session != null && session.progress.state.equals("running")) failed(session,
                new IOException("Android ended background polling. Detached VPS jobs continue. Reopen and resume the recorded installation."));
        worker.shutdownNow();
        stopSelf(startId);
    }

    @Override public void onDestroy() {
        Session session = owned;
        // A run still in progress is marked needs-attention without an error, because the server
        // job may still be going.
        if (session != null && session.progress.state.equals("running")) {
            session.progress.state = "needs-attention";
            session.progress.phase = "Phone polling ended. Detached VPS jobs may continue; reopen and check the recorded job.";
            publish(session);
        }
        // Interrupts the worker; its results after this are ignored because the session is no
        // longer running.
        worker.shutdownNow();
        releaseWake();
        if (live.get() == this) live.clear();
        super.onDestroy();
    }

    private void releaseWake() {
        // isHeld is checked because the timed acquire may already have lapsed.
        if (wake != null && wake.isHeld()) wake.release();
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Test or UI hook called after each durable reinstall checkpoint is written.
     */
    interface CheckpointObserver { void saved(Session session) throws Exception; }
}
