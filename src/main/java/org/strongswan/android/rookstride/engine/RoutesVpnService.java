/*
 * Runs a native worker executable as a local SOCKS5 proxy and feeds the VPN interface into it
 * through tun2socks. startEngine resolves the server's IPv4 address, opens an abstract local
 * socket on which protectDescriptors protects sockets the worker hands over, picks a loopback port
 * and random credentials, and then startWorker launches the worker and waits for that port. Only
 * after the worker answers is the interface established and given to tun2socks, which reaches the
 * worker with the same port and credentials. On a network change only the worker is restarted,
 * keeping the port and credentials so tun2socks keeps its proxy.
 */
package org.strongswan.android.rookstride.engine;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;

import go.Seq;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.rookstride.engine.xray.libXray.LibXray;
import org.rookstride.engine.xray.libXray.Tun2SocksConfig;
import org.strongswan.android.rookstride.SingleProtocols;

public final class RoutesVpnService extends EngineVpnService {
    private LocalServerSocket protector;
    /**
     * Set by startWorker and cleared by stopWorker; volatile because the lifecycle thread compares
     * it with the process it waits on to tell a requested stop from an unexpected exit.
     */
    private volatile Process process;
    /**
     * True once tun2socks owns the interface; it gates network-change restarts and whether
     * stopEngine stops tun2socks.
     */
    private boolean tunStarted;
    private String content;
    private String endpoint;
    private String method;
    /**
     * The "@" form of the abstract local socket name, passed to the worker so it can reach
     * protectDescriptors.
     */
    private String protection;
    private String user;
    private String password;
    /**
     * Loopback port of the worker's SOCKS5 listener, kept across worker restarts.
     */
    private int port;

    @Override protected String protocol() { return "routes"; }
    @Override protected boolean acceptsProtocol(String value) { return SingleProtocols.from(value).worker(); }

    @Override protected void startEngine(String raw) throws Exception {
        JSONObject config = new JSONObject(raw);
        method = config.getString("protocol");
        content = raw;
        NativeProfiles.workerProfile(method, raw);
        InetAddress[] addresses = underlying.getAllByName(config.getString("server"));
        endpoint = "";
        // Only the first IPv4 result is used and IPv6 results are skipped, so a host with only
        // IPv6 addresses fails here.
        for (InetAddress address : addresses) if (address instanceof Inet4Address) { endpoint = address.getHostAddress(); break; }
        if (endpoint.isEmpty()) throw new IOException("No IPv4 server address");
        String name = "rookstride-" + UUID.randomUUID();
        protection = "@" + name;
        protector = new LocalServerSocket(name);
        Thread guard = new Thread(this::protectDescriptors, "VPN socket protection");
        guard.setDaemon(true);
        guard.start();
        // Binding port 0 lets the system choose a free port, which is released again when the try
        // block closes the socket so the worker can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = socket.getLocalPort(); }
        user = UUID.randomUUID().toString().replace("-", "");
        password = UUID.randomUUID().toString().replace("-", "");
        startWorker();
        // A stop requested while the worker was starting ends here, before any interface is
        // established.
        if (stopping) return;
        Seq.setContext(getApplicationContext());
        try (ParcelFileDescriptor descriptor = builder().addAddress("10.254.254.1", 30).addDnsServer("1.1.1.1").addDnsServer("9.9.9.9").addRoute("0.0.0.0", 0).establish()) {
            if (descriptor == null) throw new IOException("VPN interface unavailable");
            Tun2SocksConfig tun = new Tun2SocksConfig();
            tun.setMTU(1280);
            tun.setProxy("socks5://" + user + ":" + password + "@127.0.0.1:" + port);
            tun.setLogLevel("silent");
            // detachFd hands the raw descriptor to tun2socks, so closing the ParcelFileDescriptor
            // at the end of the try block leaves the interface open.
            int fd = descriptor.detachFd();
            tun.setDevice("fd://" + fd);
            String startTunError = LibXray.startTun2Socks(tun, fd);
            if (startTunError != null && !startTunError.isEmpty()) {
                // tun2socks did not take the descriptor, so it is closed here with the interface.
                ParcelFileDescriptor.adoptFd(fd).close();
                throw new IOException("VPN interface could not start");
            }
            tunStarted = true;
        }
        verifyTraffic();
    }

    private void protectDescriptors() {
        while (!stopping) {
            LocalServerSocket server = protector;
            if (server == null) break;
            try (LocalSocket socket = server.accept()) {
                socket.setSoTimeout(5000);
                // Connections from another uid are dropped without reading, so only processes
                // running as this app can have sockets protected.
                if (socket.getPeerCredentials().getUid() != getApplicationInfo().uid) continue;
                // The descriptors arrive as ancillary data with the byte read here; end of stream
                // skips the connection.
                if (socket.getInputStream().read() < 0) continue;
                FileDescriptor[] files = socket.getAncillaryFileDescriptors();
                // Acknowledge only when exactly one descriptor arrived and every received one was protected.
                boolean accepted = underlying != null && files != null && files.length == 1;
                if (files != null) for (FileDescriptor file : files) {
                    // The duplicate is protected and closed by the try, and the received
                    // descriptor is closed in finally, so neither stays open here whatever
                    // protectSocket returns.
                    try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(file)) {
                        accepted = protectSocket(duplicate.getFd()) && accepted;
                    } finally {
                        try { Os.close(file); } catch (Exception ignored) { }
                    }
                }
                // Without this acknowledgement the try block just closes the connection.
                if (accepted) { socket.getOutputStream().write(1); socket.getOutputStream().flush(); }
            } catch (Exception ignored) { if (!stopping) record("Transport protection channel interrupted"); }
        }
    }

    private void startWorker() throws Exception {
        JSONObject config = new JSONObject(content);
        endpoint = "";
        if (underlying == null) throw new IOException("No underlying network");
        // Resolved through underlying on every start, so a restart after a network change reaches
        // the server over the current network.
        for (InetAddress address : underlying.getAllByName(config.getString("server"))) if (address instanceof Inet4Address) { endpoint = address.getHostAddress(); break; }
        if (endpoint.isEmpty()) throw new IOException("No IPv4 server address");
        JSONObject worker = NativeProfiles.worker(method, content, port, user, password, protection, endpoint);
        File binary = new File(getApplicationInfo().nativeLibraryDir, "librook-routes.so");
        if (!binary.isFile() || !binary.canExecute()) throw new IOException("VPN runtime unavailable");
        // Merging stderr into stdout lets the single drain thread below keep the worker from
        // blocking on a full pipe.
        Process running = new ProcessBuilder(binary.getAbsolutePath()).redirectErrorStream(true).start();
        process = running;
        // Closing stdin after the JSON config gives the worker end of input.
        try (OutputStream stream = running.getOutputStream()) {
            stream.write(worker.toString().getBytes(StandardCharsets.UTF_8));
        }
        Thread output = new Thread(() -> { try (InputStream stream = running.getInputStream()) { byte[] ignored = new byte[2048]; while (stream.read(ignored) >= 0); } catch (IOException ignored) { } }, "VPN worker output");
        output.setDaemon(true);
        output.start();
        // Each readiness attempt is a TCP connect with a 200 ms timeout followed by a 100 ms
        // pause, repeated until 15 s pass, the process exits or a stop begins.
        long deadline = SystemClock.elapsedRealtime() + 15000L;
        boolean ready = false;
        while (!stopping && running.isAlive() && SystemClock.elapsedRealtime() < deadline) {
            try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", port), 200); ready = true; break; } catch (IOException ignored) { }
            Thread.sleep(100);
        }
        if (!ready) {
            if (!running.isAlive()) record("VPN worker exit code " + running.exitValue());
            throw new IOException("VPN worker did not become ready");
        }
        record("Protected VPN worker ready");
        Thread lifecycle = new Thread(() -> {
            // process == running is checked on both threads so an exit caused by stopWorker or a
            // replaced worker does not call fail; the second check catches a stop that began while
            // the task was queued.
            try { running.waitFor(); if (!stopping && process == running) this.worker.execute(() -> { if (!stopping && process == running) fail("The VPN worker stopped. Reconnect to try again."); }); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }, "VPN worker lifecycle");
        lifecycle.setDaemon(true);
        lifecycle.start();
    }

    private void stopWorker() {
        Process current = process;
        // Clearing process before destroying it tells the lifecycle thread that this exit was
        // requested.
        process = null;
        if (current == null) return;
        current.destroy();
        // The worker gets up to 6 s to exit after destroy, then a forced kill with 2 s more.
        try { if (!current.waitFor(6, TimeUnit.SECONDS)) { current.destroyForcibly(); current.waitFor(2, TimeUnit.SECONDS); } }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); current.destroyForcibly(); }
    }

    @Override protected void networkChanged() {
        if (!tunStarted || stopping) return;
        state("reconnecting");
        stopWorker();
        // The interface and tun2socks stay up; only the worker behind the same port and
        // credentials is replaced.
        try { startWorker(); verifyTraffic(); }
        catch (Exception error) { fail("Could not reconnect the VPN after the network changed."); }
    }

    @Override protected void stopEngine() {
        stopWorker();
        // Closing the server makes a blocked accept throw, and nulling protector ends the
        // protection loop.
        if (protector != null) { try { protector.close(); } catch (IOException ignored) { } protector = null; }
        if (tunStarted) { LibXray.stopTun2Socks(); tunStarted = false; }
        content = null; password = null;
    }
}
