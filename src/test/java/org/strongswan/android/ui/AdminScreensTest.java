package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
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

/** People, Sessions and Administrators of stand-in server 2. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Server 2 saved on this phone as its only server; the activity shows the given screen for it. */
  private RookstrideActivity open(Gateway server, String screen) throws Exception {
    TestHost.install();
    // Robolectric's pipes are files: exported files are written before they are read.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    new Vault(app).write(new ArrayList<>(Collections.singletonList(server)));
    RookstrideActivity a = Ui.start(new Intent()).get();
    a.selected = a.find(server.get("id"));
    a.go(screen);
    return a;
  }

  /** Removes the administrator module and the accounts it made from server 2. */
  @After public void removeAccess() throws Exception {
    try (Ssh ssh = new Ssh(StandInServers.gateway(2))) {
      ssh.execute("for u in $(grep -oE '^rs[bdp][0-9a-f]{20}' /etc/passwd); do userdel -f $u; done; rm -rf "
          + "/var/lib/rookstride-access /usr/local/sbin/rookstride-access /etc/sudoers.d/rookstride-rs*", null);
    }
  }

  @Test public void anInvitationEnrollsAnotherPhonesOwnKeyAndATamperedOneIsRefused() throws Exception {
    Gateway server = StandInServers.gateway(2);
    server.data.put("remember", true);
    RookstrideActivity owner = open(server, "Administrators");
    Ui.click(owner, "Enable administrator access");
    Ui.click(owner, "Create invitation");
    Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri file = shared.getParcelableExtra(Intent.EXTRA_STREAM);
    String invitation;
    try (InputStream in = app.getContentResolver().openInputStream(file)) {
      invitation = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // Another phone, with nothing saved, opens the file.
    new Vault(app).write(new ArrayList<>());
    Uri forged = ProfileExportProvider.issue(app, "rookstride-invitation.rookadmin",
        new JSONObject(invitation).put("invitation_id", "another-invitation").toString());
    RookstrideActivity phone = Ui.start(new Intent(Intent.ACTION_VIEW, forged)).get();
    Ui.click(phone, "Accept invitation");
    assertEquals("Action needs attention\nServer invitation identity differs\n", Ui.dialog());
    assertTrue(new Vault(app).read().isEmpty());
    phone = Ui.start(new Intent(Intent.ACTION_VIEW, file)).get();
    Ui.click(phone, "Accept invitation");
    assertEquals("Administrators", phone.nav.current());
    Gateway device = new Vault(app).read().get(0);
    assertTrue(device.get("admin").matches("rsd[0-9a-f]{20}"));
    try (Ssh ssh = new Ssh(device)) {
      assertEquals(device.get("admin"), ssh.execute("id -un", null));
    }
  }
}
