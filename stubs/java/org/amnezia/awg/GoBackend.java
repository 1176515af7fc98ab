// Stand-in for the AmneziaWG Go backend (amneziawg-go behind org.amnezia.awg.GoBackend, normally in
// the app's native library). It runs no tunnel: each handle keeps the interface name and the
// UAPI settings it was turned on with, and reports a handshake with the peer
// renewed every 120 s (as WireGuard rekeys) once a peer with an endpoint is configured. The tun
// descriptor is left to its owner: nothing here reads or closes it. No transport socket is open,
// so awgGetSocketV4/V6 return -1.
package org.amnezia.awg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private static final Map<Integer, Tunnel> tunnels = new ConcurrentHashMap<>();
    private static int next;

    private static final class Tunnel {
        final String name;
        final String settings;
        final long started = System.currentTimeMillis() / 1000;

        Tunnel(String name, String settings) {
            this.name = name;
            this.settings = settings;
        }
    }

    /** Returns a handle, or -1 for a descriptor or settings it cannot use. */
    public static synchronized int awgTurnOn(String ifName, int tunFd, String settings) {
        if (tunFd < 0 || settings == null || !settings.startsWith("private_key=")) return -1;
        for (Tunnel tunnel : tunnels.values()) if (tunnel.name.equals(ifName)) return -1;
        int handle = next++;
        tunnels.put(handle, new Tunnel(ifName, settings));
        return handle;
    }

    public static int awgGetSocketV4(int handle) {
        return -1;
    }

    public static int awgGetSocketV6(int handle) {
        return -1;
    }

    /** The UAPI "get" text: the settings given, plus the last handshake when the peer has an endpoint. */
    public static String awgGetConfig(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        if (tunnel == null) return null;
        long now = System.currentTimeMillis() / 1000;
        long handshake = tunnel.settings.contains("\nendpoint=") ? now - (now - tunnel.started) % 120 : 0;
        return tunnel.settings + "last_handshake_time_sec=" + handshake + "\nlast_handshake_time_nsec=0\n";
    }

    public static void awgTurnOff(int handle) {
        tunnels.remove(handle);
    }
}
