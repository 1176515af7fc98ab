package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.ServerIdentityPins;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;

/**
 * The Ubuntu reinstall of stand-in server 1, of the pair of servers 1 (entry) and 2 (exit), and
 * the pair's restore from its owner recovery file, each server added as a person adds it. A
 * reinstall gives a server new host keys; each test ends by putting the server's own keys back (its
 * root password stays the SSH password) and removing the pair it restored.
 */
@RunWith(RobolectricTestRunner.class)
public class ReinstallTest {
  /** Server n's own host keys (a base64 tar of /etc/ssh/ssh_host_*) and its Ed25519 key's fingerprint. */
  private final String[] keys = new String[3], ed25519 = new String[3];

  @Before public void freshServers() throws Exception {
    for (int n = 1; n <= 2; n++)
      try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
        String[] own = ssh.execute("rm -rf /etc/rookstride-pair /opt/rookstride-pair /var/lib/rookstride /var/lib/rookstride-single "
            + "/etc/single-vps-vpn /etc/ipsec.conf /usr/local/sbin/rookstride-admin /opt/rookstride /opt/rookstride-single; "
            + "ssh-keygen -lf /etc/ssh/ssh_host_ed25519_key.pub | cut -d' ' -f2; cd /etc/ssh && tar -c ssh_host_* | base64 -w0", null).split("\n");
        ed25519[n] = own[0];
        keys[n] = own[1];
      }
    TestHost.install();
  }

  @After public void ownHostKeys() throws Exception {
    for (int n = 1; n <= 2; n++) {
      Gateway server = StandInServers.gateway(n);
      server.set("fingerprint", presented(n));
      try (Ssh ssh = new Ssh(server)) {
        ssh.execute("rm -rf /etc/rookstride-pair /opt/rookstride-pair /etc/rookstride-reinstall-result.json"
            + " && base64 -d | tar -x -C /etc/ssh", keys[n]);
      }
      StandInServers.run("restart", n);
      assertTrue("Server " + n + " kept the reinstalled host keys", signsIn(n, ed25519[n]));
      AdminScreensTest.removeAccess(n);
    }
  }

  /** Whether server n signs in with the Ed25519 host key of this fingerprint. */
  private static boolean signsIn(int n, String fingerprint) throws Exception {
    Gateway server = StandInServers.gateway(n);
    server.set("sshKeyType", "ssh-ed25519");
    server.set("fingerprint", fingerprint);
    try {
      new Ssh(server).close();
      return true;
    } catch (Ssh.HostTrust | Ssh.Unreachable other) {
      return false;
    }
  }

  /** The ECDSA host key server n presents now. */
  private static String presented(int n) throws Exception {
    Gateway server = StandInServers.gateway(n);
    try {
      new Ssh(server).close();
      return server.get("fingerprint");
    } catch (Ssh.HostTrust changed) {
      return changed.fingerprint;
    } catch (Ssh.Unreachable reloading) {
      return "";
    }
  }

  private static String state() {
    return DeploymentService.current().progress.state;
  }

  /** A fresh start of the app with servers 1 to n added on Add, as a person adds them, trusting their SSH identities. */
  private static RookstrideActivity added(int servers) throws Exception {
    RookstrideActivity a = Ui.start(new Intent()).get();
    for (int n = 1; n <= servers; n++) {
      Ui.add(a, StandInServers.gateway(n), StandInServers.gateway(n).sshPassword);
      Ui.click(a, "Trust this server");
    }
    return a;
  }

  @Test public void reinstallPinsTheAnnouncedHostKey() throws Exception {
    RookstrideActivity a = added(1);
    a.go("Administrators");
    Ui.click(a, "Enable administrator access");
    a.go("ServerSettings");
    Ui.click(a, "Reinstall Ubuntu");
    Ui.click(a, "Erase and reinstall");
    assertEquals("Progress", a.nav.current());
    Ui.runServices();
    Ui.until(a, () -> !state().equals("running"));
    assertEquals(DeploymentService.current().progress.phase, "complete", state());
    Gateway reinstalled = new Vault(a).read().get(0);
    assertEquals(presented(1), reinstalled.get("fingerprint"));
    assertEquals(presented(1), new ServerIdentityPins(a).get(reinstalled));
    assertFalse(signsIn(1, ed25519[1]));
    assertEquals("Ubuntu reinstalled", reinstalled.get("checked"));
    // The reinstall removed administrator access, which was enabled before it.
    a.go("Administrators");
    Ui.click(a, "Enable administrator access");
    assertTrue(Ui.text(a), Ui.text(a).contains("Create invitation"));
  }

  /** Servers 1 (entry) and 2 (exit) added on Add, then installed as a pair from Setup's two-server form. */
  private static RookstrideActivity pair() throws Exception {
    RookstrideActivity a = added(2);
    Ui.installPair(a);
    Ui.runServices();
    Ui.until(a, () -> !state().equals("running"));
    assertEquals(DeploymentService.current().progress.phase, "complete", state());
    a.go("PairServer");
    return a;
  }

  @Test public void bothServersOfAPairAreReinstalled() throws Exception {
    RookstrideActivity a = pair();
    Ui.click(a, "Reinstall Ubuntu on both servers");
    Ui.click(a, "Review the reinstall");
    Ui.click(a, "Erase and reinstall");
    assertEquals("Progress", a.nav.current());
    Ui.runServices();
    Ui.until(a, () -> state().equals("complete"));
    assertEquals("clean-nodes-ready", DeploymentService.current().result.getString("state"));
    // The pair is now two single servers: Back leaves PairServer for the server list.
    a.onBackPressed();
    assertEquals("Servers", a.nav.current());
    List<Gateway> saved = new Vault(a).read();
    assertEquals(2, saved.size());
    for (Gateway node : saved) {
      assertFalse(node.isPair());
      assertEquals("Ubuntu reinstalled", node.get("checked"));
    }
  }

  /** Server n's pair node state. */
  static JSONObject node(int n) throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
      return new JSONObject(ssh.execute("cat /etc/rookstride-pair/state.json", null));
    }
  }

  /** Runs the restore until it reaches the stage, where server n stops; n is back once the run needs attention. */
  private static void stopsAt(RookstrideActivity a, String stage, int n) throws Exception {
    Ui.runServices();
    Ui.until(a, () -> DeploymentService.current().progress.phase.contains(stage));
    StandInServers.run("stop", n);
    Ui.until(a, () -> state().equals("needs-attention"));
    StandInServers.run("restart", n);
  }

  /** Chooses the recovery file on PairServer and gives its password. */
  private static void choose(RookstrideActivity a, Uri file, byte[] bytes, String password, String action) {
    shadowOf(a.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(bytes));
    Ui.click(a, "Restore both servers");
    ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    Ui.type(a, "Recovery password", password);
    Ui.click(a, action);
  }

  @Test public void recoveryFileRestoresThePairAndAWrongPasswordIsRefused() throws Exception {
    RookstrideActivity a = pair();
    String id = a.selected.get("id");
    Ui.addAccess(a, "Bob", "bob");
    a.go("PairServer");
    JSONObject entry = node(1), exit = node(2);
    Ui.click(a, "Save owner recovery file");
    Ui.type(a, "Recovery password", "owner recovery 2024");
    Ui.click(a, "Save");
    Uri file = Uri.parse("content://files/pair.rookrec");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    shadowOf(a.getContentResolver()).registerOutputStream(file, bytes);
    ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    Ui.settle(a);
    assertTrue(Ui.dialog(), Ui.dialog().contains("Owner recovery file saved."));
    Ui.dismiss();
    for (String password : new String[] { "not the password", "owner recovery 2024" }) {
      choose(a, file, bytes.toByteArray(), password, "Review the restore");
      if (password.startsWith("not")) {
        assertTrue(Ui.dialog(), Ui.dialog().contains("The recovery password is wrong, or the file was changed."));
        assertEquals("pair", DeploymentService.current().progress.kind);
        Ui.dismiss();
      }
    }
    Ui.click(a, "Erase and restore");
    assertEquals("paired-restore", DeploymentService.current().progress.kind);
    // Stopped once both servers are rebuilt, the restore resumes from Progress while the app holds
    // the file, and after a restart from PairServer with the file chosen again.
    stopsAt(a, "Restoring exit VPN identity and filtering", 2);
    Ui.click(a, "Check and resume");
    stopsAt(a, "Restoring entry VPN identity and users", 1);
    a = Ui.restarted();
    Ui.click(a, "Check and resume");
    assertEquals("PairServer", a.nav.current());
    for (String password : new String[] { "not the password", "owner recovery 2024" }) {
      choose(a, file, bytes.toByteArray(), password, "Resume the restore");
      if (password.startsWith("not")) {
        assertTrue(Ui.dialog(), Ui.dialog().contains("The recovery password is wrong, or the file was changed."));
        Ui.dismiss();
      }
    }
    Ui.runServices();
    Ui.until(a, () -> !state().equals("running"));
    assertEquals(String.valueOf(DeploymentService.current().error), "complete", state());
    assertTrue(DeploymentService.current().progress.phase.startsWith("VPN identity and users restored."));
    Gateway restored = a.find(id);
    assertTrue(restored.isPair());
    assertEquals(restored.get("osRestoredInstance"), restored.get("serverInstance"));
    assertEquals(entry.getString("instance"), restored.get("osRestoredPreviousInstance"));
    assertEquals(exit.getString("public_key"), node(2).getString("public_key"));
    assertEquals(entry.getString("public_key"), node(1).getString("public_key"));
    assertEquals(entry.getJSONArray("users").getJSONObject(0).getString("password"),
        node(1).getJSONArray("users").getJSONObject(0).getString("password"));
    assertEquals("Bob", node(1).getJSONArray("users").getJSONObject(1).getString("person"));
    // Administrator access is enabled on the restored servers, linked, and shared with another phone.
    a.go("Administrators");
    Ui.click(a, "Enable administrator access");
    Ui.click(a, "Link entry and exit");
    assertEquals("Administrator access\nEntry and exit are linked.\n", Ui.dialog());
    Ui.dismiss();
    RookstrideActivity phone = Ui.start(new Intent(Intent.ACTION_VIEW, AdminScreensTest.invitation(a))).get();
    Ui.click(phone, "Accept invitation");
    assertEquals("Administrators", phone.nav.current());
  }
}
