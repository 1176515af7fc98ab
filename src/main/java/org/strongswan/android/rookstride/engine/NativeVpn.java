/*
 * Maps a protocol name to one of four engines, asks that engine's content provider for status,
 * recheck and disconnect through ContentResolver.call, and launches the matching foreground
 * service. All calls share a process-wide generation counter and an in-memory map of failed
 * statuses. Every disconnect or start bumps the counter, which cancels any start that is still
 * polling. A stored failure hides the provider's answer until disconnect clears it. start first
 * disconnects all engines, then polls on the main thread until none reports a live service or
 * active state, and only then starts the service.
 */
package org.strongswan.android.rookstride.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.strongswan.android.rookstride.SingleProtocols;

/**
 * Frontend for the native VPN engines. Exposes the engine daemons' status
 * through their content providers.
 */
public final class NativeVpn {
    public static final class Status {
        public final boolean present;
        public final boolean desired;
        public final String id;
        public final String state;
        public final String error;
        public final String log;
        public final String diagnostic;
        /**
         * A null bundle, as returned for a failed provider call, gives a disconnected, absent
         * status with empty strings; missing keys get the same defaults.
         */
        Status(Bundle bundle) {
            present = bundle != null && bundle.getBoolean("service", false);
            desired = bundle != null && bundle.getBoolean("desired", false);
            id = bundle == null ? "" : bundle.getString("id", "");
            state = bundle == null ? "disconnected" : bundle.getString("state", "disconnected");
            error = bundle == null ? "" : bundle.getString("error", "");
            log = bundle == null ? "" : bundle.getString("log", "");
            diagnostic = bundle == null ? "" : bundle.getString("diagnostic", "");
        }
        /**
         * True only when the engine reports the caller's id and a state that isActive accepts; a
         * matching id with "failed" or "disconnected" gives false.
         */
        public boolean active(String expectedId) {
            return id.equals(expectedId) && NativeVpn.isActive(state);
        }
    }

    /**
     * Bumped by every disconnect and start; a pending start compares its own value with this one
     * and quits once a later call has changed it.
     */
    private static final AtomicLong generation = new AtomicLong();
    /**
     * Keyed by engine; an entry here is returned by rawStatus instead of asking the provider,
     * until disconnect removes it.
     */
    private static final Map<String, Bundle> errors = new ConcurrentHashMap<>();

    /**
     * "stopping" counts as active, so start keeps waiting for an interface that is still closing;
     * "interrupted", "failed" and "disconnected" do not.
     */
    public static boolean isActive(String state) {
        return state.equals("connecting") || state.equals("connected") || state.equals("reconnecting")
            || state.equals("checking") || state.equals("limited") || state.equals("stopping");
    }

    public static Status status(Context context, String protocol) {
        String engine = engine(protocol);
        Status status = rawStatus(context, engine);
        // An interrupted engine that ConnectionKeeper still wants for this id is shown as
        // reconnecting; the built status keeps only id and log, so present and desired read false
        // and error is empty.
        if (status.state.equals("interrupted") && ConnectionKeeper.wants(engine, status.id)) {
            Bundle reconnect = new Bundle();
            reconnect.putString("id", status.id);
            reconnect.putString("state", "reconnecting");
            reconnect.putString("log", status.log);
            status = new Status(reconnect);
        }
        return status;
    }

    static Status rawStatus(Context context, String protocol) {
        String engine = engine(protocol);
        // A stored failure wins even when the provider would report something else.
        if (errors.containsKey(engine)) return new Status(errors.get(engine));
        try {
            return new Status(context.getContentResolver()
                .call(uri(context, engine), "status", null, null));
        } catch (Exception e) {
            // Any failure, including an unsupported engine rejected by uri or an absent provider,
            // reads as a disconnected engine that is not present.
            return new Status(null);
        }
    }

    static Class<?> serviceClass(String protocol) {
        switch (engine(protocol)) {
            case "routes": return RoutesVpnService.class;
            case "awg": return AwgVpnService.class;
            case "xray": return XrayVpnService.class;
            case "openvpn": return OpenVpnService.class;
            // Reached for any protocol that engine() does not map to one of the four engines, so
            // start fails here before anything is disconnected.
            default: throw new IllegalArgumentException("Unsupported engine");
        }
    }

    /**
     * Stores a failed status that rawStatus reports for this engine until disconnect removes it.
     */
    static void startError(String engine, String id) {
        Bundle status = new Bundle();
        status.putString("id", id);
        status.putString("state", "failed");
        status.putString("error", "Open Rookstride and reconnect. Android did not allow a background restart.");
        errors.put(engine, status);
    }

    public static void recheck(Context context, String protocol) {
        try {
            context.getContentResolver().call(uri(context, protocol), "recheck", null, null);
        } catch (Exception ignored) {}
    }

    /**
     * "xhttp" goes to xray, protocols whose SingleProtocols entry is a worker share the routes
     * engine, and any other name passes through unchanged, to be checked by uri or serviceClass.
     */
    private static String engine(String protocol) {
        if (protocol.equals("xhttp")) return "xray";
        return SingleProtocols.from(protocol).worker() ? "routes" : protocol;
    }

    private static Uri uri(Context context, String protocol) {
        String engine = engine(protocol);
        if (!engine.equals("awg") && !engine.equals("xray")
            && !engine.equals("openvpn") && !engine.equals("routes")) {
            throw new IllegalArgumentException("Unsupported engine");
        }
        return Uri.parse("content://" + context.getPackageName() + ".engine." + engine);
    }

    public static void disconnect(Context context, String protocol) {
        String engine = engine(protocol);
        // Bumping the counter first stops a start that is still waiting on the main thread from
        // launching a service after this disconnect.
        generation.incrementAndGet();
        errors.remove(engine);
        ConnectionKeeper.release(context, engine, "");
        try {
            context.getContentResolver().call(uri(context, engine), "disconnect", null, null);
        } catch (Exception ignored) {}
    }

    public static void disconnectAll(Context context) {
        for (String engine : new String[] {"awg", "xray", "openvpn", "routes"}) {
            disconnect(context, engine);
        }
    }

    /** Starts only after the previous VPN interface has been closed. */
    public static void start(Context context, String protocol, String id) {
        String engine = engine(protocol);
        Class<?> service = serviceClass(engine);
        disconnectAll(context);
        // disconnectAll has already bumped the counter four times; this value is taken after those
        // bumps, so only a call made after start returns can cancel the poll.
        long request = generation.incrementAndGet();
        Handler handler = new Handler(Looper.getMainLooper());
        // About 47 polls at 150 ms fit in the 7 s window before start gives up.
        long deadline = SystemClock.elapsedRealtime() + 7000L;
        handler.post(new Runnable() {
            @Override public void run() {
                if (request != generation.get()) return;
                boolean retiring = false;
                for (String name : new String[] {"awg", "xray", "openvpn", "routes"}) {
                    Status status = status(context, name);
                    // Any engine with a running service or an active state, including one still
                    // stopping, keeps the new start waiting.
                    retiring |= status.present || isActive(status.state);
                }
                if (!retiring || SystemClock.elapsedRealtime() >= deadline) {
                    try {
                        // The deadline passed while an engine was still retiring; throwing sends
                        // this case to the same failure handling as a refused service start.
                        if (retiring) throw new IllegalStateException();
                        ConnectionKeeper.begin(context, engine, id);
                        context.startForegroundService(new Intent(context, service)
                            .setAction("connect").putExtra("id", id));
                    } catch (RuntimeException failed) {
                        // The failure is kept in errors so status reports "failed" with this
                        // message, and the keeper claim taken by begin is released.
                        Bundle status = new Bundle();
                        status.putString("id", id);
                        status.putString("state", "failed");
                        status.putString("error", "Could not start the VPN. Keep Rookstride open and try again.");
                        errors.put(engine, status);
                        ConnectionKeeper.release(context, engine, id);
                    }
                    return;
                }
                // Runs this same runnable again; the generation check at its top ends the loop if
                // another start or disconnect happens in the meantime.
                handler.postDelayed(this, 150L);
            }
        });
    }
}
