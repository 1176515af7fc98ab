/*
 * Builds one PEM bundle from every certificate in the Android system CA key store, in sorted alias
 * order, and fails when the result is empty or larger than 450000 characters.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

/** Exports the phone's trusted CA certificates as PEM text. */
public final class PublicTrustRoots {
  private PublicTrustRoots() {}

  public static String read() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidCAStore");
    store.load(null, null);
    ArrayList<String> aliases = Collections.list(store.aliases());
    // Sorting aliases makes the bundle's order the same for the same store contents.
    Collections.sort(aliases);
    StringBuilder bundle = new StringBuilder();
    for (String alias : aliases) {
      Certificate certificate = store.getCertificate(alias);
      if (certificate == null) continue;
      bundle.append("-----BEGIN CERTIFICATE-----\n")
          .append(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded()))
          .append("\n-----END CERTIFICATE-----\n");
    }
    if (bundle.length() == 0 || bundle.length() > 450000) throw new IOException("The phone’s trusted certificate store is unavailable");
    return bundle.toString();
  }
}
