package org.strongswan.android.rookstride;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The installers support Ubuntu 24.04, the one release the app's texts name ("a fresh Ubuntu 24.04
 * VPS", "Use two distinct fresh Ubuntu 24.04 nodes").
 */
final class UbuntuCompatibility {
  private UbuntuCompatibility() {}

  /**
   * probe is Ssh.probe(): os is the os-release ID, version its VERSION_ID. Both pair engines
   * (modern or not) name the same release, so modern selects no other.
   */
  static void require(JSONObject probe, boolean modern) throws IOException {
    if (!probe.optString("os").equals("ubuntu") || !probe.optString("version").equals("24.04"))
      throw new IOException("Use Ubuntu 24.04 on both nodes");
  }
}
