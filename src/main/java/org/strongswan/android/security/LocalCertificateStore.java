package org.strongswan.android.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * The phone's private server certificates: DER files filesDir/certificate-<hex>, where hex is the
 * SHA-1 of the DER encoding and the alias is "local:" + hex.
 */
public class LocalCertificateStore {
    private final File files = StrongSwanApplication.getInstance().getFilesDir();

    public String getCertificateAlias(X509Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            return "local:" + String.format("%040x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Read from its file on every call; null when there is no such certificate. */
    public X509Certificate getCertificate(String alias) {
        if (alias == null || !alias.matches("local:[a-f0-9]{40}")) {
            return null;
        }
        File file = new File(files, "certificate-" + alias.substring(6));
        try (InputStream input = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(input);
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }
}
