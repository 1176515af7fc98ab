/*
 * Opens download connections bound to one Android Network with no proxy, and refuses a network
 * that has lost internet capability. active picks the current default network and allows one
 * fallback lookup. When that network is a VPN, fallback hands a bound socket to the app's engine
 * content providers; the first that reports itself present must protect the socket and name a
 * different network. That network becomes a second transport that looks for no further fallback
 * and requires a non-VPN network.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

final class ArtifactNetwork implements ArtifactDownloader.Transport {
    private final Context context;
    private final ConnectivityManager connectivity;
    private final Network network;
    /**
     * True only for the transport from active; it enables fallback, and when false it makes open
     * demand a non-VPN network.
     */
    private final boolean mayFindOwnedFallback;
    private ArtifactNetwork(Context context, Network selected,
                            boolean mayFindFallback) throws IOException {
        this.context = context.getApplicationContext();
        connectivity = this.context
                .getSystemService(ConnectivityManager.class);
        network = selected;
        mayFindOwnedFallback = mayFindFallback;
        // Construction fails if the chosen network already lacks internet capability.
        requireNetwork(false);
    }

    static ArtifactDownloader.Transport active(Context context) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // A missing ConnectivityManager is treated like having no active network.
        Network active = manager == null ? null : manager.getActiveNetwork();
        if (active == null)
            throw new IOException("This phone has no active network for public component downloads.");
        return new ArtifactNetwork(context, active, true);
    }

    private NetworkCapabilities requireNetwork(boolean needNotVpn)
            throws IOException {
        // Capabilities are read again on each call, so a network that disconnected since it was
        // chosen is refused.
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(network);
        if (capabilities == null || !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || (needNotVpn && !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) {
            throw new IOException("The selected public component download network is no longer available.");
        }
        return capabilities;
    }

    @Override
    public HttpsURLConnection open(URL location) throws IOException {
        requireNetwork(!mayFindOwnedFallback);
        // Proxy.NO_PROXY keeps traffic on this network instead of sending it through a system
        // proxy.
        URLConnection connection = network.openConnection(location, Proxy.NO_PROXY);
        // Only https URLs yield an HttpsURLConnection; anything else is refused before connecting.
        if (!(connection instanceof HttpsURLConnection))
            throw new IOException("Public components require a secure HTTPS connection.");
        return (HttpsURLConnection) connection;
    }

    // When the active network is a VPN, asks the app's engines to protect a socket and name the underlying network.
    @Override
    public ArtifactDownloader.Transport fallback() throws IOException {
        // A fallback transport never looks for another one, so a download uses at most two
        // transports.
        if (!mayFindOwnedFallback) return null;
        NetworkCapabilities selected = requireNetwork(false);
        if (!selected.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null;
        try (Socket socket = new Socket()) {
            // Binding to an ephemeral port creates the underlying socket so it has a descriptor to
            // pass on.
            socket.bind(new InetSocketAddress(0));
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket)) {
                // Engines are asked in this order; a provider that returns null or reports present
                // as false is skipped.
                for (String module : new String[]{"awg", "xray", "openvpn",
                        "routes"}) {
                    // Each call gets its own duplicate, closed after the call, while the original
                    // descriptor stays open for the next engine.
                    try (ParcelFileDescriptor duplicate = descriptor.dup()) {
                        Bundle input = new Bundle();
                        input.putParcelable("socket", duplicate);
                        Bundle output = context.getContentResolver().call(
                                Uri.parse("content://" + context.getPackageName()
                                        + ".engine." + module), "protect", null, input);
                        if (output == null || !output.getBoolean("present")) continue;
                        // The first present engine decides: if it could not protect the socket,
                        // the search ends with an error instead of trying the next engine.
                        if (!output.getBoolean("protected"))
                            throw new IOException("The VPN's public component control connection is unavailable.");
                        Network fallback = output.getParcelable("network");
                        // The named network must differ from the VPN network, or the fallback pass
                        // would use the same route.
                        if (fallback == null || fallback.equals(network))
                            throw new IOException("The VPN has no independent public component control network.");
                        return new ArtifactNetwork(context, fallback, false);
                    }
                }
                // No engine reported itself present, so there is no fallback.
                return null;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as a provider call throwing a runtime exception, are wrapped as
            // IOException.
            throw new IOException("The public component control network could not be checked.", e);
        }
    }
}
