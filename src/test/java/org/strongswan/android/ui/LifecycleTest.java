package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.PairController;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

/**
 * A pair of stand-in servers 1 (entry) and 2 (exit), with servers 2 and 3 also saved on their own:
 * its exit or entry is replaced, its management helpers and VPN engines are updated, from PairServer.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
  /** The three servers without the pairs, gateways and updates earlier tests (or this one) left on them. */
  @Before @After public void freshServers() throws Exception {
    for (int n = 1; n <= 3; n++)
      try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
        ssh.execute("rm -rf /etc/rookstride-pair /opt/rookstride-pair /var/lib/rookstride /var/lib/rookstride-single "
            + "/etc/single-vps-vpn /etc/ipsec.conf /usr/local/sbin/rookstride-admin /opt/rookstride /opt/rookstride-single "
            + "/var/lib/rookstride-engine-updates /var/lib/rookstride-helper-updates", null);
      }
    TestHost.install();
  }

  private static Gateway server(int n) throws Exception {
    Gateway g = StandInServers.gateway(n);
    g.data.put("id", UUID.randomUUID().toString()).put("name", "Server " + n).put("remember", true);
    return g;
  }

  /** Saves the pair and servers 2 and 3, installs the pair from PairServer and shows PairServer again. */
  private static RookstrideActivity installed() throws Exception {
    Gateway pair = server(1);
    pair.exit = server(2);
    pair.set("pairId", PairController.newId());
    pair.set("vpnLogin", "alice");
    pair.vpnPassword = InputRules.generatedVpnPassword();
    for (String key : new String[] { "pairEntryProtocol", "pairExitProtocol", "protocol" }) pair.set(key, "awg");
    new Vault(RuntimeEnvironment.getApplication()).write(new ArrayList<>(Arrays.asList(pair, server(2), server(3))));
    RookstrideActivity a = Ui.start(new Intent()).get();
    a.selected = a.find(pair.get("id"));
    a.go("PairServer");
    Ui.click(a, "Install / resume / verify pair");
    done(a);
    return a;
  }

  /** Runs the operation the screen started until it completes, then shows PairServer. */
  private static void done(RookstrideActivity a) {
    ends(a, "complete");
    a.go("PairServer");
  }

  /** Runs the operation the screen started, shown on Progress, until it ends in the given state. */
  private static void ends(RookstrideActivity a, String state) {
    assertEquals(Ui.dialog(), "Progress", a.nav.current());
    Ui.runServices();
    Ui.until(a, () -> !DeploymentService.current().progress.state.equals("running"));
    assertEquals(String.valueOf(DeploymentService.current().error), state, DeploymentService.current().progress.state);
  }

  /** After the app was restarted, Progress's "Check and resume" opens the pair whose record holds the operation. */
  private static RookstrideActivity resumed() throws Exception {
    RookstrideActivity a = Ui.restarted();
    Ui.click(a, "Check and resume");
    assertEquals("PairServer", a.nav.current());
    return a;
  }

  private static JSONObject state(int n) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
      return new JSONObject(ssh.execute("cat /etc/rookstride-pair/state.json", null));
    }
  }

  private static void entryBridgeLeadsTo(int exit) throws Exception {
    assertEquals(state(exit).getString("public_key"), state(1).getJSONObject("peer").getString("public_key"));
  }

  @Test public void anExitReplacementIsAcceptedAndAnotherRolledBack() throws Exception {
    RookstrideActivity a = installed();
    Ui.click(a, "Replace the exit with Server 3");
    Ui.click(a, "Replace exit");
    done(a);
    assertTrue(Ui.text(a), Ui.text(a).contains("Exit replacement: awaiting-acceptance"));
    Ui.click(a, "Accept the replacement exit");
    Ui.click(a, "Accept the replacement exit");
    done(a);
    assertEquals(StandInServers.gateway(3).port(), a.selected.exit.port());
    entryBridgeLeadsTo(3);
    // The new exit's credentials are kept for this session only.
    a.go("ServerSettings");
    Ui.click(a, "Exit SSH settings");
    Ui.click(a, "Remember securely on this phone");
    Ui.click(a, "Save");
    a.onBackPressed();

    Ui.click(a, "Replace the exit with Server 2");
    Ui.click(a, "Replace exit");
    done(a);
    entryBridgeLeadsTo(2);
    // The rollback stops with the entry unreachable; after a restart Progress opens the pair, which offers it again.
    StandInServers.run("stop", 1);
    Ui.click(a, "Roll back to the previous exit");
    ends(a, "needs-attention");
    StandInServers.run("restart", 1);
    a = resumed();
    Ui.click(a, "Roll back to the previous exit");
    done(a);
    assertEquals(StandInServers.gateway(3).port(), a.selected.exit.port());
    assertEquals("rolled-back", a.selected.data.getJSONObject("lastLifecycleOperation").getString("state"));
    entryBridgeLeadsTo(3);
    Ui.click(a, "Refresh server");
    assertNull(Ui.dialog(), Ui.dialog());
  }

  @Test public void anEntryReplacementStagesAndFinishes() throws Exception {
    RookstrideActivity a = installed();
    Ui.click(a, "I will move the entry's public address");
    Ui.click(a, "Replace the entry with Server 3");
    Ui.click(a, "Prepare the replacement entry");
    done(a);
    assertTrue(Ui.text(a), Ui.text(a).contains("Entry replacement: awaiting-endpoint-switch"));
    assertEquals("open", state(3).getString("forwarding"));
    Ui.click(a, "Finish the entry replacement");
    done(a);
    assertEquals(StandInServers.gateway(3).port(), a.selected.port());
    assertEquals("accepted", a.selected.data.getJSONObject("lastEntryMigration").getString("state"));
    assertEquals("retired", state(1).getString("forwarding"));
    assertEquals(state(1).getJSONArray("users").getJSONObject(0).getString("password"),
        state(3).getJSONArray("users").getJSONObject(0).getString("password"));
  }

  /** Gives server n's installed management helper the version named. */
  private static void helper(int n, String version) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
      ssh.execute("sed -i 's/\"bundle\": \"[^\"]*\"/\"bundle\": \"" + version + "\"/' /etc/rookstride-pair/manifest.json", null);
    }
  }

  @Test public void aHelperAndAnEngineUpdateApplyAndFinish() throws Exception {
    RookstrideActivity a = installed();
    for (int n = 1; n <= 2; n++) helper(n, "an older helper");
    Ui.click(a, "Check the management helpers");
    // The exit's helper changes after the review: the update stops, and resumes from Progress once it is back.
    helper(2, "another helper");
    Ui.click(a, "Update helpers");
    ends(a, "needs-attention");
    helper(2, "an older helper");
    a = resumed();
    Ui.click(a, "Resume the helper update");
    done(a);
    assertTrue(Ui.text(a), Ui.text(a).contains("Helper update: verified"));
    Ui.click(a, "Accept the helper update");
    done(a);
    Ui.click(a, "Check the management helpers");
    assertTrue(Ui.dialog(), Ui.dialog().contains("Both management helpers are up to date."));
    Ui.dismiss();

    Ui.click(a, "Check the VPN engines");
    Ui.click(a, "Update the engine awg");
    StandInServers.run("stop", 2);
    Ui.click(a, "Prepare the update");
    ends(a, "needs-attention");
    StandInServers.run("restart", 2);
    a = resumed();
    Ui.click(a, "Resume the engine preparation");
    done(a);
    Ui.click(a, "Apply the engine update");
    done(a);
    assertTrue(Ui.text(a), Ui.text(a).contains("Engine update: awg · verified"));
    Ui.click(a, "Accept the engine update");
    done(a);
    Ui.click(a, "Check the VPN engines");
    assertTrue(Ui.text(a), Ui.text(a).contains("awg: no update"));
  }
}
