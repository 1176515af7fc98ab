/*
 * Drives the Protocols and Settings screens for server 3 through RookstrideActivity. Each test
 * follows a DeploymentService run until its progress reaches a given state, then checks the
 * phone's records through ServerProtocols or the server's files over Ssh. clean() runs before and
 * after every test: it wipes STATE on the server and saves server 3 as the phone's only server,
 * keeping its id. Each test then starts an activity and selects the server by that id. install()
 * opens Protocols, clicks an install button, requires Progress to show and runs the services, and
 * the tests wait on state().
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.ServerProtocols;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

/** Protocols and Settings of a single server, stand-in server 3. */
@RunWith(RobolectricTestRunner.class)
public class GatewayScreensTest {
  /**
   * Includes the fail-single marker, so a failure one test forces does not leak into the next.
   */
  private static final String STATE = "/var/lib/rookstride-single /opt/rookstride-single /opt/rookstride-routes "
      + "/var/lib/rookstride /var/lib/rookstride-reset /etc/rookstride-stand-in/fail-single /etc/single-vps-vpn "
      + "/etc/ipsec.conf /usr/local/sbin/rookstride-admin /opt/rookstride";
  private String id;

  /**
   * Opens one Ssh session per command and closes it once the output is returned.
   */
  private static String server(String command) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(3))) {
      return ssh.execute(command, null);
    }
  }

  /** Server 3 without protocols or gateways installed by these tests, saved on this phone. */
  @Before @After public void clean() throws Exception {
    server("rm -rf " + STATE);
    Gateway g = StandInServers.gateway(3);
    g.set("name", "Stand-in");
    g.data.put("remember", true);
    // The id is kept because each test starts a fresh activity and selects the server again.
    id = g.get("id");
    TestHost.install();
    new Vault(RuntimeEnvironment.getApplication()).write(new ArrayList<>(Collections.singletonList(g)));
  }

  private static String state() {
    DeploymentService.Session session = DeploymentService.current();
    // Returns "" when no session exists yet, so waits calling equals() on it do not fail before
    // the service starts.
    return session == null ? "" : session.progress.state;
  }

  /** Opens Protocols for the server. */
  private RookstrideActivity protocols() {
    RookstrideActivity a = Ui.start(new Intent()).get();
    a.selected = a.find(id);
    a.go("Protocols");
    // Settles the screen so its text and buttons are ready for clicks.
    Ui.settle(a);
    return a;
  }

  /** Opens Protocols for the server and starts installing the protocol. */
  private RookstrideActivity install(String title) {
    RookstrideActivity a = protocols();
    Ui.click(a, "Install " + title);
    // Starting an install must switch to Progress before the services run.
    assertEquals("Progress", a.nav.current());
    Ui.runServices();
    return a;
  }

  @Test public void protocolInstallEndsCompleteAndIsRecordedOnTheServersRecords() throws Exception {
    RookstrideActivity a = install("AmneziaWG 3.1");
    Ui.until(a, () -> state().equals("complete"));
    Gateway server = a.find(id), record = ServerProtocols.find(a.gateways, server, "awg");
    // The awg record saved for the server holds vpnPort 51820.
    assertEquals(51820, record.data.getInt("vpnPort"));
    assertTrue(ServerProtocols.installed(a.gateways, server).contains("awg"));
  }

  @Test public void aFailedStartIsRetriedOnceAndCompletes() throws Exception {
    // Creates the marker that makes the server fail the start, so the first run ends in
    // needs-attention. STATE deletes the marker afterwards.
    server("mkdir -p /etc/rookstride-stand-in && touch /etc/rookstride-stand-in/fail-single");
    RookstrideActivity a = install("Hysteria 2");
    Ui.until(a, () -> state().equals("needs-attention"));
    // Back from Progress to Protocols, where the failure message and the retry button are shown.
    a.onBackPressed();
    assertTrue(Ui.text(a).contains("AdGuard Home could not be acquired. Retry the installation."));
    Ui.click(a, "Retry installation");
    Ui.runServices();
    // The retry completes while the marker is still in place.
    Ui.until(a, () -> state().equals("complete"));
    assertTrue(ServerProtocols.installed(a.gateways, a.find(id)).contains("hysteria2"));
    // A worker protocol runs on the routes runtime the app uploaded.
    assertEquals("rook-routes", server("ls /opt/rookstride-routes/* | grep rook-routes"));
  }

  @Test public void anInstallStoppedBeforeItsServerJobIsStartedAgainFromItsScreenAfterARestart() throws Exception {
    // Ui.stoppedBeforeItsJob leaves an AmneziaWG install stopped before its server job, for server
    // 3. A new install from Protocols must still complete.
    Ui.stoppedBeforeItsJob(protocols(), "Install AmneziaWG 3.1", 3);
    RookstrideActivity a = install("AmneziaWG 3.1");
    Ui.until(a, () -> state().equals("complete"));
  }

  @Test public void anEnrolledGatewayOffersAdBlockingOnlyUntilItIsInstalled() throws Exception {
    // The server's own IKEv2 gateway, which "Manage an existing gateway" enrolls without AdGuard Home.
    server("echo 'conn home' > /etc/ipsec.conf");
    RookstrideActivity a = Ui.start(new Intent()).get();
    a.selected = a.find(id);
    // Enrollment is complete right after Ui.enroll, without a wait on state().
    Ui.enroll(a);
    assertEquals("complete", state());
    a.go("Protocols");
    Ui.settle(a);
    // The ad-blocking install also goes to Progress and runs as a service.
    Ui.click(a, "Ad blocking only");
    assertEquals("Progress", a.nav.current());
    Ui.runServices();
    Ui.until(a, () -> state().equals("complete"));
    // adguard.json on the server shows AdGuard Home was installed.
    assertEquals("installed", server("test -e /var/lib/rookstride/adguard.json && echo installed"));
    a.go("Protocols");
    Ui.settle(a);
    // After the install, IKEv2 is still listed but the ad-blocking offer is gone.
    assertTrue(Ui.text(a).contains("\nIKEv2\n"));
    assertFalse(Ui.text(a).contains("Ad blocking only"));
  }

  @Test public void resetIsRefusedWithoutTheTypedPhraseAndClearsTheServerWithIt() throws Exception {
    RookstrideActivity a = install("AmneziaWG 3.1");
    Ui.until(a, () -> state().equals("complete"));
    a.go("Settings");
    Ui.settle(a);
    Ui.click(a, "Reset gateway data");
    // The confirmation dialog lists the paths it will delete, including
    // /var/lib/rookstride-single.
    assertTrue(Ui.dialog(), Ui.dialog().contains("\n/var/lib/rookstride-single\n"));
    // Lowercase differs from the required "DELETE VPN", so the delete must be refused.
    Ui.type(a, "Type DELETE VPN", "delete vpn");
    Ui.click(a, "Delete gateway data");
    assertEquals("Action needs attention\nType DELETE VPN to continue\n", Ui.dialog());
    // The refused reset left the server's data in place.
    assertEquals("kept", server("test -e /var/lib/rookstride-single && echo kept"));
    Ui.dismiss();
    Ui.click(a, "Reset gateway data");
    Ui.type(a, "Type DELETE VPN", "DELETE VPN");
    Ui.click(a, "Delete gateway data");
    // "gone" is echoed only when neither directory exists.
    assertEquals("gone", server("test -e /var/lib/rookstride-single || test -e /opt/rookstride-single || echo gone"));
  }
}
