package org.strongswan.android.ui;

import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.OwnerRecovery;
import org.strongswan.android.rookstride.PairedOsReinstall;
import org.strongswan.android.rookstride.Ssh;

/**
 * The Ubuntu reinstall of one server (drawn into ServerSettings) and of both servers of a pair,
 * with the pair's owner recovery file (drawn into PairServer). The files go through the system
 * file picker.
 */
final class ReinstallScreens {
  /** The release the reinstall image brings back, the one the installers support. */
  private static final String VERSION = "24.04";
  private static final String INDEPENDENT = "Confirm independent SSH or rescue access before reviewing a paired disk wipe";

  /** The encrypted recovery file waiting for the place the owner picks. */
  private static byte[] pending;

  private ReinstallScreens() {}

  /** One server: the reinstall plan is asked for first, then reviewed and started. */
  static void single(Screens s, Gateway node) {
    RookstrideActivity a = s.a;
    s.button("Reinstall Ubuntu", () -> a.work(() -> {
      try (Ssh ssh = new Ssh(node); InputStream image = a.getAssets().open("reinstall_bundle.zip")) {
        return ssh.reinstall(image, new JSONObject().put("action", "plan").put("version", VERSION));
      }
    }, plan -> s.confirm("Reinstall Ubuntu?", s.t("The system disk, VPN users and VPN trust identities will be erased.")
        + "\n\nUbuntu " + plan.optString("version") + "\n" + plan.optString("fingerprint"), null, "Erase and reinstall",
        typed -> {
          try {
            DeploymentService.launch(a, node, a.gateways, "os", plan, false);
            a.go("Progress");
          } catch (RuntimeException e) {
            a.fail(e);
          }
        })));
  }

  /** Both servers of a pair: the clean reinstall, and the recovery file's export and restore. */
  static void pair(PairScreens s, Gateway pair) {
    RookstrideActivity a = s.a;
    s.button("Reinstall Ubuntu on both servers", () -> s.confirm("Reinstall Ubuntu on both servers?", INDEPENDENT, null,
        "Review the reinstall", typed -> s.pairWork(() -> PairedOsReinstall.prepare(pair, VERSION, VERSION, true,
            s.bundle("reinstall_bundle.zip"), phase -> {}), plan -> s.confirm("Reinstall Ubuntu on both servers?",
                plan.optString("warning"), null, "Erase and reinstall", again -> s.launch(pair, "paired-os", plan, false, null)))));
    s.button("Save owner recovery file", () -> s.confirm("Save owner recovery file",
        "Use an owner recovery password of at least 12 characters", "Recovery password", "Save",
        password -> s.pairWork(() -> OwnerRecovery.encrypt(OwnerRecovery.capture(pair, s.bundle("gateway_bundle.zip"), phase -> {}),
            password.toCharArray()), file -> {
              pending = file;
              s.ask("recovery.save", new ActivityResultContracts.CreateDocument(),
                  "rookstride-" + pair.get("pairId").substring(0, 8) + ".rookrec", uri -> save(s, uri));
            })));
    s.button("Restore both servers from a recovery file", () -> s.ask("recovery.open",
        new ActivityResultContracts.OpenDocument(), new String[] { "*/*" }, uri -> {
          if (uri != null) restore(s, pair, uri);
        }));
  }

  private static void save(Screens s, Uri uri) {
    byte[] file = pending;
    pending = null;
    if (uri == null || file == null) return;
    s.a.work(() -> {
      try (OutputStream out = s.a.getContentResolver().openOutputStream(uri)) {
        out.write(file);
      }
      return uri;
    }, saved -> s.tell("Save owner recovery file", "Owner recovery file saved."));
  }

  /**
   * Decrypts the chosen file for this pair and rehearses its restore on the servers; once the
   * reviewed wipe is confirmed both servers are reinstalled and their VPN identities restored. A
   * restore the pair's record already holds is resumed with the file, without a new review.
   */
  private static void restore(PairScreens s, Gateway pair, Uri uri) {
    JSONObject recorded = pair.data.optJSONObject("pairedOsOperation");
    boolean resume = recorded != null && recorded.optString("mode").equals("restore");
    s.confirm("Restore both servers?", INDEPENDENT, "Recovery password", resume ? "Resume the restore" : "Review the restore", password -> s.pairWork(() -> {
      JSONObject archive;
      try {
        archive = OwnerRecovery.decrypt(s.read(uri, 2_097_152, "This is not a supported owner recovery package"), password.toCharArray(), pair.get("pairId"));
      } catch (AEADBadTagException wrong) {
        throw new IOException("The recovery password is wrong, or the file was changed.", wrong);
      }
      return new JSONObject[] { archive, resume ? recorded : PairedOsReinstall.prepareRestore(pair, VERSION, VERSION, true, archive,
          s.bundle("reinstall_bundle.zip"), s.bundle("gateway_bundle.zip"), phase -> {}) };
    }, reviewed -> {
      Consumer<String> start = typed -> {
        if (s.run(() -> DeploymentService.launchRecovery(s.a, pair, s.a.gateways, reviewed[1], resume, reviewed[0])))
          s.a.go("Progress");
      };
      if (resume) start.accept(null);
      else s.confirm("Restore both servers?", reviewed[1].optString("warning"), null, "Erase and restore", start);
    }));
  }
}
