/*
 * Drives RookstrideActivity through the People, Sessions, Activity and Administrators screens for
 * server 2, and checks both the screen text and the server's files over Ssh. Most tests start from
 * installed(), which wipes the gateway paths, makes server 2 the phone's only saved server through
 * open(), then runs an install through DeploymentService and waits until its state leaves
 * "running". removeAccess runs after each test and deletes the gateway and the accounts it
 * created. This lets every test share server 2. sessionEndsInHistoryUntilItIsOff and invitation
 * are static so another test can reuse them with its own activity and server.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.InputRules;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.ProfileExportProvider;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

/** People, Sessions, Activity and Administrators of stand-in server 2. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
  /**
   * Paths joined by spaces so they can be appended to one rm -rf, both before an install and in
   * removeAccess.
   */
  private static final String GATEWAY = "/var/lib/rookstride /etc/single-vps-vpn /etc/ipsec.conf "
      + "/usr/local/sbin/rookstride-admin /opt/rookstride";
  private final Application app = RuntimeEnvironment.getApplication();

  /** Server 2 saved on this phone as its only server; the activity shows the given screen for it. */
  private RookstrideActivity open(Gateway server, String screen) throws Exception {
    // The flag is set before the Vault write below, so the saved record carries it.
    server.data.put("remember", true);
    TestHost.install();
    // Robolectric's pipes are files: exported files are written before they are read.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Overwrites the Vault with a one-element list, dropping any server an earlier test saved, so
    // find() can only match this one.
    new Vault(app).write(new ArrayList<>(Collections.singletonList(server)));
    RookstrideActivity a = Ui.start(new Intent()).get();
    // selected is assigned before go() so the screen opens with this server chosen.
    a.selected = a.find(server.get("id"));
    a.go(screen);
    return a;
  }

  /** Server 2 with a fresh gateway (first user alice) installed as Setup installs it; opens the screen. */
  private RookstrideActivity installed(String screen) throws Exception {
    // The Ssh session is closed before the activity starts, so the wipe is finished before the
    // install begins.
    Gateway server = StandInServers.gateway(2);
    try (Ssh ssh = new Ssh(server)) {
      ssh.execute("rm -rf " + GATEWAY, null);
    }
    RookstrideActivity a = open(server, "Home");
    // The JSON carries the install choices: mode install, first login alice, a generated password,
    // statistics on, and the server's host.
    DeploymentService.launch(a, a.selected, a.gateways, "single", new JSONObject().put("mode", "install")
        .put("login", "alice").put("password", InputRules.generatedVpnPassword()).put("statistics", true)
        .put("server", server.get("host")), false);
    Ui.runServices();
    // The wait ends on any state other than "running", so a failed install stops the wait too
    // rather than hanging it.
    Ui.until(a, () -> !DeploymentService.current().progress.state.equals("running"));
    // The phase is the assertion message, so a state other than "complete" reports where the
    // install stopped.
    assertEquals(DeploymentService.current().progress.phase, "complete", DeploymentService.current().progress.state);
    a.go(screen);
    return a;
  }

  /**
   * Runs after every test in this class, because all of them change server 2.
   */
  @After public void removeAccess() throws Exception {
    removeAccess(2);
  }

  /** Removes the gateway, the administrator module and the accounts it made from server n. */
  static void removeAccess(int n) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
      // Deletes each /etc/passwd user named rs, then one of b, d or p, then 20 hex digits, the
      // same shape the invitation test expects for "admin". It also removes the access module, its
      // state and the matching sudoers files.
      ssh.execute("for u in $(grep -oE '^rs[bdp][0-9a-f]{20}' /etc/passwd); do userdel -f $u; done; rm -rf " + GATEWAY
          + " /var/lib/rookstride-access /usr/local/sbin/rookstride-access /etc/sudoers.d/rookstride-rs*", null);
    }
  }

  @Test public void aUserAddedIsListedUntilRevoked() throws Exception {
    RookstrideActivity a = installed("People");
    Ui.click(a, "Add access");
    Ui.type(a, "Person", "Carol");
    Ui.type(a, "VPN login", "carol");
    // The same refusal text is expected from both the create dialog and the change-password
    // dialog. Its second line ends with a newline, as Ui.dialog returns it.
    String refused = "Enter a person, device label, valid login and a 16+ character password.\n";
    // "abc" is 3 characters, below the 16 the message requires, so Create must refuse.
    Ui.type(a, "Password", "abc");
    Ui.click(a, "Create");
    assertEquals("Add access\n" + refused, Ui.dialog());
    Ui.dismiss();
    String password = InputRules.generatedVpnPassword();
    Ui.type(a, "Password", password);
    Ui.click(a, "Create");
    // The new password is shown once on the confirmation, along with the login.
    assertTrue(Ui.text(a), Ui.text(a).contains("Access created\nLogin: carol\nPassword: " + password + "\n"));
    // The new access is listed with the default device label Phone and as offline.
    assertTrue(Ui.text(a).contains("carol · Carol · Phone\nOffline · "));
    Ui.click(a, "Done");
    Ui.click(a, "Manage carol");
    Ui.type(a, "New password", "abc");
    Ui.click(a, "Update");
    assertEquals("Change password\n" + refused, Ui.dialog());
    Ui.dismiss();
    try (Ssh ssh = new Ssh(StandInServers.gateway(2))) {
      // Reads carol's password from gateway.json. It must still be the one created, which proves
      // the refused change never reached the server.
      assertEquals(password, ssh.execute("python3 -c 'import json; print([u[\"password\"] for u in json.load(open("
          + "\"/var/lib/rookstride/gateway.json\"))[\"users\"] if u[\"login\"] == \"carol\"][0])'", null));
    }
    // Two clicks on the same label come before the "Login revoked" dialog.
    Ui.click(a, "Revoke this login");
    Ui.click(a, "Revoke this login");
    assertEquals("Login revoked\ncarol\n", Ui.dialog());
    assertFalse(Ui.text(a).contains("carol"));
    // alice, the first user from installed(), stays listed.
    assertTrue(Ui.text(a).contains("alice · alice\n"));
  }

  /** A live session, its disconnect, the traffic it leaves in the month's history, history turned off. */
  @Test public void aSessionDisconnectedLeavesTheListAndItsTrafficTheHistory() throws Exception {
    RookstrideActivity a = installed("Sessions");
    assertTrue(Ui.text(a).contains("No active connections in the latest server snapshot."));
    // The sessions file path is passed in because the helper is shared with other servers' VPNs.
    sessionEndsInHistoryUntilItIsOff(a, 2, "/var/lib/rookstride/sessions.json");
  }

  /**
   * Alice's live session, put in the sessions file of server n's VPN, is disconnected on Sessions,
   * and its traffic stays in Activity's month; then usage history is turned off.
   */
  static void sessionEndsInHistoryUntilItIsOff(RookstrideActivity a, int n, String file) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
      // Writes one live session for alice. since is 3700 s before now (1h 1m 40s, shown as "1h
      // 1m"), and rx 4,000,000 + tx 1,000,000 = 5,000,000 bytes, shown as "5.0 MB" on Activity.
      ssh.execute("python3 -c 'import json,time; print(json.dumps([{\"id\":\"a1\",\"login\":\"alice\",\"endpoint\":"
          + "\"198.51.100.7:4500\",\"address\":\"10.10.0.2\",\"since\":int(time.time())-3700,\"rx\":4000000,"
          + "\"tx\":1000000}]))' > " + file, null);
    }
    a.go("Sessions");
    // Refresh makes the screen read the file just written, not the earlier snapshot.
    Ui.click(a, "Refresh connections");
    assertTrue(Ui.text(a), Ui.text(a).contains("alice · 198.51.100.7:4500\nVPN address 10.10.0.2\nConnected for 1h 1m  · session a1"));
    Ui.click(a, "Disconnect this session");
    Ui.click(a, "Disconnect this session");
    // After the second click the session is gone from the list.
    assertTrue(Ui.text(a).contains("No active connections in the latest server snapshot."));
    a.go("Activity");
    // The disconnected session's traffic stays in the month's total.
    assertTrue(Ui.text(a), Ui.text(a).contains("alice · 5.0 MB"));
    Ui.click(a, "Disable usage history");
    Ui.click(a, "Disable usage history");
    assertTrue(Ui.text(a).contains("Monthly history is disabled. Live session counters remain available."));
  }

  /** Shares an invitation from the owner's Administrators, where access is enabled, which another phone, with nothing saved, gets. */
  static Uri invitation(RookstrideActivity owner) throws Exception {
    // The owner may be another test's; its invitation is written before the phone reads it, as in open().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Create invitation starts a chooser. The shadow's next started activity is that chooser, and
    // its EXTRA_INTENT is the actual share intent.
    Ui.click(owner, "Create invitation");
    Intent shared = shadowOf(owner.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // Empties the Vault so the receiving phone, sharing this Robolectric app, starts with nothing
    // saved.
    new Vault(owner).write(new ArrayList<>());
    // The share intent's stream is the invitation file's Uri.
    return shared.getParcelableExtra(Intent.EXTRA_STREAM);
  }

  @Test public void anInvitationEnrollsAnotherPhonesOwnKeyAndATamperedOneIsRefused() throws Exception {
    Gateway server = StandInServers.gateway(2);
    RookstrideActivity owner = open(server, "Administrators");
    // Administrator access is enabled before the invitation is created.
    Ui.click(owner, "Enable administrator access");
    Uri file = invitation(owner);
    String invitation;
    try (InputStream in = app.getContentResolver().openInputStream(file)) {
      // The invitation is read as UTF-8 JSON text.
      invitation = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // A copy with only invitation_id changed, issued under the same file name through
    // ProfileExportProvider.
    Uri forged = ProfileExportProvider.issue(app, "rookstride-invitation.rookadmin",
        new JSONObject(invitation).put("invitation_id", "another-invitation").toString());
    // Opened with ACTION_VIEW, as another app handing the file over would.
    RookstrideActivity phone = Ui.start(new Intent(Intent.ACTION_VIEW, forged)).get();
    Ui.click(phone, "Accept invitation");
    assertEquals("Action needs attention\nServer invitation identity differs\n", Ui.dialog());
    // The refused invitation saves no server.
    assertTrue(new Vault(app).read().isEmpty());
    phone = Ui.start(new Intent(Intent.ACTION_VIEW, file)).get();
    Ui.click(phone, "Accept invitation");
    // Accepting the genuine file lands on Administrators.
    assertEquals("Administrators", phone.nav.current());
    Gateway device = new Vault(app).read().get(0);
    // The saved record's admin login has the rsd + 20 hex shape that removeAccess deletes.
    assertTrue(device.get("admin").matches("rsd[0-9a-f]{20}"));
    try (Ssh ssh = new Ssh(device)) {
      // Logging in with the saved record reaches the server as that admin user, which proves the
      // phone's own key was enrolled.
      assertEquals(device.get("admin"), ssh.execute("id -un", null));
    }
  }
}
