/*
 * Robolectric tests of adding servers, re-trusting a changed or reset SSH identity, and reordering
 * and renaming saved servers. Each test drives the activity through Ui by button and field texts.
 * It then checks what a new Vault reads back through saved(), not only what the screen shows.
 * Identity tests compare the fingerprint stored on the gateway record with the entry that
 * ServerIdentityPins holds for the same server.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.ServerIdentityPins;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
  /** Opens Add from Home and fills it in for stand-in server 3 with the given password. */
  private static RookstrideActivity add(RookstrideActivity a, String password) throws Exception {
    // Ui.add goes through Home only when Add is not the current screen, so this helper works both
    // on a fresh start and on a form still open after a failed attempt.
    Ui.add(a, StandInServers.gateway(3), password);
    return a;
  }

  private static List<Gateway> saved() throws Exception {
    // A new Vault is built on each call, so each assertion sees what the Vault holds at that
    // moment rather than the activity's in-memory list.
    return new Vault(RuntimeEnvironment.getApplication()).read();
  }

  @Test public void addsAServerOnceItsIdentityIsTrustedAndItsPasswordWorks() throws Exception {
    RookstrideActivity a = add(Ui.start(new Intent()).get(), "wrong password");
    // The fingerprint prompt comes before any sign-in, so even a wrong password first meets the
    // trust question.
    assertTrue(Ui.dialog().startsWith("Verify your server\nSHA256:"));
    Ui.click(a, "Trust this server");
    assertTrue(Ui.dialog(), Ui.dialog().startsWith("Server sign-in was rejected\n127.0.0.1 answered but rejected administrator sign-in."));
    // A rejected sign-in must leave nothing saved.
    assertTrue(saved().isEmpty());
    Ui.dismiss();
    // No trust prompt is answered on this retry: the identity trusted in the first attempt is
    // expected to stay pinned, and the flow goes straight to Setup.
    add(a, StandInServers.gateway(3).sshPassword);
    assertEquals("Setup", a.nav.current());
    Gateway added = saved().get(0);
    assertEquals("My gateway", added.get("name"));
    assertEquals(StandInServers.gateway(3).sshPassword, added.sshPassword);
    assertEquals(new ServerIdentityPins(a).get(StandInServers.gateway(3)), added.get("fingerprint"));
    // The newly saved gateway also becomes the selected one.
    assertEquals(added.get("id"), a.selected.get("id"));
  }

  @Test public void aChangedIdentityIsAcceptedOnlyAfterReview() throws Exception {
    TestHost.install();
    Gateway server = StandInServers.gateway(3);
    // A made-up pin in the same "SHA256:" plus 43 characters shape as a real one, so the key the
    // server presents no longer matches.
    String old = "SHA256:" + "A".repeat(43);
    ServerIdentityPins pins = new ServerIdentityPins(RuntimeEnvironment.getApplication());
    pins.remember(server, old);
    RookstrideActivity a = add(Ui.start(new Intent()).get(), server.sshPassword);
    assertTrue(Ui.dialog().contains("SSH identity changed\nRookstride stopped before sending credentials."));
    assertTrue(Ui.dialog().contains("Saved: " + old + "\n\nPresented: SHA256:"));
    // Cancelling must keep the old pin untouched and save no gateway.
    Ui.click(a, "Cancel");
    assertTrue(saved().isEmpty());
    assertEquals(old, pins.get(server));
    add(a, server.sshPassword);
    // Trusting on the retry replaces the pin, and the new pin is copied onto the saved record.
    Ui.click(a, "Trust this server");
    assertEquals("Setup", a.nav.current());
    assertNotEquals(old, pins.get(server));
    assertEquals(pins.get(server), saved().get(0).get("fingerprint"));
  }

  @Test public void afterAnIdentityResetTheNextConnectionReviewsItAndPinsItOnTheSameRecord() throws Exception {
    Gateway server = StandInServers.gateway(3);
    RookstrideActivity a = add(Ui.start(new Intent()).get(), server.sshPassword);
    Ui.click(a, "Trust this server");
    // The control panel's read and Setup's check each meet the reset identity.
    for (String next : new String[] { "Settings", "Setup" }) {
      a.go("ServerSettings");
      // Clicked twice: Ui.button looks in an open dialog first, so when the first press opens one,
      // the second press hits its button with the same text.
      Ui.click(a, "Reset saved SSH identity");
      Ui.click(a, "Reset saved SSH identity");
      // A reset clears the record's fingerprint to an empty string but keeps the gateway itself.
      assertEquals("", saved().get(0).get("fingerprint"));
      a.go(next);
      Ui.settle(a);
      assertTrue(Ui.dialog(), Ui.dialog().startsWith("Verify your server\nMy gateway\nSHA256:"));
      Ui.click(a, "Trust this server");
      // Trusting must update the existing record rather than add a second one.
      assertEquals(1, saved().size());
      assertEquals(new ServerIdentityPins(a).get(server), saved().get(0).get("fingerprint"));
    }
    // After both passes Setup's check has connected and shows the server's SSH status.
    assertTrue(Ui.text(a), Ui.text(a).contains("SSH works · ubuntu 24.04"));
  }

  @Test public void reorderAndRenameAreSaved() throws Exception {
    TestHost.install();
    ArrayList<Gateway> two = new ArrayList<>();
    for (String host : new String[] { "first.example", "second.example" })
      two.add(new Gateway(new JSONObject().put("id", host).put("name", host).put("host", host)));
    new Vault(RuntimeEnvironment.getApplication()).write(two);
    RookstrideActivity a = Ui.start(new Intent()).get();
    Ui.click(a, "Servers");
    // Ui.button returns the first match in view order, so this is the first row's "↓", moving
    // first.example below second.example.
    Ui.click(a, "↓");
    assertEquals("second.example", saved().get(0).get("host"));
    Ui.click(a, "first.example");
    a.go("ServerSettings");
    Ui.type(a, "Gateway name", "Frankfurt");
    Ui.click(a, "Save");
    // The renamed server now sits at index 1, and the new name is stored under "serverName".
    assertEquals("Frankfurt", saved().get(1).get("serverName"));
    a.onBackPressed();
    a.onBackPressed();
    assertTrue(Ui.text(a).contains("second.example\n↑\n↓\n✕\nFrankfurt\n"));
    // Idling lets the list lay out, so the widths read below are measured values.
    Ui.settle(a);
    // On the 320 dp screen each row shows the server's name, wider than its three buttons beside it together.
    int used = 0;
    for (String view : new String[] { "↑", "↓", "✕" }) used += Ui.button(a, view).getWidth();
    int name = Ui.button(a, "Frankfurt").getWidth();
    // The failure message shows both widths; the row must also fit inside the content view's
    // width.
    assertTrue(name + " px beside " + used, name > used && name + used <= a.content.getWidth());
  }
}
