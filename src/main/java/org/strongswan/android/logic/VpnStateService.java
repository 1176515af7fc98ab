package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;

/**
 * The IKEv2 connection of this phone: the profile it runs, its state and the error the last
 * attempt ended with, by the daemon's error name (NO_ERROR, PASSWORD_MISSING,
 * CERTIFICATE_UNAVAILABLE, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE). Screens bind
 * to it and read it; it keeps running while a connection is wanted.
 */
public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private VpnProfile profile;
    private State state = State.DISABLED;
    private String error = "NO_ERROR";
    /* counts connect/disconnect calls, so the result of an abandoned attempt is dropped */
    private int attempt;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized VpnProfile getProfile() {
        return profile;
    }

    public synchronized State getState() {
        return state;
    }

    /** The error name of the last attempt; NO_ERROR unless it failed. */
    public synchronized String getErrorState() {
        return error;
    }

    /** Connects this profile (with its password set) in place of any current one. */
    public synchronized void connect(VpnProfile profile) {
        int current = ++attempt;
        this.profile = profile;
        state = State.CONNECTING;
        error = "NO_ERROR";
        startService(new Intent(this, VpnStateService.class));
        new Thread(() -> finished(current, IkeDaemon.initiate(profile))).start();
    }

    private synchronized void finished(int current, String result) {
        if (current != attempt) {
            return;
        }
        error = result;
        state = result.equals("NO_ERROR") ? State.CONNECTED : State.DISABLED;
        if (state == State.DISABLED) {
            stopSelf();
        }
    }

    public synchronized void disconnect() {
        attempt++;
        profile = null;
        state = State.DISABLED;
        error = "NO_ERROR";
        stopSelf();
    }
}
