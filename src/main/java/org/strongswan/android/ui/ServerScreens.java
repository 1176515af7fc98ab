package org.strongswan.android.ui;

import org.strongswan.android.rookstride.Gateway;

final class ServerScreens extends Screens {
  ServerScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "Servers", "Add", "ServerSettings" };
  }

  @Override void show(String screen) {
    heading(screen.equals("Servers") ? "Gateways" : screen);
    if (screen.equals("Servers")) {
      for (Gateway g : a.gateways) button(g.get("name"), () -> open(g));
      button("Add another gateway", () -> a.go("Add"));
      button("Add a two-server gateway", () -> { a.selected = null; a.go("Setup"); });
    }
  }

  /** Selects a saved server and opens its control panel. */
  void open(Gateway g) {
    a.selected = g;
    a.go(g.isPair() ? "PairServer" : "Settings");
  }
}
