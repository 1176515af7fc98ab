package org.strongswan.android.ui;

final class HelpScreens extends Screens {
  HelpScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "AppSettings", "Guide", "FAQ", "Stories" };
  }

  @Override void show(String screen) {
    heading(screen);
    if (screen.equals("AppSettings")) {
      button("Guide", () -> a.go("Guide"));
      button("FAQ", () -> a.go("FAQ"));
      button("Import", () -> a.go("Import"));
    }
  }
}
