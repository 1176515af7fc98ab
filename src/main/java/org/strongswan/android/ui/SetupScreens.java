package org.strongswan.android.ui;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.InstallationProgress;
import org.strongswan.android.rookstride.RookText;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.StandaloneInstallRetry;

/**
 * Setup: the selected server is probed, then a gateway is installed on it or an existing one is
 * enrolled (without a selected server, the two-server form in PairScreens). Progress: the running
 * installation, or the one recorded on this phone.
 */
final class SetupScreens extends Screens {
  /** Ids of the server probed on this visit and of the one last tried. */
  private String probed, tried;
  private boolean probing;
  /** "single" (install) or "enroll" once chosen; null shows the choice. */
  private String kind;
  private String login = "", password = InputRules.generatedVpnPassword();
  private boolean history = true;
  /** Shown on Progress when Setup reconnected to a job found on the server. */
  private String note;

  SetupScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "Setup", "Progress" };
  }

  @Override void show(String screen) {
    if (screen.equals("Progress")) progress();
    else if (a.selected == null) ((PairScreens) a.group("PairServer")).setup();
    else setup(a.selected);
  }

  @Override void leave(String screen) {
    if (screen.equals("Progress")) note = null;
    else {
      probed = tried = kind = null;
      login = "";
      password = InputRules.generatedVpnPassword();
    }
  }

  @Override boolean handled(Throwable failure) {
    if (probing) {
      probing = false;
      a.show();
    }
    return super.handled(failure);
  }

  private void setup(Gateway g) {
    heading(g.get("name"));
    if (!g.get("id").equals(probed)) {
      if (!probing && !g.get("id").equals(tried)) probe(g);
      if (probing) text("Checking the pinned SSH identity");
      else button("Check installation", () -> probe(g));
      return;
    }
    JSONObject probe = g.data.optJSONObject("probe");
    text(t("SSH works · ") + probe.optString("os") + " " + probe.optString("version")
        + t(" · choose install or enrollment."));
    if (kind == null) {
      button("Install gateway on fresh VPS", () -> { kind = "single"; a.show(); });
      button("Manage an existing gateway", () -> { kind = "enroll"; a.show(); });
      return;
    }
    boolean install = kind.equals("single");
    heading(install ? "Install your gateway" : "Manage existing gateway");
    text(install ? "Installs StrongSwan, AdGuard Home, DNS and firewall settings on a fresh Ubuntu 24.04 VPS. Existing VPN configurations are refused."
        : "Adds the management helper to a supported existing gateway. Enabling the monitoring interface may briefly restart the VPN; clients can reconnect.");
    EditText user = install ? field("Initial VPN login", login) : null;
    EditText secret = install ? field("VPN password (16+ characters)", password) : null;
    CheckBox statistics = check("Enable lightweight usage history", history);
    button(install ? "Install" : "Enroll gateway", () -> {
      history = statistics.isChecked();
      try {
        JSONObject config = new JSONObject().put("mode", install ? "install" : "enroll")
            .put("statistics", history).put("server", g.get("host"));
        if (install) {
          login = user.getText().toString().trim();
          password = secret.getText().toString();
          if (!InputRules.username(login) || !InputRules.vpnPassword(password) || InputRules.weakVpnPassword(password)) {
            tell("Install your gateway", "Use a valid login and a password of at least 16 characters.");
            return;
          }
          g.set("vpnLogin", login);
          g.vpnPassword = password;
          config.put("login", login).put("password", password);
        }
        // A new run starts a new server job, even after a failed one.
        g.set("job", "");
        launch(g, kind, config, false);
      } catch (Exception e) {
        a.fail(e);
      }
    });
  }

  /** Probes the server off the main thread and keeps the probe where ServerProtocols reads it. */
  private void probe(Gateway g) {
    tried = g.get("id");
    probing = true;
    a.work(() -> {
      try (Ssh ssh = new Ssh(g)) {
        return ssh.probe();
      }
    }, found -> {
      probing = false;
      // The saved gateways may have been read again meanwhile: the probe goes on the current record.
      Gateway server = a.find(g.get("id"));
      if (server == null) return;
      try {
        // Protocols found by later inspections stay with the fresh probe.
        JSONObject earlier = server.data.optJSONObject("probe");
        if (earlier != null && earlier.has("inventory")) found.put("inventory", earlier.get("inventory"));
        server.data.put("probe", found);
        server.set("machine", found.optString("machine"));
        a.save();
        if (!a.nav.current().equals("Setup") || a.selected != server) return;
        probed = server.get("id");
        JSONObject job = found.optJSONObject("job");
        // A job the server recorded is followed again rather than started anew.
        if (job != null && InputRules.job(job.optString("job")) && !job.optString("state").equals("failed")) {
          note = "Installation found on the VPS; reconnecting to its status.";
          DeploymentService.Session session = DeploymentService.current();
          if (DeploymentService.active() && session.node.get("id").equals(server.get("id"))) a.go("Progress");
          else {
            server.set("job", job.getString("job"));
            boolean enroll = job.optString("mode").equals("enroll");
            launch(server, enroll ? "enroll" : "single", new JSONObject().put("mode", enroll ? "enroll" : "install"), true);
          }
          return;
        }
      } catch (Exception e) {
        a.fail(e);
      }
      a.show();
    });
  }

  private void launch(Gateway g, String kind, JSONObject config, boolean resume) {
    try {
      DeploymentService.launch(a, g, a.gateways, kind, config, resume);
    } catch (RuntimeException e) {
      note = null;
      a.fail(e);
      return;
    }
    a.go("Progress");
  }

  /** The phone's record of the last installation, when no session runs in this process. */
  private InstallationProgress recorded() {
    try {
      String saved = a.getSharedPreferences("rookstride-deployment", Context.MODE_PRIVATE).getString("progress", null);
      return saved == null ? null : InstallationProgress.from(new JSONObject(saved));
    } catch (Exception e) {
      return null;
    }
  }

  private void progress() {
    heading("Rook, your installation guide");
    if (note != null) text(note);
    DeploymentService.Session session = DeploymentService.current();
    InstallationProgress p = session != null ? session.progress : recorded();
    if (p == null) {
      text("No installation has started yet.");
      return;
    }
    String role = p.illustration().equals("celebrate") || p.illustration().equals("wait") ? p.illustration() : "builder";
    text(RookText.get(a, "rook." + role) + " · " + RookText.get(a, "rook." + role + "_copy"));
    text(RookText.summary(a, p));
    text(p.percent() + "%");
    text(p.phase);
    text(RookText.elapsed(a, p, System.currentTimeMillis()));
    text(RookText.estimate(a, p));
    text(RookText.remaining(a, p));
    String[] labels = RookText.labels(a, p.steps());
    for (int i = 0; i < labels.length; i++) text((i < p.completed ? "✓ " : "· ") + labels[i]);
    if (DeploymentService.active()) {
      text("Browse the guide or stories while setup runs. Return here using the progress shortcut.");
      button("Read guide", () -> a.go("Guide"));
      button("Read Rook’s worlds", () -> a.go("Stories"));
    } else if (DeploymentService.needsLocalSave()) {
      button("Save the result on this phone", () -> a.work(() -> {
        DeploymentService.retryLocalSave(a);
        return true;
      }, saved -> { a.reload(); a.show(); }));
    } else if (!p.state.equals("complete")) {
      text("A stopped phone coordinator does not cancel detached VPS jobs. Resume uses the recorded owner and stages. Do not reset a running job.");
      button("Check and resume", () -> resume(p));
      button("Abandon this installation", () -> a.work(() -> DeploymentService.abandon(a, p), removed -> {
        if (!removed) tell("Progress", "Open the saved gateway and inspect its job first.");
        a.reload();
        a.show();
      }));
    }
  }

  private void resume(InstallationProgress p) {
    Gateway g = a.find(p.gatewayId);
    if (g == null) {
      tell("Progress", "Open the saved gateway and inspect its job first.");
      return;
    }
    try {
      // The stopped run's own settings while the app still holds them; otherwise what its record keeps.
      DeploymentService.Session session = DeploymentService.current();
      JSONObject config = new JSONObject();
      if (session != null && session.node.get("id").equals(p.gatewayId) && session.progress.kind.equals(p.kind)) config = session.config;
      else if (p.kind.startsWith("lifecycle-") || p.kind.endsWith("-update") || p.kind.equals("paired-restore")) {
        // A maintenance run is resumed, accepted or rolled back from its record, and a restore with its
        // recovery file, on the screen that offers them.
        a.selected = g;
        a.go(g.isPair() ? "PairServer" : "ServerSettings");
        return;
      } else if (p.kind.matches("single|protocol|filter|enroll") && g.get("job").isEmpty()
          && !(p.kind.equals("protocol") && StandaloneInstallRetry.has(a, g))) {
        // Stopped before its server job began: its settings went with the app, so it starts again from its screen.
        tell("Progress", "Open the saved gateway and inspect its job first.");
        return;
      } else if (p.kind.equals("single")) config.put("mode", "install");
      else if (p.kind.equals("enroll")) config.put("mode", "enroll");
      if (p.kind.equals("paired-restore")) {
        DeploymentService.launchRecovery(a, g, a.gateways, config, true, session.recoveryArchive);
        a.go("Progress");
      } else launch(g, p.kind, config, true);
    } catch (Exception e) {
      a.fail(e);
    }
  }
}
