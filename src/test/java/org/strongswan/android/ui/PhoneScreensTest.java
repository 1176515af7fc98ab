/*
 * Exercises the VPN on this phone through the main activity. Connections are written straight into
 * the profile store and vault, then engines connect from Home with per-app routing. A login made
 * on People on an installed server is used as an IKEv2 profile, and a second protocol has its own
 * users. Collections go out to a document and come back, and an interrupted import is undone.
 * Local helpers click a button below a heading, answer activities started for a result, run an
 * import to its dialog, and connect with the VPN consent answered when Android asks for it. A flag
 * lets the cleanup remove server 1's install only after tests that made one.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.HostVpn;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.ConnectionBundle;
import org.strongswan.android.rookstride.ConnectionBundleImport;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandInServers;
import org.strongswan.android.rookstride.Vault;
import org.strongswan.android.rookstride.engine.NativeProfileStore;

/** The VPN on this phone: engines from Home, per-app routing, a server login's profile, collections. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {
  private static final String AWG = "[Interface]\nPrivateKey = AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\n"
      + "Address = 10.8.0.2/32\n[Peer]\nPublicKey = AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\nEndpoint = 127.0.0.1:51820\n";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by installed, so removeGateway touches server 1 only after a test that installed on it.
   */
  private boolean server;

  @Before public void setUp() {
    TestHost.install();
  }

  @After public void removeGateway() throws Exception {
    if (server) try (Ssh ssh = new Ssh(StandInServers.gateway(1))) {
      // Removes every path a single-server install or an added protocol leaves, so the next
      // install starts from a bare server.
      ssh.execute("rm -rf /var/lib/rookstride /etc/single-vps-vpn /etc/ipsec.conf /usr/local/sbin/rookstride-admin /opt/rookstride"
          + " /var/lib/rookstride-single /opt/rookstride-single", null);
    }
  }

  /** Phone connections kept as the app keeps them: a client-only record and its sealed profile. */
  private void stored(String... protocolsAndContents) throws Exception {
    // Arguments come in pairs, protocol then profile text: stored("awg", AWG, "xray", link) makes
    // records named Home awg and Home xray; an odd count throws ArrayIndexOutOfBoundsException at
    // i + 1.
    ArrayList<Gateway> records = new ArrayList<>();
    for (int i = 0; i < protocolsAndContents.length; i += 2) {
      Gateway g = new Gateway();
      g.set("protocol", protocolsAndContents[i]);
      g.set("name", "Home " + protocolsAndContents[i]);
      g.data.put("clientOnly", true);
      // The profile is saved under the record's id before the vault is written, so each record
      // already has its profile when the app reads the vault.
      new NativeProfileStore(app).save(g.get("id"), g.get("protocol"), g.get("name"), protocolsAndContents[i + 1]);
      records.add(g);
    }
    // All records go to the vault in one write after the loop.
    new Vault(app).write(records);
  }

  private static void until(RookstrideActivity a, BooleanSupplier condition) {
    // Each poll calls Ui.engines first, then evaluates the condition.
    Ui.until(a, () -> {
      Ui.engines();
      return condition.getAsBoolean();
    });
  }

  /** Clicks the first button with this text below the heading on the screen. */
  private static void click(RookstrideActivity a, String heading, String button) {
    // below becomes true at the first heading match and stays true, so a button with the same text
    // above the heading is skipped. For example, click(a, "Home xray", "Connect") passes over the
    // Connect under Home awg. The heading test comes after the button test for each view, so no
    // view can both open the range and be clicked.
    boolean below = false;
    for (int i = 0; i < a.content.getChildCount(); i++) {
      View v = a.content.getChildAt(i);
      if (below && v instanceof Button && ((Button) v).getText().toString().equals(button)) {
        v.performClick();
        Ui.settle(a);
        return;
      }
      // Button extends TextView, so buttons are excluded explicitly; headings match by prefix, so
      // "Home" would match both Home awg and Home xray.
      below |= !(v instanceof Button) && v instanceof TextView && ((TextView) v).getText().toString().startsWith(heading);
    }
    // The screen text goes into the error to show what was there instead.
    throw new AssertionError("No " + button + " below " + heading + " on:\n" + Ui.text(a));
  }

  /** Answers the activity Android was asked to open for a result (a document picker, the VPN consent). */
  private static void answer(RookstrideActivity a, Intent data) {
    // Delivers RESULT_OK with data to the next activity started for a result; if none was started,
    // getNextStartedActivityForResult gives null and this line throws.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    Ui.settle(a);
  }

  /** Opens the collection file on Import and imports it: so many connections are new, so many already on this phone. */
  private static void imports(RookstrideActivity a, Uri file, int added, int kept) {
    Ui.click(a, "Open a collection file");
    answer(a, new Intent().setData(file));
    // Waits for the preview counts. For example, imports(a, file, 2, 0) waits for "2 new · 0
    // already on this phone", then requires the result dialog to read exactly "2 added · 0 already
    // on this phone".
    Ui.until(a, () -> Ui.text(a).contains(added + " new · " + kept + " already on this phone"));
    Ui.click(a, "Import");
    Ui.until(a, () -> ("Import\n" + added + " added · " + kept + " already on this phone\n").equals(Ui.dialog()));
    Ui.dismiss();
  }

  private static void connect(RookstrideActivity a, String name) {
    click(a, name, "Connect");
    // VpnService.prepare returns an intent while consent is missing. The shadow is then set to
    // report consent given, so later connects skip this branch, and the consent activity is
    // answered.
    if (android.net.VpnService.prepare(a) != null) {
      ShadowVpnService.setPrepareResult(null);
      answer(a, null);
    }
  }

  /** Two connections kept on the phone, two signed in with a username and password: one per engine. */
  @Test public void eachEngineConnectsWithOnlyTheChosenAppsAndDisconnects() throws Exception {
    // A package labelled Browser is installed in the shadow package manager so Routing's app list
    // has a row to choose.
    PackageInfo browser = new PackageInfo();
    browser.packageName = "org.example.browser";
    browser.applicationInfo = new ApplicationInfo();
    browser.applicationInfo.packageName = browser.packageName;
    browser.applicationInfo.nonLocalizedLabel = "Browser";
    shadowOf(app.getPackageManager()).installPackage(browser);
    // Two stored connections, awg and xray, plus the two signed-in types below, make four
    // connections, one per engine.
    stored("awg", AWG, "xray", "vless://6c5b0b6e-8d0a-4c55-9a0e-2f1d3b7c9e41@127.0.0.1:443?type=tcp&security=reality"
        + "&sni=www.example.com&pbk=SbVKOEMjK0sIlbwg4akyBg5mL5KZwwB-ed4eEE7YnRc&sid=6ba85179e30d4fc2#Home");
    RookstrideActivity a = Ui.start(new Intent()).get();
    Ui.click(a, "VPN on this phone");
    // OpenVPN is given a bare host and Hysteria 2 a host with port 8443; both get the same login
    // and password.
    for (String type : new String[] { "OpenVPN", "Hysteria 2" }) {
      Ui.click(a, type);
      Ui.type(a, "VPN server", type.equals("OpenVPN") ? "127.0.0.1" : "127.0.0.1:8443");
      Ui.type(a, "VPN login", "alice");
      Ui.type(a, "VPN password", "s3cret-pass");
      Ui.click(a, "Use on this phone");
      assertEquals("Use on this phone\nAdded. Connect from Home.\n", Ui.dialog());
      Ui.dismiss();
    }
    Ui.click(a, "Routing");
    Ui.click(a, "Only chosen apps");
    ListView apps = null;
    // The app list is in the latest dialog; if several ListViews are there, the last one found is
    // used.
    for (View v : Ui.views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
      if (v instanceof ListView) apps = (ListView) v;
    int row = 0;
    while (!apps.getAdapter().getItem(row).equals("Browser")) row++;
    // Clicks the Browser row with its own view, as a tap on the row would.
    apps.performItemClick(apps.getAdapter().getView(row, null, apps), row, row);
    Ui.click(a, "Done");
    assertTrue(Ui.text(a), Ui.text(a).contains("Only these apps use the VPN:\nBrowser\n"));
    Ui.click(a, "Home");
    for (String name : new String[] { "Home awg", "Home xray", "OpenVPN · alice · 127.0.0.1", "Hysteria 2 · alice · 127.0.0.1" }) {
      connect(a, name);
      until(a, () -> Ui.text(a).contains("This phone is connected"));
      // For every engine, the established tunnel allows exactly this app's package followed by the
      // browser.
      assertEquals(Arrays.asList(app.getPackageName(), "org.example.browser"), HostVpn.Builder.established.allowed);
      click(a, name, "Disconnect");
      // Waits until no Disconnect is shown before the next engine connects.
      until(a, () -> !Ui.text(a).contains("Disconnect"));
    }
  }

  /** Server 1 installed as Setup installs it, first user alice with the given password; the server is selected. */
  private RookstrideActivity installed(String password) throws Exception {
    // The flag is set before anything else, so cleanup runs even if the install fails;
    // removeGateway then clears what an earlier test left.
    server = true;
    removeGateway();
    Gateway g = StandInServers.gateway(1);
    g.data.put("remember", true);
    g.set("name", "Stand-in");
    g.set("vpnLogin", "alice");
    // The same password goes on the record and into the install request, so alice's password on
    // the server matches the one the app holds.
    g.vpnPassword = password;
    new Vault(app).write(new ArrayList<>(Arrays.asList(g)));
    RookstrideActivity a = Ui.start(new Intent()).get();
    // Looked up by id in the activity's list, so the deployment acts on the record the activity
    // holds.
    a.selected = a.find(g.get("id"));
    // A single-server install with alice as the first login and statistics false, which means no
    // usage history.
    DeploymentService.launch(a, a.selected, a.gateways, "single", new JSONObject().put("mode", "install")
        .put("login", "alice").put("password", password).put("statistics", false).put("server", g.get("host")), false);
    Ui.runServices();
    // Waits for any end state; success is shown by the screens the tests check next.
    Ui.until(a, () -> !DeploymentService.current().progress.state.equals("running"));
    return a;
  }

  /** VPN gets a login made on People from the installed server for this phone, after People is done with it. */
  @Test public void aServerLoginsProfileIsUsedOnThisPhoneAndConnectsOverIkev2() throws Exception {
    RookstrideActivity a = installed(InputRules.generatedVpnPassword());
    Ui.addAccess(a, "Kenji", "kenji");
    // The initial login's password, and the new login's while its access is still shown, are changed on People.
    String changed = InputRules.generatedVpnPassword(), kenji = InputRules.generatedVpnPassword();
    for (String[] login : new String[][] { { "alice", changed }, { "kenji", kenji } }) {
      Ui.click(a, "Manage " + login[0]);
      Ui.type(a, "New password", login[1]);
      Ui.click(a, "Update");
    }
    a.go("VPN");
    Ui.click(a, "Connect as kenji");
    // While People still shows kenji's access, the profile already carries kenji's changed
    // password.
    assertTrue(Ui.text(a), Ui.text(a).contains("Username: kenji\nPassword: " + kenji + "\n"));
    a.go("People");
    Ui.click(a, "Done");
    a.go("VPN");
    // Each login's profile carries that login's own password.
    Ui.click(a, "Connect as alice");
    assertTrue(Ui.text(a), Ui.text(a).contains("VPN type: IKEv2 EAP (Username/Password)\nServer: 127.0.0.1\n"
        + "Username: alice\nPassword: " + changed + "\nServer certificate: "));
    Ui.click(a, "Connect as kenji");
    assertTrue(Ui.text(a), Ui.text(a).contains("Username: kenji\nPassword: " + kenji + "\n"));
    useAndConnect(a, "IKEv2 · kenji");
  }

  /** "Use on this phone" for the profile VPN shows, then Home connects it and disconnects it. */
  static void useAndConnect(RookstrideActivity a, String name) {
    // Also used by PairTest; disconnection is confirmed by Home showing "Ready when you are."
    // rather than by a missing button.
    Ui.click(a, "Use on this phone");
    assertEquals("Use on this phone\nAdded. Connect from Home.\n", Ui.dialog());
    Ui.dismiss();
    Ui.click(a, "Home");
    connect(a, name);
    until(a, () -> Ui.text(a).contains("This phone is connected"));
    click(a, name, "Disconnect");
    until(a, () -> Ui.text(a).contains("Ready when you are."));
  }

  /** AmneziaWG installed beside the gateway's IKEv2 through Protocols: its own record, users and profiles. */
  @Test public void anotherProtocolOfTheServerHasItsOwnUsersAndConnectsThroughItsEngine() throws Exception {
    RookstrideActivity a = installed(InputRules.generatedVpnPassword());
    a.go("Protocols");
    Ui.settle(a);
    Ui.click(a, "Install AmneziaWG 3.1");
    Ui.runServices();
    Ui.until(a, () -> DeploymentService.current().progress.state.equals("complete"));
    // Back from Progress returns to the server's screen, where the new protocol has its own record
    // under the server's name.
    a.onBackPressed();
    Ui.settle(a);
    Ui.click(a, "Stand-in · AmneziaWG 3.1");
    Ui.addAccess(a, "Kenji", "kenji");
    assertTrue(Ui.text(a), Ui.text(a).contains("kenji · Kenji · Phone\n"));
    // alice belongs to the IKEv2 record only; the AmneziaWG record's users do not include her.
    assertFalse(Ui.text(a).contains("alice"));
    // This protocol keeps no usage history to turn on.
    a.go("Activity");
    assertFalse(Ui.text(a), Ui.text(a).contains("usage history"));
    a.go("People");
    Ui.click(a, "Share VPN profile");
    Ui.click(a, "Connect as kenji");
    useAndConnect(a, "AmneziaWG 3.1 · kenji");
    // Home's way to the VPN on this phone opens the phone's own list, whichever server was open.
    Ui.click(a, "VPN on this phone");
    assertTrue(Ui.text(a).contains("Username and password"));
  }

  /** The collection goes out through a document and comes back on a phone without this app's data. */
  @Test public void aCollectionExportedByTheAppImportsOnAFreshPhoneWhereItsConnectionsRun() throws Exception {
    // An IKEv2 EAP profile whose server is vpn.invalid; names under .invalid never resolve, which
    // the last connect of this test relies on.
    JSONObject ike = new JSONObject().put("type", "ikev2-eap").put("remote", new JSONObject().put("addr", "vpn.invalid"))
        .put("local", new JSONObject().put("eap_id", "alice").put("shared_secret", "s3cret-pass"));
    // Packs two entries, previews them and applies the preview, so the phone holds both
    // connections before the activity starts.
    ConnectionBundleImport.apply(app, ConnectionBundleImport.preview(app, ConnectionBundle.pack(Arrays.asList(
        new JSONObject().put("format", "awg").put("name", "rook-0123456789.conf").put("content", AWG)
            .put("display_name", "Home AmneziaWG"),
        new JSONObject().put("format", "ikev2").put("name", "rookstride-alice.sswan").put("content", ike.toString())
            .put("display_name", "Office IKEv2")))));
    ActivityController<RookstrideActivity> phone = Ui.start(new Intent());
    RookstrideActivity first = phone.get();
    first.go("Import");
    Ui.click(first, "Export this phone's connections");
    Ui.until(first, () -> Ui.text(first).contains("Save to a document"));
    // saved receives the export; opened serves the exported bytes back as a file to import.
    Uri saved = Uri.parse("content://documents.example/saved"), opened = Uri.parse("content://documents.example/opened");
    ByteArrayOutputStream document = new ByteArrayOutputStream();
    shadowOf(app.getContentResolver()).registerOutputStream(saved, document);
    Ui.click(first, "Save to a document");
    answer(first, new Intent().setData(saved));
    Ui.until(first, () -> Ui.text(first).contains("Connection collection saved."));
    // Opened again on this phone, the file adds nothing.
    shadowOf(app.getContentResolver()).registerInputStream(opened, new ByteArrayInputStream(document.toByteArray()));
    // Both connections already exist on this phone, so nothing is added.
    imports(first, opened, 0, 2);
    // The activity is destroyed first; then the no-backup, files and database folders are emptied,
    // leaving a phone with no app data.
    phone.pause().stop().destroy();
    for (File folder : new File[] { app.getNoBackupFilesDir(), app.getFilesDir(), app.getDatabasePath("x").getParentFile() })
      for (File file : folder.listFiles()) assertTrue(file.isDirectory() ? deleteTree(file) : file.delete());
    // Registered again because the first import read the earlier stream to its end.
    shadowOf(app.getContentResolver()).registerInputStream(opened, new ByteArrayInputStream(document.toByteArray()));
    RookstrideActivity a = Ui.start(new Intent()).get();
    assertFalse(Ui.text(a).contains("Home AmneziaWG"));
    a.go("Import");
    // On the emptied phone both connections are new: 2 added, 0 kept.
    imports(a, opened, 2, 0);
    Ui.click(a, "Home");
    connect(a, "Home AmneziaWG");
    until(a, () -> Ui.text(a).contains("This phone is connected"));
    click(a, "Home AmneziaWG", "Disconnect");
    until(a, () -> !Ui.text(a).contains("Disconnect"));
    connect(a, "Office IKEv2");
    // The IKEv2 connection is checked only as far as its resolution failure on vpn.invalid.
    until(a, () -> Ui.text(a).contains("VPN server name could not be found\nThe phone could not resolve"));
  }

  private static boolean deleteTree(File folder) {
    // Children go first, depth-first, and the first failed delete returns false; the folder is
    // deleted last because File.delete cannot remove a folder that still has entries.
    for (File file : folder.listFiles()) if (!(file.isDirectory() ? deleteTree(file) : file.delete())) return false;
    return folder.delete();
  }

  /** A journal and a staged profile left by an import the process never finished. */
  @Test public void anImportInterruptedBeforeItsRecordsWereSavedIsUndone() throws Exception {
    // A profile saved under a fresh id and a journal naming it, written as an import leaves them
    // before its records are saved.
    String id = UUID.randomUUID().toString();
    new NativeProfileStore(app).save(id, "awg", "Half imported", AWG);
    File journal = new File(app.getNoBackupFilesDir(), "connection-import.json");
    Files.write(journal.toPath(), new JSONObject().put("schema", 1).put("kind", "rookstride-local-import")
        .put("operation", UUID.randomUUID().toString()).put("assets", new JSONArray().put(new JSONObject().put("id", id)
            .put("protocol", "awg").put("certificate_alias", "").put("certificate_hash", "").put("new_certificate", false)))
        .toString().getBytes());
    // Once Import's screen is ready, the unfinished import has been undone: the journal is gone
    // and the staged profile can no longer be read.
    RookstrideActivity a = Ui.start(new Intent()).get();
    a.go("Import");
    Ui.until(a, () -> Ui.text(a).contains("Open a collection file"));
    assertFalse(journal.exists());
    assertThrows(NativeProfileStore.StorageException.class, () -> new NativeProfileStore(app).read(id));
  }
}
