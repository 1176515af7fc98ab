package org.strongswan.android.logic;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.strongswan.android.data.VpnProfile;

/**
 * Stands in for the phone's IKEv2 daemon, the native engine that negotiates IKE and runs the
 * tunnel. It checks what it can on this host: that the profile has its password, that the server
 * certificate it pins is saved, that the gateway's name resolves and that a route to it exists.
 * Then it reports the connection up, without negotiating IKE or building a tunnel. It answers with
 * the daemon's error names.
 */
final class IkeDaemon {
    private IkeDaemon() {
    }

    /** Blocks until the profile is up: returns NO_ERROR or the error name. */
    static String initiate(VpnProfile profile) {
        if (profile.getPassword() == null || profile.getPassword().isEmpty()) {
            return "PASSWORD_MISSING";
        }
        if (profile.getCertificateAlias() != null && TrustedCertificateManager.getInstance()
                .getCACertificateFromAlias(profile.getCertificateAlias()) == null) {
            return "CERTIFICATE_UNAVAILABLE";
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(profile.getGateway());
        } catch (UnknownHostException e) {
            return "LOOKUP_FAILED";
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(address,
                    profile.getPort() == null ? 500 : profile.getPort()));
        } catch (IOException e) {
            return "UNREACHABLE";
        }
        return "NO_ERROR";
    }
}
