package org.strongswan.android.ui;

final class SetupScreens extends Screens {
  SetupScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "Setup", "Progress" };
  }

  @Override void show(String screen) {
    heading(screen);
  }
}
