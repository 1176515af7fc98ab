/*
 * Runs one user-space VPN session as a foreground service around a protocol engine supplied by a
 * subclass. onStartCommand takes a profile id from the intent or, on a restart with no intent,
 * from the journal. The worker thread then loads the profile, waits for a non-VPN underlay and
 * calls startEngine. A network callback keeps choosing the best underlay, and a debounced worker
 * task calls networkChanged when that choice differs from the engine's. State, error, diagnostic
 * and log live in static fields for status() and are persisted on each record, while requestStop
 * sets the stopping flag that workers, probes and callbacks check.
 */
package org.strongswan.android.rookstride.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.strongswan.android.R;
import org.strongswan.android.rookstride.AppRouting;
import org.strongswan.android.ui.RookstrideActivity;

/** Shared lifecycle for engine-backed user-space VPN services. */
public abstract class EngineVpnService extends VpnService {
    /**
     * The running instance, set in onCreate and cleared on the worker after stopEngine in
     * onDestroy, but only if no newer instance has replaced it; status() reads it to report
     * whether a service exists.
     */
    static volatile EngineVpnService current;
    /**
     * Static so status() can still report the last session after the instance is gone; lastId
     * stays empty until a connect or recovery sets it, which status() and onCreate use to decide
     * whether to fall back to the journal.
     */
    private static volatile String lastState = "disconnected",
        lastError = "", lastId = "", lastDiagnostic = "";
    /**
     * Shared log guarded by the class lock; record trims it to the newest 80 entries, each
     * prefixed with its timestamp.
     */
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * One thread runs engine start, engine stop, the connected-state wait and the debounced
     * network update in submission order, so a stopEngine queued by requestStop runs after a
     * startup task already in progress.
     */
    protected final ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    protected String id = "", name = "VPN";
    protected volatile boolean stopping;
    /**
     * started makes a second connect a no-op; engineStarted is set only after startEngine returns,
     * so network updates that arrive earlier are ignored.
     */
    private boolean started, engineStarted;
    private int notificationId;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networks;
    private ScheduledFuture<?> networkUpdate;
    private EngineJournal journal;
    /**
     * Candidate underlays as reported by the network callback, added on onAvailable and removed on
     * onLost.
     */
    private final java.util.Set<Network> available = new java.util.HashSet<>();
    /**
     * The underlay the engine was started on or last told about, compared with underlying to
     * detect a change.
     */
    private Network engineNetwork;
    /**
     * Current chosen non-VPN network, written by selectUnderlay and read by the startup wait,
     * socket binding and the VPN route check.
     */
    volatile Network underlying;
    /**
     * Separate thread for HTTPS checks so slow connections never delay start, stop or network
     * updates on the worker.
     */
    private final ExecutorService probes =
        Executors.newSingleThreadExecutor();
    /**
     * Bumped for each new or cancelled check; a probe whose captured value no longer matches drops
     * its result.
     */
    private final AtomicLong trafficRevision = new AtomicLong();
    /**
     * Bumped on each state call and each check cancellation so a delayed "connected" publish from
     * an older request is dropped.
     */
    private final AtomicLong stateRevision = new AtomicLong();
    /**
     * The connection the probe currently has open, so cancellation and stop can disconnect it and
     * unblock the probe thread.
     */
    private volatile HttpsURLConnection verification;

    protected abstract String protocol();
    /**
     * By default only the exact protocol() string is accepted; subclasses may override to accept
     * more.
     */
    protected boolean acceptsProtocol(String protocol) {
        return protocol().equals(protocol);
    }
    protected abstract void startEngine(String content) throws Exception;
    protected abstract void stopEngine();
    /**
     * Called on the worker when the chosen underlay differs from the one the engine last used;
     * does nothing by default.
     */
    protected void networkChanged() {}

    /**
     * Appends a line and persists every status field, so each record call also writes the current
     * state to the journal.
     */
    protected final void record(String value) {
        synchronized (EngineVpnService.class) {
            // The oldest entry goes first so the log never exceeds 80 lines.
            if (events.size() >= 80)
                events.removeFirst();
            events.addLast(Instant.now() + " · " + value);
            persist();
        }
    }

    /**
     * Runs under the class lock from record; nothing is written until onCreate has created the
     * journal, so earlier lines are kept only in memory.
     */
    private void persist() {
        if (journal != null)
            journal.save(lastId, lastState, lastError,
                String.join("\n", events), lastDiagnostic);
    }

    /**
     * With no live service and no session in this process it returns the journal's saved snapshot;
     * otherwise it builds the bundle from the static fields.
     */
    static Bundle status(Context context, String protocol) {
        if (current == null && lastId.isEmpty())
            return new EngineJournal(context, protocol).previous();
        Bundle out = new Bundle();
        out.putBoolean("service", current != null);
        // true only when the journal still wants the same non-empty id this process last used,
        // which a stop clears.
        out.putBoolean("desired",
            new EngineJournal(context, protocol).desired().equals(lastId) &&
            !lastId.isEmpty());
        out.putString("id", lastId);
        out.putString("state", lastState);
        out.putString("error", lastError);
        out.putString("diagnostic", lastDiagnostic);
        // The log is joined under the lock because record may be changing the deque on another
        // thread.
        synchronized (EngineVpnService.class) {
            out.putString("log", String.join("\n", events));
        }
        return out;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so status() sees a live service at once.
        current = this;
        journal = new EngineJournal(this, protocol());
        // The first instance in this process restores the newest 60 saved lines, leaving 20 new
        // ones before record starts evicting at 80.
        if (lastId.isEmpty()) {
            Bundle previous = journal.previous();
            synchronized (EngineVpnService.class) {
                String[] previousEvents =
                    previous.getString("log", "").split("\n");
                int kept = 60;
                for (int index = Math.max(0, previousEvents.length - kept);
                        index < previousEvents.length; ++index) {
                    // Splitting an empty log yields one empty string, which is skipped here.
                    if (!previousEvents[index].isEmpty())
                        events.addLast(previousEvents[index]);
                }
            }
        }
        // A fixed id lets publishState's notify replace the foreground notification instead of
        // adding another.
        notificationId = 310;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means Android restarted the sticky service; both that and a "recovering"
        // extra are logged as recovery, but only the null case reads the id from the journal.
        boolean recovery = intent == null,
            recovering = recovery || intent != null &&
                intent.getBooleanExtra("recovering", false);
        // Any action other than "connect", such as the notification's "disconnect", ends the
        // session.
        if (!recovery && !"connect".equals(intent.getAction())) {
            record("Disconnect requested");
            requestStop();
            return START_NOT_STICKY;
        }
        // A repeated connect while a session runs is ignored and keeps the service sticky.
        if (started) return START_STICKY;
        String requested = recovery ? journal.desired() :
            intent.getStringExtra("id");
        // Nothing to connect to, for example a restart after requestStop cleared the desired id,
        // so the service ends without going foreground.
        if (requested == null || requested.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Static fields are reset for the new session before anything is recorded, so status()
        // stops showing the previous error.
        started = true;
        id = requested;
        lastId = id;
        lastError = "";
        lastDiagnostic = "";
        lastState = "connecting";
        // Saving the desired id lets a restart with a null intent resume this profile.
        journal.desired(id);
        record(recovering ? "Recovering VPN engine" : "Connecting");
        record("Android " + Build.VERSION.SDK_INT + " · battery optimization " +
            (getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(getPackageName()) ?
                "unrestricted" : "enabled"));
        try {
            // Report only the mode; the provider host name is not logged.
            String mode = Settings.Global.getString(getContentResolver(),
                "private_dns_mode");
            // Example: mode "opportunistic" is logged as "automatic"; an unset value comes back
            // null, matches nothing and logs "not reported".
            String report = "hostname".equals(mode) ? "custom provider" :
                "off".equals(mode) ? "off" :
                "opportunistic".equals(mode) ? "automatic" :
                "not reported";
            record("Android Private DNS: " + report);
        } catch (SecurityException unavailable) {
            record("Android Private DNS: unavailable");
        }
        NotificationManager manager =
            getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            "rookstride-vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW));
        // Foreground is entered on the calling thread before the slow work is queued on the
        // worker.
        startForeground(notificationId, notification());
        worker.execute(() -> {
            try {
                // prepare returns a non-null intent while user consent is still needed, and the
                // engine cannot run without it.
                if (prepare(this) != null) {
                    fail(org.strongswan.android.rookstride.VpnDiagnosis
                        .of("vpn_permission_required"));
                    return;
                }
                org.json.JSONObject profile =
                    new NativeProfileStore(this).read(id);
                if (!acceptsProtocol(profile.getString("protocol")))
                    throw new java.io.IOException("VPN protocol mismatch");
                name = profile.getString("name");
                // A stop may arrive while the profile loads; returning here avoids registering the
                // callback for a session already ending.
                if (stopping) return;
                watchNetworks();
                // Polls every 100 ms for up to 12 seconds until the callback picks an underlay; a
                // stop ends the wait early.
                long deadline = SystemClock.elapsedRealtime() + 12_000;
                while (!stopping && underlying == null &&
                        SystemClock.elapsedRealtime() < deadline)
                    Thread.sleep(100);
                if (stopping) return;
                if (underlying == null) {
                    fail(org.strongswan.android.rookstride
                        .VpnDiagnosis.of("vpn_no_underlying_network"));
                    return;
                }
                // Captured before startEngine so engineNetwork names the network in use when the
                // engine began, even if underlying changes during the start.
                Network initialTransport = underlying;
                startEngine(profile.getString("content"));
                engineNetwork = initialTransport;
                engineStarted = true;
                // Catches an underlay change that happened while the engine was starting, since
                // updates before engineStarted were ignored.
                scheduleNetworkUpdate();
            } catch (Exception | LinkageError error) {
                // LinkageError is caught alongside exceptions so linkage failures from the engine
                // also end in fail.
                record("Engine start failed: " + error.getClass()
                    .getSimpleName());
                // Storage errors carry a message meant for the user; any other error shows generic
                // text and only its class name goes to the log.
                fail(error instanceof NativeProfileStore.StorageException ?
                    error.getMessage() :
                    "Could not start the VPN. Open View log for details.");
            }
        });
        return START_STICKY;
    }

    /**
     * Starts the tun configuration subclasses finish: session name from the profile, MTU 1280,
     * blocking I/O, unmetered from Android 10, and per-app routing applied by AppRouting.
     */
    protected final Builder builder()
            throws android.content.pm.PackageManager.NameNotFoundException {
        Builder builder = new Builder()
            .setSession(name).setMtu(1280).setBlocking(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            builder.setMetered(false);
        AppRouting.apply(this, builder);
        return builder;
    }

    public final boolean nativeStopping() { return stopping; }
    /**
     * For the engine: a negative descriptor is rejected, and the socket is both excluded from the
     * VPN and bound to the current underlay; false from either step means the socket should not be
     * used.
     */
    public final boolean protectSocket(int descriptor) {
        return descriptor >= 0 && protect(descriptor) &&
            bindProtectedSocket(descriptor);
    }

    /**
     * With no underlay chosen yet, the protected socket is left unbound and still reported as
     * usable.
     */
    final boolean bindProtectedSocket(int descriptor) {
        Network network = underlying;
        if (network == null)
            return true;
        // fromFd duplicates the descriptor, so closing the wrapper leaves the engine's descriptor
        // open while the binding applies to the shared socket.
        try (ParcelFileDescriptor socket =
                ParcelFileDescriptor.fromFd(descriptor)) {
            network.bindSocket(socket.getFileDescriptor());
            return true;
        } catch (Exception error) {
            record("Transport binding failed: " + error.getClass()
                .getSimpleName());
            return false;
        }
    }

    /**
     * Engines report progress here; "connected" is published only after Android confirms the VPN
     * network, any other value right away.
     */
    protected final void state(String value) {
        // Checked before the stopping and duplicate tests, so a running check is cancelled even
        // when the state does not change.
        if (value.equals("reconnecting")) {
            // A reconnect invalidates the earlier traffic check and diagnosis.
            cancelTrafficCheck();
            lastDiagnostic = "";
        }
        if (stopping || lastState.equals(value)) return;
        // If a later state call or check cancellation bumps the revision before the wait ends,
        // this connected publish is dropped.
        long revision = stateRevision.incrementAndGet();
        if (value.equals("connected")) {
            worker.execute(() -> {
                // Publish only once Android reports the VPN network as active.
                Network vpn = awaitVpnNetwork();
                if (!stopping && revision == stateRevision.get()) {
                    // No active VPN network within 15 seconds ends the session as a failure.
                    if (vpn != null) publishState(value);
                    else fail(org.strongswan.android.rookstride
                        .VpnDiagnosis.of("vpn_route_unavailable"));
                }
            });
            return;
        }
        publishState(value);
    }

    /**
     * Repeated values are ignored, so the log and notification change only on a real transition;
     * reaching connected clears the error and sets the transport-ready diagnosis if none exists.
     */
    private void publishState(String value) {
        if (stopping || lastState.equals(value)) return;
        lastState = value;
        if (value.equals("connected")) {
            lastError = "";
            if (lastDiagnostic.isEmpty())
                diagnosis(org.strongswan.android.rookstride
                    .VpnDiagnosis.of("vpn_transport_ready"));
        }
        record(value);
        getSystemService(NotificationManager.class)
            .notify(notificationId, notification());
    }

    /** Wait for the active network to be a connected VPN; null on timeout or stop. */
    private Network awaitVpnNetwork() {
        // Polls every 100 ms; the underlying test means a VPN seen before an underlay is chosen
        // does not count. A stop, an interrupt (with the flag restored) or 15 seconds passing
        // returns null.
        long deadline = SystemClock.elapsedRealtime() + 15_000;
        ConnectivityManager manager =
            getSystemService(ConnectivityManager.class);
        while (!stopping && SystemClock.elapsedRealtime() < deadline) {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities caps = manager.getNetworkCapabilities(active);
            NetworkInfo info = manager.getNetworkInfo(active);
            if (underlying != null && caps != null &&
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    info != null && info.isConnected())
                return active;
            try { Thread.sleep(100); } catch (InterruptedException closed) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return null;
    }

    private void diagnosis(org.strongswan.android.rookstride.VpnDiagnosis.Result value) {
        // A failure while building the observation leaves the diagnostic empty instead of escaping
        // into the failing path.
        try { lastDiagnostic = value.observation().toString(); }
        catch (Exception unexpected) { lastDiagnostic = ""; }
    }

    protected final void fail(org.strongswan.android.rookstride.VpnDiagnosis.Result value) {
        diagnosis(value);
        failKnown(value.detail);
    }

    /**
     * For free-text errors; the diagnostic becomes the generic unknown one.
     */
    protected final void fail(String detail) {
        diagnosis(org.strongswan.android.rookstride
            .VpnDiagnosis.of("vpn_unknown"));
        failKnown(detail);
    }

    /**
     * Once stopping has begun, later failures are dropped so the first cause stays in lastError;
     * setting "failed" before requestStop keeps requestStop and onDestroy from overwriting the
     * state.
     */
    private void failKnown(String value) {
        if (stopping) return;
        lastError = value;
        lastState = "failed";
        record(value);
        requestStop();
    }

    /**
     * Cancels any earlier check, shows "checking", then tries each HTTPS address in turn on the
     * probe thread until one answers.
     */
    protected final void verifyTraffic() {
        if (stopping) return;
        long revision = cancelTrafficCheck();
        lastError = "";
        lastDiagnostic = "";
        state("checking");
        probes.execute(() -> {
            if (stopping || revision != trafficRevision.get()) return;
            boolean verified = false, routeReady = false;
            // These counts feed VpnDiagnosis.web: DNS and SSL failures are counted apart, other
            // failures only as attempts.
            int attempts = 0, responses = 0, dns = 0, tls = 0;
            try {
                // Waits up to 15 seconds for the VPN network; connections opened through it then
                // carry the requests.
                Network transport = awaitVpnNetwork();
                routeReady = transport != null;
                if (transport == null) record("Check: Android VPN route not ready");
                else for (String address : new String[] {"https://example.com/",
                        "https://www.cloudflare.com/cdn-cgi/trace"}) {
                    // A newer check or a stop abandons the remaining addresses.
                    if (stopping || revision != trafficRevision.get()) break;
                    attempts++;
                    HttpsURLConnection check = null;
                    try {
                        check = (HttpsURLConnection)
                            transport.openConnection(new URL(address));
                        // Published so cancelTrafficCheck or requestStop can disconnect it and
                        // unblock getResponseCode.
                        verification = check;
                        // Redirects are not followed, so a 3xx answer counts as a response on its
                        // own.
                        check.setInstanceFollowRedirects(false);
                        check.setConnectTimeout(8_000);
                        check.setReadTimeout(8_000);
                        check.setUseCaches(false);
                        int status = check.getResponseCode();
                        responses++;
                        record("HTTPS check " + new URL(address).getHost() +
                            ": HTTP " + status);
                        // Any status from 200 to 399 verifies and skips the rest; for example 301
                        // verifies while 403 moves on to the next address.
                        if (status >= 200 && status < 400) {
                            verified = true;
                            break;
                        }
                    } catch (Exception failure) {
                        if (failure instanceof java.net.UnknownHostException) {
                            dns++;
                            record("DNS failed through VPN for " +
                                new URL(address).getHost() + " (UnknownHostException)");
                        } else {
                            if (failure instanceof javax.net.ssl.SSLException) tls++;
                            record("HTTPS check " + new URL(address).getHost() +
                                ": " + failure.getClass().getSimpleName());
                        }
                    } finally {
                        if (check != null) check.disconnect();
                        // Clears the shared reference only if no later check has replaced it.
                        if (verification == check) verification = null;
                    }
                }
            } catch (Exception failure) {
                record("Traffic check: " + failure.getClass().getSimpleName());
            }
            // Reached even when the route was never ready, so a result is reported unless the
            // check is stale or stopping.
            finishTrafficCheck(revision, org.strongswan.android.rookstride
                .VpnDiagnosis.web(routeReady, verified, attempts, dns, tls, responses));
        });
    }

    /**
     * Synchronized with cancelTrafficCheck so a cancel cannot fall between the revision test and
     * the state change; an unverified result keeps the VPN up as limited with the result's detail
     * as the error.
     */
    private synchronized void finishTrafficCheck(long revision,
            org.strongswan.android.rookstride.VpnDiagnosis.Result result) {
        if (stopping || revision != trafficRevision.get()) return;
        diagnosis(result);
        // state("connected") again waits for the VPN network before publishing.
        if (result.code.equals("vpn_web_verified")) state("connected");
        else {
            lastError = result.detail;
            state("limited");
            record("VPN retained after inconclusive traffic check");
        }
    }

    /**
     * Returns the revision the caller's probe must match; bumping stateRevision also drops any
     * connected publish still waiting, and disconnecting the live connection makes its blocked
     * call throw.
     */
    private synchronized long cancelTrafficCheck() {
        long revision = trafficRevision.incrementAndGet();
        stateRevision.incrementAndGet();
        HttpsURLConnection live = verification;
        if (live != null) live.disconnect();
        return revision;
    }

    /**
     * Each call replaces the pending task, so a burst of callbacks within 400 ms leads to one
     * networkChanged.
     */
    private synchronized void scheduleNetworkUpdate() {
        if (stopping || worker.isShutdown()) return;
        if (networkUpdate != null) networkUpdate.cancel(false);
        networkUpdate = worker.schedule(() -> {
            // Before the engine has started this does nothing; startup schedules a fresh update
            // once startEngine returns.
            if (stopping || !engineStarted) return;
            Network transport = underlying;
            // With no underlay the engine's network is forgotten, so the next one chosen, even the
            // same network, counts as a change.
            if (transport == null) {
                engineNetwork = null;
                return;
            }
            if (!Objects.equals(transport, engineNetwork)) {
                // Updated before networkChanged so a rescheduled task compares against the network
                // just applied.
                engineNetwork = transport;
                record("Underlying network changed; restarting VPN transport");
                networkChanged();
                // The underlay changed again meanwhile; schedule another update.
                if (!Objects.equals(transport, underlying))
                    scheduleNetworkUpdate();
            }
        }, 400, TimeUnit.MILLISECONDS);
    }

    /**
     * Rebuilt on each publish; the text follows lastState, and any other state, such as
     * connecting, shows "Connecting…".
     */
    private Notification notification() {
        Intent open = new Intent(this, RookstrideActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent opening = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The Disconnect action sends action "disconnect" back to this service, which
        // onStartCommand treats as a stop.
        PendingIntent disconnecting = PendingIntent.getService(this, 0,
            new Intent(this, getClass()).setAction("disconnect"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String status = lastState.equals("connected") ? "Connected" :
            lastState.equals("limited") ? "Check internet access" :
            lastState.equals("checking") ? "Checking internet…" :
            lastState.equals("reconnecting") ? "Reconnecting…" :
            "Connecting…";
        return new Notification.Builder(this, "rookstride-vpn")
            .setSmallIcon(R.drawable.rook_notification)
            .setContentTitle(name).setContentText(status)
            .setContentIntent(opening).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Disconnect", disconnecting).build())
            .build();
    }

    /**
     * Watches non-VPN networks with internet access; each add, capability change or loss re-runs
     * selectUnderlay on the callback thread.
     */
    private void watchNetworks() {
        connectivity = getSystemService(ConnectivityManager.class);
        networks = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { available.add(network); selectUnderlay(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                if (available.contains(network)) selectUnderlay();
            }
            @Override public void onLost(Network network) { available.remove(network);
                // Losing the current underlay reports reconnecting, cancelling any traffic check,
                // before a replacement is chosen.
                if (network.equals(underlying)) state("reconnecting");
                selectUnderlay(); }

            // Networks whose capabilities are gone or that lack NOT_VPN are skipped, so the VPN
            // never picks itself as its underlay.
            private void selectUnderlay() {
                if (stopping) return;
                    Network next = null; int best = -1;
                    for (Network candidate : available) {
                        NetworkCapabilities caps = connectivity.getNetworkCapabilities(candidate);
                        if (caps == null ||
                                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                            continue;
                        // Validated adds 10, then ethernet 3, Wi-Fi 2, anything else 1; for
                        // example validated Wi-Fi scores 12 and beats unvalidated ethernet at 3.
                        int score = (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0) +
                            (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 3 :
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1);
                        // On a tie, keep the current underlay.
                        if (score > best ||
                                score == best && candidate.equals(underlying)) {
                            next = candidate;
                            best = score;
                        }
                    }
                    // An unchanged winner does nothing, so capability updates that keep the same
                    // choice do not restart the transport.
                    if (Objects.equals(next, underlying)) return;
                    underlying = next;
                    // An empty array tells Android the VPN currently has no underlying network.
                    setUnderlyingNetworks(next == null ? new Network[0] : new Network[] { next });
                    record(next == null ? "Underlying network lost" : "Underlying network selected");
                    scheduleNetworkUpdate();
                }
        };
        // Registered only after the profile loads; onDestroy unregisters it.
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networks);
    }

    /** Decide disconnection before any blocking native stop begins. */
    public final synchronized void requestStop() {
        // Runs once; clearing the desired id first means a later restart with a null intent will
        // not reconnect.
        if (stopping) return;
        journal.desired("");
        ConnectionKeeper.release(this, protocol(), id);
        // Set before any blocking work so every loop and callback that checks stopping ends
        // promptly.
        stopping = true;
        HttpsURLConnection live = verification;
        if (live != null) live.disconnect();
        if (!lastState.equals("failed")) lastState = "stopping";
        record("Disconnecting");
        // stopEngine may block on the worker; the service is stopped on the main thread only
        // afterwards, even if stopEngine throws.
        worker.execute(() -> {
            try { stopEngine(); } finally {
                new Handler(getMainLooper()).post(() -> {
                    stopForeground(true);
                    stopSelf();
                });
            }
        });
    }
    /**
     * Follows the same stop path as a user disconnect.
     */
    @Override public void onRevoke() {
        record("Android revoked the VPN permission or selected another VPN");
        requestStop();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Do not stop the foreground VPN just because the user closed
        // the app task. The explicit notification action still offers
        // a deliberate disconnect path.
        record("App removed from recent apps; VPN service retained");
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // If stopping was not already set, Android destroyed the service without a stop request
        // and the state becomes interrupted.
        boolean explicit = stopping;
        stopping = true;
        if (!lastState.equals("failed"))
            lastState = explicit ? "stopping" : "interrupted";
        record(explicit ? "Service stopping" : "Android destroyed the VPN service");
        // stopEngine is queued ahead of the plain shutdown below, which still lets queued tasks
        // finish.
        if (!worker.isShutdown()) worker.execute(() -> {
            try { stopEngine(); } catch (Exception ignored) {} finally {
                // A newer instance may already have replaced current, in which case this one
                // leaves the shared state alone.
                if (current == this) {
                    if (!lastState.equals("failed") && explicit) {
                        lastState = "disconnected";
                        record("Disconnected");
                    }
                    current = null;
                }
            }
        });
        if (networks != null) try { connectivity.unregisterNetworkCallback(networks); }
            catch (Exception ignored) {}
        // shutdownNow interrupts a running probe, while the worker only stops taking new tasks so
        // the queued stopEngine still runs.
        probes.shutdownNow();
        worker.shutdown();
        super.onDestroy();
    }
}
