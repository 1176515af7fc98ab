package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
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
  /** Both servers without the pair or single gateway an earlier test left on them. */
  @Before public void freshServers() throws Exception {
    for (int n = 1; n <= 2; n++)
      try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
        ssh.execute("rm -rf /etc/rookstride-pair /opt/rookstride-pair /var/lib/rookstride /var/lib/rookstride-single "
            + "/etc/single-vps-vpn /etc/ipsec.conf /usr/local/sbin/rookstride-admin /opt/rookstride /opt/rookstride-single", null);
      }
    TestHost.install();
  }

  /** Fills the two-server form, asks to install it and trusts both SSH identities. */
  private static RookstrideActivity install() throws Exception {
    RookstrideActivity a = Ui.start(new Intent()).get();
    Ui.installPair(a);
    Ui.click(a, "Trust this server");
    Ui.click(a, "Trust this server");
    return a;
  }

  @Test public void pairReplacesAReviewedGatewayReportsReadyAndResetsOnlyWithThePhrase() throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(2))) {
      ssh.execute("mkdir -p /etc/single-vps-vpn && touch /etc/single-vps-vpn/network.env", null);
    }
    RookstrideActivity a = install();
    assertTrue(Ui.dialog(), Ui.dialog().contains("Entry Fresh nodes\n\nExit Single-server"));
    Ui.click(a, "Delete pair data");
    assertEquals("Progress", a.nav.current());
    Ui.runServices();
    Ui.until(a, () -> DeploymentService.current().progress.state.equals("complete"));
    a.go("PairServer");
    assertTrue(Ui.text(a).contains("Ready · IPv4 exit 127.0.0.1"));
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
      assertFalse(probe.getBoolean("pair_helper") || probe.getBoolean("gateway"));
    }
  }

  @Test public void twoServersWithTheSameMachineIdAreRefused() throws Exception {
    String own;
    try (Ssh first = new Ssh(StandInServers.gateway(1)); Ssh second = new Ssh(StandInServers.gateway(2))) {
      own = second.execute("cat /etc/machine-id", null);
      second.execute("cat > /etc/machine-id", first.execute("cat /etc/machine-id", null) + "\n");
    }
    try {
      RookstrideActivity a = install();
      assertTrue(Ui.dialog(), Ui.dialog().contains("Choose two different servers."));
      assertTrue(new Vault(RuntimeEnvironment.getApplication()).read().isEmpty());
    } finally {
      try (Ssh second = new Ssh(StandInServers.gateway(2))) {
        second.execute("cat > /etc/machine-id", own + "\n");
      }
    }
  }
}
