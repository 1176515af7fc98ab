/*
 * Draws the Home screen: the phone panel, a progress entry while an installation runs or one has
 * been recorded, and buttons to add gateways, set up the phone VPN and read the guide or FAQ.
 */
package org.strongswan.android.ui;

import android.content.Context;
import org.strongswan.android.rookstride.DeploymentService;

/** Home: the way into the app's jobs, with a banner while an installation runs. */
final class HomeScreens extends Screens {
  HomeScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "Home" };
  }

  @Override void show(String screen) {
    heading("Own your route.");
    PhoneScreens.panel(this);
    DeploymentService.Session session = DeploymentService.current();
    // A running deployment shows its phase; otherwise a session or a saved "progress" preference
    // still offers the progress view.
    if (DeploymentService.active())
      button(t("Working · ") + t(session.progress.phase) + t(" · Tap to view"), () -> a.go("Progress"));
    else if (session != null || a.getSharedPreferences("rookstride-deployment", Context.MODE_PRIVATE).contains("progress"))
      button("View installation progress", () -> a.go("Progress"));
    button(a.gateways.isEmpty() ? "Add your first gateway" : "Add another gateway", () -> a.go("Add"));
    // Clearing the selection makes Setup draw the two-server form and VPN target no saved server.
    button("Add a two-server gateway", () -> { a.selected = null; a.go("Setup"); });
    button("VPN on this phone", () -> { a.selected = null; a.go("VPN"); });
    button("Read the field guide", () -> a.go("Guide"));
    button("FAQ", () -> a.go("FAQ"));
  }
}
