/*
 * Robolectric shadows that stand in for Android's VPN, network, descriptor and local-socket
 * classes, backed by real host descriptors from the native host-sockets library. A test's
 * VpnService.Builder.establish() records the builder and has the ConnectivityManager shadow add a
 * VPN network that becomes the active one. It then returns a duplicated host descriptor wrapped as
 * a raw ParcelFileDescriptor. LocalServerSocket and LocalSocket carry plain int descriptors
 * through the native calls, which the fd/descriptor helpers move in and out of FileDescriptor
 * objects. Every path that reaches a native call runs load() first, and state shared across tests
 * lives in static fields.
 */
package org.strongswan.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's VPN plumbing on this host, which Robolectric lacks, as shadows registered in
 * robolectric.properties: VpnService.Builder establishes a tun (a host descriptor) and brings up a
 * VPN network; a Wi-Fi-like network with internet is there for the engines' underlay; the traffic
 * check's two hosts (example.com, the Cloudflare trace) answer from a loopback HTTPS server;
 * descriptors are real host descriptors, and LocalServerSocket / LocalSocket are abstract unix
 * sockets passing descriptors (stubs/native/host-sockets.c).
 */
public final class HostVpn {
  private static boolean loaded;

  private HostVpn() {}

  /**
   * Synchronized, so concurrent first uses load the library once; if loadLibrary throws, the flag
   * stays false and the next call tries again.
   */
  private static synchronized void load() {
    if (!loaded) System.loadLibrary("host-sockets");
    loaded = true;
  }

  /**
   * As their callers use them: listen, accept, dup and peer give a host descriptor or id, negative
   * on failure; receive gives one value followed by any passed descriptors; send gives 1 when the
   * value went out.
   */
  static native int listen(String name);
  static native int accept(int fd);
  static native int peer(int fd);
  static native int uid();
  static native int[] receive(int fd, int timeout);
  static native int send(int fd, int value);
  static native int dup(int fd);
  static native void close(int fd);

  /**
   * Reads FileDescriptor's private int through reflection; no check is made that the descriptor is
   * still open.
   */
  static int fd(FileDescriptor descriptor) {
    return ReflectionHelpers.getField(descriptor, "fd");
  }

  /**
   * Wraps a host descriptor number without taking ownership; whoever receives it must close it.
   */
  static FileDescriptor descriptor(int fd) {
    FileDescriptor descriptor = new FileDescriptor();
    ReflectionHelpers.setField(descriptor, "fd", fd);
    return descriptor;
  }

  /** Records what the engines asked for; the last builder that established a tun is kept. */
  @Implements(VpnService.Builder.class)
  public static class Builder {
    /**
     * Static and overwritten by each establish(), so tests see only the most recent builder.
     */
    public static Builder established;
    @RealObject VpnService.Builder real;
    /**
     * App names are recorded here only; the real builder is returned without them.
     */
    public final List<String> allowed = new ArrayList<>(), disallowed = new ArrayList<>();

    /**
     * The String overloads resolve through InetAddress.getByName, so a hostname would be looked up
     * on the host, and then use the InetAddress overloads.
     */
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
      return real.addAddress(InetAddress.getByName(address), prefix);
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
      return real.addRoute(InetAddress.getByName(address), prefix);
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) throws IOException {
      return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation protected VpnService.Builder addAllowedApplication(String name) {
      allowed.add(name);
      return real;
    }

    @Implementation protected VpnService.Builder addDisallowedApplication(String name) {
      disallowed.add(name);
      return real;
    }

    /**
     * load() comes first because dup is native. The VPN network is added before the descriptor is
     * returned. /dev/null is duplicated so closing the RandomAccessFile leaves the returned copy
     * open: if /dev/null opens as 7, dup gives a new number and only 7 is closed.
     */
    @Implementation protected ParcelFileDescriptor establish() throws IOException {
      load();
      established = this;
      ((Connectivity) Shadow.extract(RuntimeEnvironment.getApplication()
          .getSystemService(ConnectivityManager.class))).vpn();
      try (RandomAccessFile tun = new RandomAccessFile("/dev/null", "rw")) {
        return Descriptor.raw(dup(fd(tun.getFD())));
      }
    }
  }

  @Implements(VpnService.class)
  public static class Service extends ShadowVpnService {
    /**
     * Both calls report success and do nothing, so engine sockets and underlay settings use the
     * host network as it is.
     */
    @Implementation protected boolean protect(int socket) {
      return true;
    }

    @Implementation protected boolean setUnderlyingNetworks(Network[] networks) {
      return true;
    }
  }

  /**
   * The default network stands for the phone's Wi-Fi with internet and is offered to callbacks
   * that ask for a non-VPN network; once a tun is established the VPN network is the active one.
   */
  @Implements(ConnectivityManager.class)
  public static class Connectivity extends ShadowConnectivityManager {
    /**
     * of records which Application created the VPN network, so a later test with a new Application
     * gets the default network again.
     */
    private static Network vpn;
    private static Application of;

    void vpn() {
      // Network id 100 carries TRANSPORT_VPN and lacks NOT_VPN, so requests that demand a non-VPN
      // network do not match it.
      vpn = ShadowNetwork.newInstance(100);
      of = RuntimeEnvironment.getApplication();
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      ((ShadowNetworkCapabilities) Shadow.extract(capabilities)).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
      ((ShadowNetworkCapabilities) Shadow.extract(capabilities)).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
      setNetworkCapabilities(vpn, capabilities);
      addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
          ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Implementation @Override protected Network getActiveNetwork() {
      return vpn != null && of == RuntimeEnvironment.getApplication() ? vpn : super.getActiveNetwork();
    }

    @Implementation @Override
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
      super.registerNetworkCallback(request, callback);
      // Registration happens first, then a NOT_VPN request is handed the default network at once
      // through super, which skips the VPN override above.
      if (request.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) callback.onAvailable(super.getActiveNetwork());
    }
  }

  /** Names resolve on the host; the traffic check's hosts answer from the loopback HTTPS server. */
  @Implements(Network.class)
  public static class Net extends ShadowNetwork {
    private static HttpsServer checks;
    private static SSLContext trust;

    /**
     * Resolves on the host whichever network the call was made on.
     */
    @Implementation protected InetAddress[] getAllByName(String host) throws IOException {
      return InetAddress.getAllByName(host);
    }

    @Implementation protected URLConnection openConnection(URL url) throws Exception {
      if (!Arrays.asList("example.com", "www.cloudflare.com").contains(url.getHost())) return url.openConnection();
      // The server starts lazily, once per JVM, under the class lock.
      synchronized (Net.class) {
        if (checks == null) start();
      }
      HttpsURLConnection connection = (HttpsURLConnection) new URL("https", "127.0.0.1",
          checks.getAddress().getPort(), url.getFile()).openConnection(Proxy.NO_PROXY);
      connection.setSSLSocketFactory(trust.getSocketFactory());
      connection.setHostnameVerifier((host, session) -> true);
      return connection;
    }

    /**
     * keytool makes a two-day EC key pair in a temporary PKCS12 store. The same store gives the
     * server its key and the client its trust, so only this server is accepted. A nonzero keytool
     * exit raises IOException before anything is assigned.
     */
    private static void start() throws Exception {
      File store = new File(Files.createTempDirectory("checks").toFile(), "checks.p12");
      if (new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
          "-keystore", store.getPath(), "-storepass", "checks", "-alias", "checks", "-keyalg", "EC",
          "-dname", "CN=example.com", "-validity", "2").redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
        throw new IOException("keytool failed");
      }
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream input = new FileInputStream(store)) {
        keys.load(input, "checks".toCharArray());
      }
      KeyManagerFactory server = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      server.init(keys, "checks".toCharArray());
      TrustManagerFactory client = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      client.init(keys);
      SSLContext serving = SSLContext.getInstance("TLS");
      serving.init(server.getKeyManagers(), null, null);
      trust = SSLContext.getInstance("TLS");
      trust.init(null, client.getTrustManagers(), null);
      // Port 0 takes a free ephemeral port, read back through getAddress() when redirecting.
      HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(serving));
      https.createContext("/", exchange -> {
        // The length 2 matches the two bytes of "ok", for every path.
        exchange.sendResponseHeaders(200, 2);
        exchange.getResponseBody().write("ok".getBytes());
        exchange.close();
      });
      https.start();
      checks = https;
    }
  }

  /** Descriptors made here hold a raw host descriptor; Robolectric's own file-backed ones stay as they are. */
  @Implements(ParcelFileDescriptor.class)
  public static class Descriptor extends ShadowParcelFileDescriptor {
    @RealObject ParcelFileDescriptor real;
    private boolean raw, done;

    /**
     * A negative number, such as a failed dup, is refused before a ParcelFileDescriptor is made.
     */
    static ParcelFileDescriptor raw(int fd) throws IOException {
      load();
      if (fd < 0) throw new IOException("Bad file descriptor");
      ParcelFileDescriptor made = new ParcelFileDescriptor(descriptor(fd));
      ((Descriptor) Shadow.extract(made)).raw = true;
      return made;
    }

    /**
     * dup and fromFd both duplicate, so the caller's descriptor stays its own and the result is
     * closed separately.
     */
    @Implementation protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
      load();
      return raw(HostVpn.dup(fd(original)));
    }

    @Implementation protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
      load();
      return raw(HostVpn.dup(fd));
    }

    @Implementation @Override protected int getFd() {
      return raw ? fd(getFileDescriptor()) : super.getFd();
    }

    /**
     * Marks the descriptor released without closing it, so ownership of the number passes to the
     * caller and a later close does nothing.
     */
    @Implementation protected int detachFd() {
      int fd = getFd();
      released();
      return fd;
    }

    /**
     * done makes repeated close calls close the host descriptor at most once.
     */
    @Implementation @Override protected void close() throws IOException {
      if (!raw) super.close();
      else if (!done) HostVpn.close(getFd());
      released();
    }

    /** A raw one's real descriptor then counts as closed, so its finalizer leaves the host descriptor alone. */
    private void released() {
      // Sets the framework's private closed flag and closes its guard through reflection; these
      // field names must match the Android jar in use.
      if (raw && !done) {
        ReflectionHelpers.setField(real, "mClosed", true);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
      }
      done = true;
    }
  }

  @Implements(LocalServerSocket.class)
  public static class LocalServer {
    /**
     * Volatile so a close on another thread is seen by accept. close clears fd before the native
     * close, so a later accept throws "Socket closed".
     */
    private volatile int fd = -1;

    /**
     * A negative result from listen is reported as "Address in use".
     */
    @Implementation protected void __constructor__(String name) throws IOException {
      load();
      fd = listen(name);
      if (fd < 0) throw new IOException("Address in use");
    }

    @Implementation protected LocalSocket accept() throws IOException {
      // The accepted host descriptor goes straight into the new socket's shadow; that socket then
      // owns it.
      int peer = fd < 0 ? -1 : HostVpn.accept(fd);
      if (peer < 0) throw new IOException("Socket closed");
      LocalSocket socket = new LocalSocket();
      ((Local) Shadow.extract(socket)).fd = peer;
      return socket;
    }

    @Implementation protected void close() {
      int was = fd;
      fd = -1;
      if (was >= 0) HostVpn.close(was);
    }
  }

  /** A peer of this host user counts as the app's own uid, as the app's worker does on a phone. */
  @Implements(LocalSocket.class)
  public static class Local {
    /**
     * timeout is passed to every receive; received holds the descriptors from the latest read
     * only.
     */
    private int fd = -1, timeout;
    private FileDescriptor[] received;

    @Implementation protected void setSoTimeout(int milliseconds) {
      timeout = milliseconds;
    }

    /**
     * A peer running as this host user is mapped to the app's uid; other uids pass through, with
     * pid and gid given as 0.
     */
    @Implementation protected Credentials getPeerCredentials() {
      int peer = peer(fd);
      return new Credentials(0, peer == uid() ? android.os.Process.myUid() : peer, 0);
    }

    @Implementation protected InputStream getInputStream() {
      return new InputStream() {
        // receive returns the byte first and passed descriptors after it: {65, 9} returns 65 and
        // leaves one descriptor, 9. A read with no descriptors resets received to null.
        @Override public int read() {
          int[] got = receive(fd, timeout);
          received = got.length > 1 ? new FileDescriptor[got.length - 1] : null;
          for (int i = 1; i < got.length; i++) received[i - 1] = descriptor(got[i]);
          return got[0];
        }
      };
    }

    @Implementation protected FileDescriptor[] getAncillaryFileDescriptors() {
      return received;
    }

    @Implementation protected OutputStream getOutputStream() {
      return new OutputStream() {
        @Override public void write(int value) throws IOException {
          // Any result other than 1 is treated as a broken pipe.
          if (send(fd, value) != 1) throw new IOException("Broken pipe");
        }
      };
    }

    @Implementation protected void close() {
      if (fd >= 0) HostVpn.close(fd);
      fd = -1;
    }
  }

  /** Points the app's native library folder at the build's, where librook-routes.so is. */
  static void install(Context context) {
    // Overwrites the app's nativeLibraryDir with the first entry of java.library.path, so it must
    // be called before the app loads its native libraries.
    context.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
  }
}
