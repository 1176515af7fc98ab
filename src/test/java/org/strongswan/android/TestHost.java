package org.strongswan.android;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.strongswan.android.logic.VpnStateService;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Installs the host-side stand-ins for parts of the phone that Robolectric lacks. Idempotent: call
 * it from every @Before that needs them.
 */
public final class TestHost {
  private static Application bound;

  private TestHost() {}

  public static synchronized void install() {
    AndroidKeyStoreProvider.install();
    // Robolectric hands bindService callers a null binder; on a phone they get the service's own.
    Application application = RuntimeEnvironment.getApplication();
    if (bound != application) {
      bound = application;
      HostVpn.install(application);
      Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
          new ComponentName(application, VpnStateService.class),
          Robolectric.setupService(VpnStateService.class).onBind(null));
    }
  }
}
