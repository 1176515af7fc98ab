package org.strongswan.android.ui;

final class GatewayScreens extends Screens {
  GatewayScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "Protocols", "Settings" };
  }

  @Override void show(String screen) {
    heading(screen.equals("Settings") ? a.selected.get("name") : screen);
    if (screen.equals("Settings")) {
    for (String next : new String[] { "Protocols", "People", "Sessions", "Activity", "Administrators",
        "VPN", "ServerSettings" }) button(next, () -> a.go(next));
    button("Check installation", () -> a.go("Setup"));
    }
  }
}
