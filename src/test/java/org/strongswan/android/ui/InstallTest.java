/*
 * Runs installs and enrollments on server 2 from the Setup screen and follows DeploymentService's
 * progress state on Progress. Results are checked in the gateway record on the phone and in the
 * server's files. freshServer() clears the server and saves it as the phone's only server before
 * each test. clearServer() runs after each test and puts the component cache back if a test moved
 * it aside. setup() starts an activity, selects the server by id and opens Setup, which must
 * report working SSH before a choice is clicked. install() builds on setup() to start an install
 * with login alice.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

/** Installing a gateway on stand-in server 2 from Setup, and following it on Progress. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
  /** The VPN configuration of a server's own existing gateway. */
  private static final String IPSEC = "conn home\n  left=%any\n  auto=add";
  private String id;

  /** The server's cache of public components, where the app's component bridge puts them. */
  private static final String ARTIFACTS = "/var/cache/rookstride/artifacts";

  /**
   * Opens one Ssh session per command, optionally feeding stdin, and closes it after.
   */
  private static String server(String command, String stdin) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(2))) {
      return ssh.execute(command, stdin);
    }
  }

  /** Server 2 without what an earlier install or test left on it, its components back in place. */
  @After public void clearServer() throws Exception {
    // When /root/artifacts exists because a test moved the cache aside, the cache is replaced by
    // it. Otherwise the cache is left as it is.
    server("rm -rf /var/lib/rookstride /etc/single-vps-vpn /etc/ipsec.conf /etc/rookstride-stand-in "
        + "/usr/local/sbin/rookstride-admin /opt/rookstride; if [ -d /root/artifacts ]; then rm -rf " + ARTIFACTS
        + "; mv /root/artifacts " + ARTIFACTS + "; fi", null);
  }

  /** Server 2 cleared and saved on this phone. */
  @Before public void freshServer() throws Exception {
    // Clears first as well, so anything an earlier run left is gone before the server is saved.
    clearServer();
    Gateway server = StandInServers.gateway(2);
    server.set("name", "Stand-in");
    server.data.put("remember", true);
    id = server.get("id");
    TestHost.install();
    // Overwrites the Vault with this server alone, so find(id) matches it.
    new Vault(org.robolectric.RuntimeEnvironment.getApplication()).write(new ArrayList<>(Collections.singletonList(server)));
  }

  /** Opens Setup for the server and starts an install with the generated password. */
  private ActivityController<RookstrideActivity> install() {
    ActivityController<RookstrideActivity> controller = setup("Install gateway on fresh VPS");
    Ui.type(controller.get(), "Initial VPN login", "alice");
    Ui.click(controller.get(), "Install");
    // Clicking Install must switch to Progress. Tests then run the services themselves.
    assertEquals("Progress", controller.get().nav.current());
    return controller;
  }

  private ActivityController<RookstrideActivity> setup(String choice) {
    ActivityController<RookstrideActivity> controller = Ui.start(new Intent());
    RookstrideActivity a = controller.get();
    a.selected = a.find(id);
    a.go("Setup");
    Ui.settle(a);
    // Setup must report SSH working and the server's OS before the install or enroll choice is
    // clicked.
    assertTrue(Ui.text(a).contains("SSH works · ubuntu 24.04 · choose install or enrollment."));
    Ui.click(a, choice);
    return controller;
  }

  private static String state() {
    DeploymentService.Session session = DeploymentService.current();
    // Returns "" when no session exists, so waits do not fail before the service starts.
    return session == null ? "" : session.progress.state;
  }

  @Test public void freshInstallEndsCompleteWithTheResultOnTheGateway() throws Exception {
    RookstrideActivity a = install().get();
    Ui.runServices();
    Ui.until(a, () -> state().equals("complete"));
    Gateway g = a.find(id);
    assertEquals("Installation checks passed", g.get("checked"));
    assertTrue(g.data.getJSONObject("probe").getBoolean("gateway"));
    // serverInstance must be 64 lowercase hex characters.
    assertTrue(g.get("serverInstance").matches("[a-f0-9]{64}"));
    // The fresh install records vpnPort 500 on the gateway.
    assertEquals(500, g.data.getInt("vpnPort"));
    assertEquals("alice", g.get("vpnLogin"));
    // The checkpoint count is wrapped in the Unicode isolate characters U+2066 and U+2069.
    assertTrue(Ui.text(a).contains("Single-server setup · \u20665/5\u2069 checkpoints · complete"));
  }

  @Test public void existingGatewayIsRefusedByTheInstallAndEnrolled() throws Exception {
    // Writes IPSEC through stdin, giving the server a VPN configuration the installer did not
    // make.
    server("cat > /etc/ipsec.conf", IPSEC + "\n");
    RookstrideActivity a = install().get();
    Ui.runServices();
    Ui.until(a, () -> state().equals("needs-attention"));
    assertTrue(Ui.text(a).contains("This server has a VPN configuration the installer did not make (/etc/ipsec.conf)."));
    // The refused install left the existing configuration byte for byte.
    assertEquals(IPSEC, server("cat /etc/ipsec.conf", null));
    a.go("Setup");
    Ui.settle(a);
    Ui.click(a, "Manage an existing gateway");
    // stoppedBeforeItsJob returns another activity, so the server is selected again on it.
    a = Ui.stoppedBeforeItsJob(a, "Enroll gateway", 2);
    a.selected = a.find(id);
    Ui.enroll(a);
    assertEquals("complete", state());
    assertEquals("enroll", DeploymentService.current().progress.kind);
    // The enrolled server's snapshot reports the rookstride-usage service.
    assertTrue(a.find(id).data.getJSONObject("snapshot").getJSONObject("services").getBoolean("rookstride-usage"));
    // The server's gateway.json names the same host the phone saved.
    assertEquals(a.find(id).get("host"), new JSONObject(server("cat /var/lib/rookstride/gateway.json", null)).getString("server"));
    // Checking the installation again follows the job the server recorded.
    a.go("Setup");
    Ui.settle(a);
    // Reopening Setup finds the job the server recorded and follows it to completion.
    assertTrue(Ui.text(a).contains("Installation found on the VPS; reconnecting to its status."));
    Ui.runServices();
    Ui.until(a, () -> state().equals("complete"));
    assertEquals("enroll", DeploymentService.current().progress.kind);
    // Enrollment, like the refused install, leaves /etc/ipsec.conf unchanged.
    assertEquals(IPSEC, server("cat /etc/ipsec.conf", null));
  }

  @Test public void aServerWithoutAVpnIsNotEnrolled() throws Exception {
    RookstrideActivity a = setup("Manage an existing gateway").get();
    Ui.click(a, "Enroll gateway");
    Ui.runServices();
    Ui.until(a, () -> state().equals("needs-attention"));
    assertTrue(Ui.text(a).contains("No VPN configuration (/etc/ipsec.conf) was found on this server to manage."));
  }

  @Test public void failedServerJobNeedsAttentionUntilAbandoned() throws Exception {
    server("mkdir -p /etc/rookstride-stand-in && touch /etc/rookstride-stand-in/fail-deploy", null);
    RookstrideActivity a = install().get();
    Ui.runServices();
    Ui.until(a, () -> state().equals("needs-attention"));
    String phase = "Installation stopped. Open the installation guide before retrying.";
    assertEquals(phase, DeploymentService.current().progress.phase);
    assertTrue(Ui.text(a).contains(phase));
    Ui.click(a, "Abandon this installation");
    // Abandoning clears both the in-memory session and the saved "progress" preference.
    assertNull(DeploymentService.current());
    assertFalse(a.getSharedPreferences("rookstride-deployment", 0).contains("progress"));
    assertTrue(Ui.text(a).contains("No installation has started yet."));
  }

  @Test public void aRunStoppedBeforeItsServerJobResumesWithItsOwnSettings() throws Exception {
    // With the component cache moved away, the run stops before its server job. The cache is
    // restored before resuming.
    server("mv " + ARTIFACTS + " /root/artifacts", null);
    RookstrideActivity a = install().get();
    Ui.runServices();
    Ui.until(a, () -> state().equals("needs-attention"));
    server("mv /root/artifacts " + ARTIFACTS, null);
    Ui.click(a, "Check and resume");
    Ui.runServices();
    Ui.until(a, () -> !state().equals("running"));
    // Reports the phase when the resumed run ends in another state.
    assertEquals(DeploymentService.current().progress.phase, "complete", state());
    // The resumed run kept its own login, alice.
    assertEquals("alice", a.find(id).get("vpnLogin"));
  }

  @Test public void interruptedRunResumesToComplete() throws Exception {
    ActivityController<RookstrideActivity> controller = install();
    List<ServiceController<? extends Service>> services = Ui.runServices();
    // Waits until the session records the server job, so the interruption happens after the job
    // exists.
    Ui.until(controller.get(), () -> !DeploymentService.current().node.get("job").isEmpty());
    // Start time kept to prove the resumed run is the same run, not a new one.
    long started = DeploymentService.current().progress.started;
    // Android ends the service, then the app's process: its in-memory session goes with it.
    for (ServiceController<? extends Service> service : services)
      if (service.get() instanceof DeploymentService) service.destroy();
    // The activity goes through pause, stop and destroy, as it would when the process ends.
    controller.pause().stop().destroy();
    RookstrideActivity a = Ui.restarted();
    // After the restart, Progress shows the run as needing attention, offering Check and resume.
    assertTrue(Ui.text(a).contains("needs attention"));
    Ui.click(a, "Check and resume");
    Ui.runServices();
    Ui.until(a, () -> state().equals("complete"));
    // The resumed run keeps its original start time.
    assertEquals(started, DeploymentService.current().progress.started);
    assertEquals("Installation checks passed", a.find(id).get("checked"));
  }
}
