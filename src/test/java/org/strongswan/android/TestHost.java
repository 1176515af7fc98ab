package org.strongswan.android;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Installs the host-side stand-ins for parts of the phone that Robolectric lacks. Idempotent: call
 * it from every @Before that needs them.
 */
public final class TestHost {
  private TestHost() {}

  public static synchronized void install() {
    AndroidKeyStoreProvider.install();
  }
}
