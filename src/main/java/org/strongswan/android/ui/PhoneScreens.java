package org.strongswan.android.ui;

final class PhoneScreens extends Screens {
  PhoneScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "VPN", "Routing", "Import" };
  }

  @Override void show(String screen) {
    heading(screen);
  }
}
