/*
 * Drives the main activity through navigation: it moves among the main destinations and keeps the
 * current one across recreation. It also covers Back, the redirect when no server is chosen, and
 * the progress extra on both a launch intent and a new intent.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  @Test public void startsOnHomeAndMovesBetweenMainDestinations() {
    ActivityController<RookstrideActivity> controller = Ui.start(new Intent());
    RookstrideActivity a = controller.get();
    assertEquals("Home", a.nav.current());
    for (String main : new String[] { "Servers", "Routing", "Stories", "AppSettings" }) {
      Ui.click(a, main);
      assertEquals(main, a.nav.current());
    }
    Ui.click(a, "Guide");
    assertEquals("Guide", a.nav.current());
    // Recreation replaces the activity instance, so the activity is fetched again before Guide is
    // checked.
    controller.recreate();
    a = controller.get();
    Ui.settle(a);
    assertEquals("Guide", a.nav.current());
    // Back from Guide returns to the last main destination, AppSettings, and Back on Home finishes
    // the activity.
    a.onBackPressed();
    assertEquals("AppSettings", a.nav.current());
    Ui.click(a, "Home");
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void serverScreensNeedASelectedServer() {
    RookstrideActivity a = Ui.start(new Intent()).get();
    // A fresh start has no selected server, so asking for People lands on Servers.
    a.go("People");
    assertEquals("Servers", a.nav.current());
  }

  @Test public void progressNotificationOpensProgress() {
    ActivityController<RookstrideActivity> controller =
        Ui.start(new Intent().putExtra("rookstride.progress", true));
    assertEquals("Progress", controller.get().nav.current());
    Ui.click(controller.get(), "Servers");
    // The extra also works when it arrives as a new intent after the activity has moved to
    // Servers.
    controller.newIntent(new Intent().putExtra("rookstride.progress", true));
    assertEquals("Progress", controller.get().nav.current());
  }
}
