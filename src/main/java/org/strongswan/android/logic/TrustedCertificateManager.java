package org.strongswan.android.logic;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.security.LocalCertificateStore;

/**
 * The server certificates IKEv2 connections trust, by alias. Each is loaded once, found or not,
 * until reset().
 */
public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private final Map<String, X509Certificate> loaded = new HashMap<>();

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /** The certificate saved under this alias, or null. */
    public synchronized X509Certificate getCACertificateFromAlias(String alias) {
        if (!loaded.containsKey(alias)) {
            loaded.put(alias, new LocalCertificateStore().getCertificate(alias));
        }
        return loaded.get(alias);
    }

    /** Drops what was loaded, so certificates saved since are seen. */
    public synchronized void reset() {
        loaded.clear();
    }
}
