/*
 * Runs the native OpenVPN core on its own thread and answers the callbacks it uses to build the
 * VPN interface. openvpnNew creates a builder, the address, route, DNS and MTU callbacks fill it,
 * and openvpnEstablish opens the interface and hands its descriptor to the core. Core events set
 * the connected or reconnecting state, or fail the service with a diagnosis. stopEngine stops the
 * core, waits for its thread and closes the kept copy of the descriptor.
 */
package org.strongswan.android.rookstride.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.json.JSONObject;
import org.strongswan.android.rookstride.VpnDiagnosis;

/** OpenVPN core adapted to Rookstride's profile and TUN lifecycle. */
public final class OpenVpnService extends EngineVpnService {
    /**
     * Replaced on each openvpnNew; the later callbacks assume that call came first.
     */
    private VpnService.Builder tunBuilder;
    private volatile Thread core;
    /**
     * A duplicate of the interface descriptor, needed because the original is detached to the
     * core; closing it in stopEngine releases the service's own hold on the interface.
     */
    private volatile ParcelFileDescriptor tunnelGuard;
    /**
     * Native methods work only after the library is loaded, so stopEngine and networkChanged do
     * nothing while this is false.
     */
    private volatile boolean loaded;

    @Override protected String protocol() { return "openvpn"; }

    @Override
    protected void startEngine(String content) throws Exception {
        NativeProfiles.validate(protocol(), content);
        System.loadLibrary("rook-openvpn");
        loaded = true;
        // A stop requested during validation or loading prevents the core thread from starting.
        if (stopping) return;
        JSONObject credentials = NativeProfiles.openVpnCredentials(content);
        String configuration = NativeProfiles.openVpnConfiguration(content);
        core = new Thread(() -> {
            OpenVpnNative.run(this, configuration,
                credentials.optString("login"), credentials.optString("password"));
            // run returns when the core exits; an exit that no stop caused is reported as a
            // failure.
            if (!stopping) fail("OpenVPN connection ended. View log for status events.");
        }, "rook-openvpn");
        core.start();
    }

    @Override
    protected void stopEngine() {
        if (!loaded) return;
        OpenVpnNative.stop();
        Thread running = core;
        // Skips the join when the core thread is the one stopping, since joining itself would only
        // wait out the full 5 s.
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join(5_000L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        core = null;
        ParcelFileDescriptor guard = tunnelGuard;
        tunnelGuard = null;
        if (guard != null) try { guard.close(); } catch (IOException ignored) {}
    }

    @Override protected void networkChanged() {
        if (loaded) {
            state("reconnecting");
            OpenVpnNative.reconnect();
        }
    }

    // Callbacks from the native core.
    public boolean openvpnNew() {
        try {
            tunBuilder = builder();
            return !stopping;
        } catch (Exception ignored) {
            return false;
        }
    }
    public boolean openvpnMtu(int mtu) {
        try {
            // Clamps into 1280..1500, so 1600 becomes 1500 and 1000 becomes 1280.
            tunBuilder.setMtu(Math.max(1280, Math.min(mtu, 1500)));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    public boolean openvpnAddress(String address, int prefix) {
        try {
            // IPv6 addresses are skipped but reported as accepted so the core goes on; the route
            // and DNS callbacks below do the same.
            if (address.indexOf(':') >= 0) return true;
            tunBuilder.addAddress(address, prefix);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    public boolean openvpnRoute(String address, int prefix) {
        try {
            if (address.indexOf(':') >= 0) return true;
            tunBuilder.addRoute(address, prefix);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    public boolean openvpnDns(String address, int prefix) {
        try {
            if (address.indexOf(':') >= 0) return true;
            tunBuilder.addDnsServer(address);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    public int openvpnEstablish() {
        try {
            if (stopping) return -1;
            // A default IPv4 route sends all IPv4 traffic into the tunnel, whatever routes the
            // core pushed.
            tunBuilder.addRoute("0.0.0.0", 0);
            ParcelFileDescriptor tunnel = tunBuilder.establish();
            if (tunnel == null) return -1;
            ParcelFileDescriptor previous = tunnelGuard;
            tunnelGuard = ParcelFileDescriptor.dup(tunnel.getFileDescriptor());
            // The previous copy is closed only after the new one is stored, so a copy is held at
            // every point.
            if (previous != null) previous.close();
            // Ownership of the original descriptor passes to the core; -1 on any other path tells
            // the core that no interface was made.
            return tunnel.detachFd();
        } catch (Exception ignored) {
            return -1;
        }
    }
    public void openvpnEvent(String name, boolean error) {
        if (stopping) return;
        if (error) {
            // Only names of 1 to 64 uppercase letters, digits and underscores are logged as given;
            // anything else is logged as CORE_ERROR.
            record("OpenVPN: " + (name.matches("[A-Z_0-9]{1,64}") ? name : "CORE_ERROR"));
            fail(VpnDiagnosis.openvpn(name));
        } else if (name.equals("CONNECTED")) state("connected");
        else if (name.equals("RECONNECTING")) state("reconnecting");
    }
}
