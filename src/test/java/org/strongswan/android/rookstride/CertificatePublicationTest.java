/*
 * Tests CertificatePublication in two ways. publishNative must refuse to replace a file that
 * already exists. stage must make a certificate findable in LocalCertificateStore under its alias
 * until cleanup removes it.
 */
package org.strongswan.android.rookstride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.system.OsConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.security.LocalCertificateStore;

@RunWith(RobolectricTestRunner.class)
public class CertificatePublicationTest {
  /**
   * A base64-encoded X.509 certificate, parsed in the second test.
   */
  private static final String CERTIFICATE = "MIIBezCCASGgAwIBAgIUaVg1kYEWc/4Sbg9fSh+/IsHioiwwCgYIKoZIzj0EAwIw"
      + "EzERMA8GA1UEAwwIdnBuLnRlc3QwHhcNMjYxMjE2MTExNzAxWhcNMzYxMjEzMTExNzAxWjATMREwDwYDVQQDDAh2"
      + "cG4udGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHXAV4fKfHkI4E89rb7Y9r8jjCjg6H0DZ5mRipkyjvmU"
      + "UAY5YJS7PmCh39dC2U/ap+Xwb8N4quyv1GBZhoedS3OjUzBRMB0GA1UdDgQWBBRW16hJPQ7YQ0b2z8we5sfs92q+"
      + "ETAfBgNVHSMEGDAWgBRW16hJPQ7YQ0b2z8we5sfs92q+ETAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gA"
      + "MEUCIFVJjyYa1Qb5hcGomd9NCD1fsr/RpHjcV8TeD1UCLcEXAiEAqhKvOpzTl9ni8cDe8WFaNfk6s+jLTTpdslr9d05RDKY=";

  @Test public void renameRefusesAnExistingTarget() throws Exception {
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    File from = new File(files, "from"), to = new File(files, "to");
    Files.write(from.toPath(), new byte[] {1});
    Files.write(to.toPath(), new byte[] {2});
    // publishNative returns an errno value rather than throwing. Since the target already exists,
    // it returns EEXIST; the target keeps its byte and the source stays in place.
    assertEquals(OsConstants.EEXIST, CertificatePublication.publishNative(from, to));
    assertArrayEquals(new byte[] {2}, Files.readAllBytes(to.toPath()));
    assertTrue(from.exists());
  }

  @Test public void publishedCertificateIsFoundByItsAliasUntilCleanedUp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
    LocalCertificateStore store = new LocalCertificateStore();
    // The alias comes from the store itself, so the lookups after staging and cleanup use the same
    // key the store would compute.
    String alias = store.getCertificateAlias(certificate);
    // The fourth field is the hex SHA-256 of the certificate's encoding, so it matches the
    // certificate passed to stage.
    ConnectionBundleImport.Asset asset = new ConnectionBundleImport.Asset(
        UUID.randomUUID().toString(), "ikev2", alias, ConnectionBundleImport.hex(
            MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())),
        true, UUID.randomUUID().toString());
    CertificatePublication publication = new CertificatePublication(context);
    publication.stage(asset, certificate);
    // Calling stage alone is enough to make the certificate findable.
    assertEquals(certificate, store.getCertificate(alias));
    publication.cleanup(asset, false);
    // After cleanup(asset, false), the alias no longer resolves.
    assertNull(store.getCertificate(alias));
  }
}
