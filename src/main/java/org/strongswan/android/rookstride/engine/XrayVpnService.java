/*
 * Runs Xray inside the app process and routes the VPN interface into it through tun2socks.
 * startEngine registers socket protection, builds the Xray config around a random loopback SOCKS
 * port and credentials, starts Xray, then establishes the interface and hands it to tun2socks with
 * that same proxy address. A network change only re-checks traffic.
 */
package org.strongswan.android.rookstride.engine;

import android.os.ParcelFileDescriptor;

import go.Seq;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

import org.json.JSONObject;
import org.rookstride.engine.xray.libXray.LibXray;
import org.rookstride.engine.xray.libXray.Tun2SocksConfig;

public final class XrayVpnService extends EngineVpnService {
    /**
     * Set before any LibXray call so stopEngine stops the library whenever startEngine got that
     * far, even after a later failure.
     */
    private volatile boolean loaded;
    private volatile boolean running;

    @Override protected String protocol() { return "xray"; }
    @Override protected boolean acceptsProtocol(String value) { return value.equals("xray") || value.equals("xhttp"); }

    @Override protected void startEngine(String raw) throws Exception {
        Seq.setContext(getApplicationContext());
        loaded = true;
        // Sockets Xray opens are handed to protectSocket by descriptor number.
        check(LibXray.registerProtection(target -> protectSocket((int) target)));
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = socket.getLocalPort(); }
        String user = UUID.randomUUID().toString().replace("-", "");
        String password = UUID.randomUUID().toString().replace("-", "");
        JSONObject config = NativeProfiles.xray(raw, port, user, password);
        JSONObject endpoint = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // The first vnext address of the first outbound is replaced by its resolved IP, so Xray
        // gets a literal address instead of a host name.
        endpoint.put("address", InetAddress.getByName(endpoint.getString("address")).getHostAddress());
        if (stopping) return;
        check(LibXray.startMemory(config.toString()));
        running = true;
        try (ParcelFileDescriptor descriptor = builder().addAddress("10.254.254.1", 30).addDnsServer("1.1.1.1").addDnsServer("9.9.9.9").addRoute("0.0.0.0", 0).establish()) {
            if (descriptor == null) throw new IOException("VPN interface unavailable");
            Tun2SocksConfig tun = new Tun2SocksConfig();
            tun.setMTU(1280);
            tun.setProxy("socks5://" + user + ":" + password + "@127.0.0.1:" + port);
            tun.setLogLevel("silent");
            // Ownership of the raw descriptor passes to tun2socks, so closing the wrapper at the
            // end of the try block leaves the interface open.
            int fd = descriptor.detachFd();
            tun.setDevice("fd://" + fd);
            String error = LibXray.startTun2Socks(tun, fd);
            // tun2socks did not take the descriptor, so it is closed here with the interface.
            if (error != null && !error.isEmpty()) ParcelFileDescriptor.adoptFd(fd).close();
            check(error);
        }
        verifyTraffic();
    }

    private void check(String error) throws IOException {
        if (error != null && !error.isEmpty()) throw new IOException("Xray engine could not start");
    }

    /**
     * Nothing is restarted here, unlike the worker engine; traffic is only checked again.
     */
    @Override protected void networkChanged() { if (running) verifyTraffic(); }

    @Override protected void stopEngine() {
        if (!loaded) return;
        LibXray.stopTun2Socks();
        LibXray.stopMemory();
        running = false;
    }
}
