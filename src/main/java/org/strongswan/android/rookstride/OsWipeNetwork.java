/*
 * Refuses disk-wipe work unless the device's active network is a direct, non-VPN link. `source`
 * reads a `State` snapshot of the active network, `requireDirect` throws `IllegalStateException`
 * when there is no snapshot or it shows a VPN, and `beforeLaunch` applies that check for three
 * actions only.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class OsWipeNetwork {
    /**
     * Lets the static `source` field be swapped, for example for one returning a fixed `State`,
     * without touching `ConnectivityManager`.
     */
    interface Source { State read(Context context); }
    static final class State {
        final boolean vpn;
        final boolean notVpn;
        State(boolean vpn, boolean notVpn) {
            this.vpn = vpn;
            this.notVpn = notVpn;
        }
    }
    /**
     * Volatile so a replaced reader is seen by every thread. Yields null when
     * `ConnectivityManager` is unavailable or the active network has no capabilities.
     */
    static volatile Source source = context -> {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity == null ? null : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities == null ? null : new State(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
    };
    private OsWipeNetwork() {}
    public static void requireDirect(Context context) { requireDirect(source.read(context)); }
    static void requireDirect(State state) {
        if (state == null) throw new IllegalStateException("Connect directly through Wi-Fi, mobile data or Ethernet before reviewing a disk wipe.");
        // Both flags are checked: `vpn=false` with `notVpn=false` still throws, so a network must
        // positively carry `NOT_VPN` to pass.
        if (state.vpn || !state.notVpn) throw new IllegalStateException("Disconnect the current VPN before wiping these servers. Use your network directly, verify SSH access and review the disks again.");
    }
    static void beforeLaunch(Context context, String action, boolean configured) {
        // Skips the network read when `configured` is true or the action is anything else;
        // `action` must be non-null since `equals` is called on it.
        if (!configured && (action.equals("os") || action.equals("paired-os") || action.equals("paired-restore"))) requireDirect(context);
    }
}
