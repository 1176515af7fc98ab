/*
 * Installs a two-server gateway through the app's Setup form and checks what follows. The entry's
 * users, sessions and usage history are changed from People and Activity, and a phone connects
 * with the entry's login. A delegated administrator adds a user. The pair replaces a single-server
 * gateway found on the exit and resets only on the exact phrase. Two servers sharing a machine ID
 * are refused. Each test starts and ends with both servers stripped of pair and single-gateway
 * files and of administrator access.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

/** A two-server gateway on stand-in servers 1 (entry) and 2 (exit), set up from Setup's form. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
  @Before public void freshServers() throws Exception {
    // The cleanup that runs after each test also runs first, so leftovers from an earlier run
    // cannot affect this one; TestHost.install follows once both servers are bare.
    clear();
    TestHost.install();
  }

  /** Both servers without a pair, a single gateway or administrator access, before and after each test. */
  @After public void clear() throws Exception {
    for (int n = 1; n <= 2; n++) {
      // rm -rf does not fail on missing paths, so clearing a server that is already bare still
      // succeeds.
      try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
        ssh.execute("rm -rf /etc/rookstride-pair /opt/rookstride-pair /var/lib/rookstride-single /opt/rookstride-single", null);
      }
      AdminScreensTest.removeAccess(n);
    }
  }

  /** Fills the two-server form, asks to install it and trusts both SSH identities. */
  private static RookstrideActivity install() throws Exception {
    RookstrideActivity a = Ui.start(new Intent()).get();
    Ui.installPair(a);
    // One trust click for each of the two servers' SSH identities.
    Ui.click(a, "Trust this server");
    Ui.click(a, "Trust this server");
    return a;
  }

  /** Installs the pair on the fresh nodes to its end. */
  private static RookstrideActivity installed() throws Exception {
    RookstrideActivity a = install();
    Ui.runServices();
    // Waits for any outcome, success or failure, so the assertion below can report the state it
    // ended in.
    Ui.until(a, () -> !DeploymentService.current().progress.state.equals("running"));
    // The phase is the assertion's message, so a failed install reports how far it got.
    assertEquals(DeploymentService.current().progress.phase, "complete", DeploymentService.current().progress.state);
    return a;
  }

  /** The entry's users as login: password, and its usage history choice, from its node state. */
  private static String entryState() throws Exception {
    // Maps each login in the node's users array to its password and appends the statistics flag,
    // giving text such as {"alice":"…"} false, which the tests match against.
    JSONObject node = ReinstallTest.node(1), users = new JSONObject();
    for (int i = 0; i < node.getJSONArray("users").length(); i++)
      users.put(node.getJSONArray("users").getJSONObject(i).getString("login"),
          node.getJSONArray("users").getJSONObject(i).getString("password"));
    return users + " " + node.getBoolean("statistics");
  }

  /** People, Sessions and Activity of the pair change its entry, which keeps the usage history the install turned on. */
  @Test public void theEntryKeepsThePairsUsersSessionsAndUsageHistory() throws Exception {
    RookstrideActivity a = installed();
    a.go("Activity");
    assertFalse(Ui.text(a), Ui.text(a).contains("Monthly history is disabled"));
    a.go("People");
    Ui.click(a, "Refresh access");
    assertTrue(Ui.text(a), Ui.text(a).contains("alice · alice\nOffline"));
    Ui.addAccess(a, "Bob", "bob");
    Ui.click(a, "Done");
    // A login added on People reaches the entry's node state after Done, mapped with no password
    // yet.
    assertTrue(entryState(), entryState().contains("\"bob\":\"\""));
    Ui.click(a, "Manage bob");
    Ui.click(a, "Revoke this login");
    Ui.click(a, "Revoke this login");
    Ui.dismiss();
    AdminScreensTest.sessionEndsInHistoryUntilItIsOff(a, 1, "/etc/rookstride-pair/sessions.json");
    // After both revoke clicks and the history helper, only alice remains, with the password the
    // app holds for the selected server, and statistics reads false.
    assertEquals("{\"alice\":\"" + a.selected.vpnPassword + "\"} false", entryState());
  }

  /** VPN gets the entry's login profile for this phone, which connects through the pair. */
  @Test public void theEntrysLoginConnectsThisPhoneThroughThePair() throws Exception {
    RookstrideActivity a = installed();
    a.go("VPN");
    Ui.click(a, "Connect as alice");
    PhoneScreensTest.useAndConnect(a, "AmneziaWG 3.1 · alice");
  }

  /** A phone enrolled as the pair's delegated administrator connects as the entry's login, then lists and adds its users. */
  @Test public void aDelegatedAdministratorManagesTheEntrysUsers() throws Exception {
    RookstrideActivity owner = installed();
    owner.go("Administrators");
    Ui.click(owner, "Enable administrator access");
    // The owner's invitation opens as an ACTION_VIEW intent in a second activity, which acts as
    // the delegate's phone.
    RookstrideActivity phone = Ui.start(new Intent(Intent.ACTION_VIEW, AdminScreensTest.invitation(owner))).get();
    Ui.click(phone, "Accept invitation");
    phone.go("VPN");
    // Unlike the owner, the delegate types the login before Get profile.
    Ui.type(phone, "VPN login", "alice");
    Ui.click(phone, "Get profile");
    PhoneScreensTest.useAndConnect(phone, "AmneziaWG 3.1 · alice");
    phone.go("People");
    Ui.click(phone, "Refresh access");
    assertTrue(Ui.text(phone), Ui.text(phone).contains("alice · alice\n"));
    Ui.addAccess(phone, "Bob", "bob");
    // The delegate's addition reaches the entry's node state just as the owner's does.
    assertTrue(entryState(), entryState().contains("\"bob\":\"\""));
    Ui.click(phone, "Share VPN profile");
    Ui.click(phone, "Connect as bob");
    // bob is now offered among the logins for this phone.
    assertTrue(Ui.text(phone), Ui.text(phone).contains("Choose VPN login for this phone\nbob\n"));
  }

  @Test public void pairReplacesAReviewedGatewayReportsReadyAndResetsOnlyWithThePhrase() throws Exception {
    // An empty network.env under /etc/single-vps-vpn on server 2 is what makes the review below
    // name the exit as Single-server.
    try (Ssh ssh = new Ssh(StandInServers.gateway(2))) {
      ssh.execute("mkdir -p /etc/single-vps-vpn && touch /etc/single-vps-vpn/network.env", null);
    }
    RookstrideActivity a = install();
    assertTrue(Ui.dialog(), Ui.dialog().contains("Entry Fresh nodes\n\nExit Single-server"));
    // Confirming the review goes straight to Progress.
    Ui.click(a, "Delete pair data");
    assertEquals("Progress", a.nav.current());
    Ui.runServices();
    Ui.until(a, () -> DeploymentService.current().progress.state.equals("complete"));
    a.go("PairServer");
    assertTrue(Ui.text(a).contains("Ready · IPv4 exit 127.0.0.1"));
    // The lowercase phrase is refused with a dialog, which is dismissed before retrying with the
    // exact uppercase phrase, so the match is case-sensitive.
    for (String typed : new String[] { "delete pair", "DELETE PAIR" }) {
      Ui.click(a, "Reset both VPN nodes");
      Ui.type(a, "Type DELETE PAIR", typed);
      Ui.click(a, "Delete pair data");
      if (typed.equals("delete pair")) {
        assertTrue(Ui.dialog(), Ui.dialog().contains("Type DELETE PAIR to confirm removal"));
        Ui.dismiss();
      }
    }
    assertTrue(Ui.dialog(), Ui.dialog().contains("Both nodes reset. Ubuntu and SSH retained."));
    assertTrue(Ui.text(a).contains("Fresh nodes · ready to install"));
    try (Ssh ssh = new Ssh(StandInServers.gateway(2))) {
      JSONObject probe = ssh.probe();
      // Server 2 is probed afterwards: neither the pair helper nor a gateway may be left.
      assertFalse(probe.getBoolean("pair_helper") || probe.getBoolean("gateway"));
    }
  }

  @Test public void twoServersWithTheSameMachineIdAreRefused() throws Exception {
    String own;
    // Keeps server 2's own machine ID for the finally block, then writes server 1's ID over it;
    // the second argument of execute feeds cat's input.
    try (Ssh first = new Ssh(StandInServers.gateway(1)); Ssh second = new Ssh(StandInServers.gateway(2))) {
      own = second.execute("cat /etc/machine-id", null);
      second.execute("cat > /etc/machine-id", first.execute("cat /etc/machine-id", null) + "\n");
    }
    try {
      RookstrideActivity a = install();
      assertTrue(Ui.dialog(), Ui.dialog().contains("Choose two different servers."));
      // Refusal saves neither server: the vault stays empty.
      assertTrue(new Vault(RuntimeEnvironment.getApplication()).read().isEmpty());
    } finally {
      try (Ssh second = new Ssh(StandInServers.gateway(2))) {
        second.execute("cat > /etc/machine-id", own + "\n");
      }
    }
  }
}
