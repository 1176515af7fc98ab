/*
 * Draws two screens for the selected gateway: a Settings panel with AdGuard controls, reset and
 * removal, and a Protocols list of what is installed and what can be added. Server reads go
 * through read(), which keeps one entry per screen and gateway in the read map, starts the
 * background work only once, returns null while it runs and redraws when the reply arrives if that
 * screen is still shown. leave empties the map, so each visit reads the server again. Changes are
 * confirmed first, then run as background SSH work or handed to DeploymentService, after which
 * records are saved, cached reads cleared and the screen redrawn.
 */
package org.strongswan.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.rookstride.ConnectionDiagnosis;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.FilterPresets;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.PairNodes;
import org.strongswan.android.rookstride.ServerProtocols;
import org.strongswan.android.rookstride.SingleProtocols;
import org.strongswan.android.rookstride.Ssh;

/** A single gateway's control panel (Settings) and the protocols of its server (Protocols). */
final class GatewayScreens extends Screens {
  /** What was read from the server, by screen and gateway id; a key without a value is still being read. */
  private final Map<String, JSONObject> read = new HashMap<>();

  GatewayScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "Protocols", "Settings" };
  }

  /**
   * Any screen name other than "Settings" draws Protocols, and both draw a.selected.
   */
  @Override void show(String screen) {
    if (screen.equals("Settings")) settings(a.selected);
    else protocols(a.selected);
  }

  @Override void leave(String screen) {
    // Clearing every key also makes a read still running drop its reply, because its result
    // callback finds its key gone.
    read.clear();
  }

  /**
   * The reply of a read of the server for this screen, or null while it runs; failures come back as
   * "error", and an SSH identity to verify is also shown for review.
   */
  private JSONObject read(String screen, Gateway g, Callable<JSONObject> task) {
    // The key joins screen and id with a space, so screen "Settings" and id "abc" give "Settings
    // abc"; each gateway therefore keeps its own cached reply per screen.
    String key = screen + " " + g.get("id");
    // A present key with a null value means the read is still running, so redraws during it start
    // no second read.
    if (read.containsKey(key)) return read.get(key);
    // The key is claimed before the work is queued; a redraw before the reply returns null here
    // instead of reading again.
    read.put(key, null);
    // Carries a host-trust failure from the worker thread to the result callback, where it is
    // offered for review.
    AtomicReference<Exception> trust = new AtomicReference<>();
    a.work(() -> {
      try {
        return task.call();
      } catch (Exception e) {
        if (e instanceof Ssh.HostTrust) trust.set(e);
        // explain gives a two-part message; both parts are shown, one per line, only when
        // ConnectionDiagnosis supports the exception, otherwise only the second part.
        String[] failure = a.explain(e);
        return new JSONObject().put("error", ConnectionDiagnosis.supported(e) ? failure[0] + "\n" + failure[1] : failure[1]);
      }
    }, result -> {
      // The key is gone when leave or an action cleared the map during the read, so this stale
      // reply is not stored.
      if (!read.containsKey(key)) return;
      read.put(key, result);
      // The reply is kept for a later visit, but the screen is redrawn only if the user is still
      // on the screen that asked.
      if (!a.nav.current().equals(screen)) return;
      a.show();
      // An SSH identity to verify is offered for review over the failure it left.
      if (trust.get() != null) handled(trust.get());
    });
    return null;
  }

  private void settings(Gateway g) {
    String name = ServerProtocols.name(g);
    heading(name);
    for (String next : new String[] { "Protocols", "People", "Sessions", "Activity", "Administrators",
        "VPN", "ServerSettings" }) button(next, () -> a.go(next));
    button("Check installation", () -> a.go("Setup"));
    heading("AdGuard controls");
    // One SSH session runs two admin actions, and the reply holds them under "status" and
    // "filtering".
    JSONObject health = read("Settings", g, () -> {
      try (Ssh ssh = new Ssh(g)) {
        return new JSONObject().put("status", ssh.admin(new JSONObject().put("action", "status")))
            .put("filtering", ssh.admin(new JSONObject().put("action", "filtering")));
      }
    });
    if (health == null) text(t("Checking ") + name);
    else if (health.has("error")) text(health.optString("error"));
    else {
      // Without an error both keys are expected to be present, since the read builds them
      // together.
      JSONObject filtering = health.optJSONObject("filtering"), status = health.optJSONObject("status");
      text(filtering.optLong("blocked") + t(" blocked / ") + filtering.optLong("queries")
          + t(" DNS requests\n\nStrong and Strict can block domains that a site needs. DNS filtering cannot reliably remove YouTube video ads."));
      // The preset currently in force; its own button is disabled below, so only a change can be
      // confirmed.
      String level = FilterPresets.selected(filtering);
      // option[0] is the preset sent to the server and compared with the current level; option[1]
      // and option[2] label the button, and option[3] is its description.
      for (String[] option : FilterPresets.OPTIONS) {
        // A confirmed change starts a "filter" deployment with filter_only set, the gateway's
        // protocol id and the chosen preset, then follows it on Progress.
        button(option[1] + " · " + option[2], () -> confirm("Change filtering?",
            "Compare website access afterward. You can return to Standard if a required domain is blocked.", null,
            option[1], typed -> run(() -> launch(g, "filter", new JSONObject()
                .put("protocol", SingleProtocols.from(g.get("protocol")).id).put("filter_only", true)
                .put("preset", option[0]), false)))).setEnabled(!option[0].equals(level));
        text(option[3]);
      }
      // The button sends the opposite of the current flag, so true turns history off and false
      // turns it on.
      boolean history = status.optBoolean("statistics");
      String change = history ? "Disable usage history" : "Enable usage history";
      button(change, () -> confirm("Change usage history?",
          "History is stored on the VPS. Enabling starts collection; disabling keeps saved totals but stops new collection.",
          null, change, typed -> a.work(() -> {
            try (Ssh ssh = new Ssh(g)) {
              return ssh.admin(new JSONObject().put("action", "statistics").put("enabled", !history));
            }
          }, done -> {
            // Clearing forces a fresh status read on redraw, so the button shows the new flag.
            read.clear();
            a.show();
          })));
    }
    heading("Gateway settings");
    // Reset runs in two steps: reset with no plan fetches a plan with its managed paths and token,
    // and after the typed phrase is confirmed the same plan is applied.
    button("Reset gateway data", () -> a.work(() -> reset(g, null, null), plan -> {
      StringBuilder paths = new StringBuilder();
      JSONArray managed = plan.optJSONArray("paths");
      // A plan without "paths" lists no managed paths.
      for (int i = 0; managed != null && i < managed.length(); i++) paths.append(managed.optString(i)).append('\n');
      confirm(t("Reset ") + name + "?", t("This permanently removes VPN accounts, certificates, AdGuard settings and usage history from ")
          + name + t(". Connected users lose access. Ubuntu, SSH and installed package binaries remain.") + "\n\n"
          + t("Managed paths:\n") + paths, "Type DELETE VPN", "Delete gateway data",
          typed -> a.work(() -> reset(g, plan, typed), done -> run(() -> {
            // The server removed every VPN of this server, so each of its records drops its recorded work.
            for (Gateway record : a.gateways)
              if (record == g || ServerProtocols.sameServer(record, g)) PairNodes.clearAfterConfirmedReset(record, done, false);
            // The cleared records are saved before the cache is dropped and the screen redrawn.
            a.save();
            read.clear();
            a.show();
          })));
    }));
    // Only the saved record is removed; nothing runs on the server.
    button("Remove saved gateway", () -> confirm("Remove from this phone?",
        "This removes saved access from this app. The VPS and its users continue running.", null,
        "Remove saved gateway", typed -> remove(g)));
  }

  /** Without a plan, reviews the gateway data reset; with one, applies it with the typed phrase. */
  private JSONObject reset(Gateway g, JSONObject plan, String typed) throws Exception {
    // The SSH session and the bundle asset are both closed when the try block ends, whether or not
    // the reset succeeds.
    try (Ssh ssh = new Ssh(g); InputStream bundle = a.getAssets().open("gateway_bundle.zip")) {
      // "plan" mode only reviews; "apply" also carries the plan's token and the typed phrase, and
      // getString fails the work if the plan has no token.
      JSONObject request = new JSONObject().put("mode", plan == null ? "plan" : "apply");
      if (plan != null) request.put("token", plan.getString("token")).put("confirmation", typed);
      return ssh.reset(bundle, request);
    }
  }

  private void protocols(Gateway g) {
    heading("Protocols");
    // Pairs, client-only records and a missing selection have no single server to manage here.
    if (g == null || g.isPair() || g.data.optBoolean("clientOnly")) {
      text("Choose a single server with administrator access");
      return;
    }
    DeploymentService.Session session = DeploymentService.current();
    // The deployment session's node is looked up among the saved gateways by id, so a session for
    // an unsaved record shows nothing.
    Gateway failed = session == null ? null : a.find(session.node.get("id"));
    // A protocol installation on this same server that stopped for attention is shown with its
    // phase and can be resumed with its own config.
    if (failed != null && session.progress.kind.equals("protocol") && session.progress.state.equals("needs-attention")
        && ServerProtocols.sameServer(failed, g)) {
      text(session.progress.phase);
      button("Retry installation", () -> run(() -> launch(failed, "protocol", session.config, true)));
    }
    // The inspect reply is cached like any other read, so a redraw does not connect again.
    JSONObject found = read("Protocols", g, () -> inspect(g));
    if (found == null) {
      text(t("Checking ") + ServerProtocols.name(g));
      return;
    }
    // An error is shown, but the lists below still draw, because the installed set comes from
    // saved records rather than from the reply.
    if (found.has("error")) text(found.optString("error"));
    Set<String> installed = ServerProtocols.installed(a.gateways, g);
    for (SingleProtocols protocol : ServerProtocols.ordered(installed, true)) {
      text(protocol.title);
      // Each protocol's own record opens with its users and profiles.
      Gateway own = ServerProtocols.find(a.gateways, g, protocol.id);
      // The protocol's own record gets a button only when it is a record other than the one on
      // screen.
      if (own != null && own != g) button(own.get("name"), () -> { a.selected = own; a.go("Settings"); });
      // A protocol with an empty package name has no client app to offer.
      if (!protocol.packageName.isEmpty()) button(t("Client app: ") + protocol.client, () -> open(protocol.downloadUrl()));
      button(protocol.title + t(" documentation"), () -> open(protocol.documentation()));
      // IKEV2 gets no Remove button.
      if (protocol != SingleProtocols.IKEV2) button(t("Remove ") + protocol.title, () -> confirm(
          t("Remove ") + protocol.title + "?", "Connected users of this protocol lose access.", null, "Remove",
          typed -> a.work(() -> {
            try (Ssh ssh = new Ssh(g)) {
              return ssh.single(new JSONObject().put("action", "remove").put("protocol", protocol.id));
            }
          }, done -> run(() -> {
            // The record is looked up again after removal; if none is saved, one is made from the
            // server so the removal can still be recorded.
            Gateway record = ServerProtocols.find(a.gateways, g, protocol.id);
            ServerProtocols.recordRemoved(a.gateways, record != null ? record : ServerProtocols.create(g, protocol));
            a.save();
            a.show();
          }))));
    }
    heading("Available");
    for (SingleProtocols protocol : ServerProtocols.ordered(installed, false)) {
      button(t("Install ") + protocol.title, () -> run(() -> install(g, protocol)));
      button(protocol.title + t(" documentation"), () -> open(protocol.documentation()));
    }
    // Ad blocking alone is offered only when the inspect reply says filtering is not installed and
    // at least one protocol is.
    JSONObject filtering = found.optJSONObject("filtering");
    if (filtering != null && !filtering.optBoolean("installed") && !installed.isEmpty())
      button("Ad blocking only", () -> run(() -> launch(g, "filter", new JSONObject()
          .put("protocol", SingleProtocols.from(g.get("protocol")).id).put("filter_only", true), false)));
  }

  /** Reads the server's probe and installed protocols and keeps them on every record of the server. */
  private JSONObject inspect(Gateway g) throws Exception {
    JSONObject probe, found;
    try (Ssh ssh = new Ssh(g); InputStream bundle = a.getAssets().open("single_bundle.zip")) {
      // The probe and the inspect action run over the same SSH session, and the bundle is passed
      // only to the inspect.
      probe = ssh.probe();
      found = ssh.single(bundle, new JSONObject().put("action", "inspect"));
    }
    // The probe is extended with the installed protocols and instances before it is stored;
    // getJSONArray and getJSONObject fail the read if the reply lacks them.
    probe.put("inventory", new JSONObject().put("installed_protocols", found.getJSONArray("installed_protocols"))
        .put("installed_instances", found.getJSONObject("installed_instances")));
    // The records are changed and saved on the main thread; each record gets its own parsed copy
    // of the probe, so no two records share one object.
    a.main.post(() -> run(() -> {
      for (Gateway record : a.gateways)
        if (record == g || ServerProtocols.sameServer(record, g)) record.data.put("probe", new JSONObject(probe.toString()));
      a.save();
    }));
    // The caller receives the inspect reply, not the probe.
    return found;
  }

  /** Installs a protocol on the server under the saved record for it, made from the server's record when missing. */
  private void install(Gateway g, SingleProtocols protocol) throws Exception {
    Gateway record = ServerProtocols.find(a.gateways, g, protocol.id);
    // A record made here is not yet saved; launch adds it to the list.
    if (record == null) record = ServerProtocols.create(g, protocol);
    JSONObject config = new JSONObject().put("protocol", protocol.id);
    // A port the record keeps from earlier installs is asked for; otherwise the server chooses.
    if (!record.data.optBoolean("vpnPortAuto")) config.put("port", record.data.optInt("vpnPort"));
    launch(record, "protocol", config, false);
  }

  /** Starts the server work for the record, saving a new record first, and shows its progress. */
  private void launch(Gateway record, String kind, JSONObject config, boolean resume) throws Exception {
    // A record added here is removed again if the launch throws a RuntimeException, so the list is
    // left as it was before.
    boolean added = !a.gateways.contains(record);
    if (added) a.gateways.add(record);
    try {
      DeploymentService.launch(a, record, a.gateways, kind, config, resume);
    } catch (RuntimeException e) {
      if (added) a.gateways.remove(record);
      throw e;
    }
    // Saving happens only after the launch has returned normally.
    a.save();
    a.go("Progress");
  }

  private void open(String url) {
    try {
      a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      // Without an app to view the link, the URL is shown so it can be opened elsewhere.
      tell("No browser available", url);
    }
  }
}
