// Stand-in for the gomobile build of libXray (org.rookstride.engine.xray.libXray.LibXray: the Xray
// core and tun2socks, normally Go code behind libgojni.so). It moves no traffic: it checks the
// configuration it gets, keeps the running state and returns "" on success or an error text, as
// the Go functions do.
package org.rookstride.engine.xray.libXray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static ProtectCallback protection;
    private static String core;
    private static String tun2socks;

    public static synchronized String registerProtection(ProtectCallback callback) {
        if (callback == null) return "protection callback is nil";
        protection = callback;
        return "";
    }

    /** Accepts an Xray JSON configuration with at least one inbound and one outbound. */
    public static synchronized String startMemory(String configuration) {
        if (core != null) return "xray is already running";
        try {
            JSONObject config = new JSONObject(configuration);
            JSONArray inbounds = config.getJSONArray("inbounds");
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                inbound.getString("protocol");
                if (inbound.getInt("port") < 1 || inbound.getInt("port") > 65535) return "bad inbound port";
            }
            if (inbounds.length() == 0 || config.getJSONArray("outbounds").length() == 0) {
                return "xray needs an inbound and an outbound";
            }
            config.getJSONArray("outbounds").getJSONObject(0).getString("protocol");
        } catch (Exception e) {
            return "invalid xray config: " + e.getMessage();
        }
        core = configuration;
        return "";
    }

    /** Accepts a socks5:// proxy and the fd:// device of the descriptor it is given. */
    public static synchronized String startTun2Socks(Tun2SocksConfig config, int fd) {
        if (tun2socks != null) return "tun2socks is already running";
        if (fd < 0 || !("fd://" + fd).equals(config.device)) return "device does not name the tun descriptor";
        if (config.proxy == null || !config.proxy.matches("socks5://([^:@/]+:[^@/]+@)?[^:/]+:[0-9]{1,5}")) {
            return "unsupported proxy";
        }
        tun2socks = config.proxy;
        return "";
    }

    public static synchronized String stopTun2Socks() {
        tun2socks = null;
        return "";
    }

    public static synchronized String stopMemory() {
        core = null;
        return "";
    }
}
