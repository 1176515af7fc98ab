package org.strongswan.android.ui;

final class PairScreens extends Screens {
  PairScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "PairServer" };
  }

  @Override void show(String screen) {
    heading(a.selected.get("name"));
    for (String next : new String[] { "People", "Sessions", "Activity", "Administrators",
        "VPN", "ServerSettings" }) button(next, () -> a.go(next));
    button("Check installation", () -> a.go("Setup"));
  }
}
