/*
 * Draws the PairServer screen of a saved two-server pair and Setup's two-server form. Each
 * maintenance section reads a record in the pair's data (lifecycleOperation, entryMigration,
 * helperUpdate, engineUpdate); when one is present it offers only the steps that fit its state,
 * otherwise the way to start. Short server work runs through pairWork, which turns a needed SSH
 * identity check into a review and reruns the task once the identity is trusted. Long operations
 * go to DeploymentService through launch and are followed on Progress. Changes to saved records go
 * through persist, and the screen is redrawn only when persist returns true.
 */
package org.strongswan.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.EngineUpdates;
import org.strongswan.android.rookstride.EntryMigrationController;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.LifecycleController;
import org.strongswan.android.rookstride.MaintenanceUpdates;
import org.strongswan.android.rookstride.OsInventory;
import org.strongswan.android.rookstride.PairController;
import org.strongswan.android.rookstride.PairNodes;
import org.strongswan.android.rookstride.PairPreparationController;
import org.strongswan.android.rookstride.PairResetController;
import org.strongswan.android.rookstride.PairSetupState;
import org.strongswan.android.rookstride.PairSsh;
import org.strongswan.android.rookstride.ServerAccess;
import org.strongswan.android.rookstride.ServerIdentityPins;
import org.strongswan.android.rookstride.ServerProtocols;
import org.strongswan.android.rookstride.Ssh;

/**
 * The two-server gateway: Setup's two-server form (SetupScreens draws it when no saved server is
 * selected) and the PairServer screen of a saved pair, with the replacement of its exit or entry
 * and the updates of its management helpers and VPN engines (the engines of one server are drawn
 * into ServerSettings).
 */
final class PairScreens extends Screens {
  /**
   * Shared by the reset confirmation and the removal of setups found before installing.
   */
  private static final String RESET = "This removes VPN accounts, certificates, tunnel keys, DNS data and usage history from both nodes. Connected clients lose access. Ubuntu, SSH and unrelated files stay installed. You can then install either role on either node.";

  /** The review of the VPN engines last checked, and the gateway it belongs to. */
  private JSONObject engineReview;
  /**
   * Set by "Check the VPN engines" and compared with the id of the gateway being drawn, so one
   * gateway's review is never listed under another.
   */
  private String engineReviewGatewayId;

  PairScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "PairServer" };
  }

  @Override void show(String screen) {
    // Assumes a saved server is selected.
    Gateway pair = a.selected;
    // A pair an Ubuntu reinstall split into single servers is left for the server list.
    if (!pair.isPair()) { a.nav.ancestor("Servers"); a.show(); return; }
    overview(pair);
    controls(pair);
    ReinstallScreens.pair(this, pair);
    exit(pair);
    entry(pair);
    helpers(pair);
    engines(pair);
    for (String next : new String[] { "People", "Sessions", "Activity", "Administrators",
        "VPN", "ServerSettings" }) button(next, () -> a.go(next));
    button("Check installation", () -> a.go("Setup"));
  }

  private void overview(Gateway pair) {
    heading(ServerProtocols.name(pair));
    // The pair record itself is the entry; its exit is pair.exit.
    text(t("Entry: ") + ServerProtocols.name(pair) + t("\nExit: ") + ServerProtocols.name(pair.exit));
    // An empty phase means nothing was installed yet.
    text(pair.get("pairPhase").isEmpty() ? "Not installed" : pair.get("pairPhase"));
    heading("Gateway health");
    text(t("Entry: ") + health(pair) + t("\nExit: ") + health(pair.exit));
    // Refreshing stores the health of both nodes; the phase becomes Ready with the exit address
    // only when the entry reports its VPN service running.
    button("Refresh server", () -> pairWork(() -> refresh(pair), result -> {
      if (persist(() -> {
        // rememberHealth gives back the nodes it updated, and each has its migrated connection
        // data invalidated.
        for (Gateway node : PairNodes.rememberHealth(pair, result)) OsInventory.invalidateMigratedConnection(a, node);
        if (result.getJSONObject("entry").getJSONObject("services").optBoolean("vpn"))
          pair.set("pairPhase", "Ready · IPv4 exit " + result.getString("exit_ip"));
      })) a.show();
    }));
  }

  private void controls(Gateway pair) {
    button("Install / resume / verify pair", () -> {
      // A setup whose reviewed removal has not run yet is reviewed again.
      if (pair.data.optBoolean("pairNeedsPreparation")) pairWork(() -> review(pair), plan -> reviewed(pair, plan));
      else launch(pair, "pair", new JSONObject(), !pair.get("pairPhase").startsWith("Fresh nodes"), null);
    });
    button("Pause client forwarding", () -> confirm("Pause this route?",
        "Connected clients lose Internet access. SSH management stays available. Use Resume pair to verify and activate again.",
        null, "Pause client forwarding", typed -> pairWork(() -> {
          // PairSsh is closed by the try block, and phase updates are ignored for this short
          // command.
          try (PairSsh nodes = PairSsh.connect(pair, phase -> {})) {
            return nodes.entry.pair(new JSONObject().put("command", "pause").put("pair", pair.get("pairId")));
          }
        }, paused -> {
          if (persist(() -> pair.set("pairPhase", "Paused · client forwarding blocked"))) a.show();
        })));
    // Reset runs in two steps: the review returns a plan, and after the typed phrase it is applied
    // with that same plan.
    button("Reset both VPN nodes", () -> pairWork(() -> PairResetController.review(pair, bundle("gateway_bundle.zip")),
        plan -> confirm("Reset both VPN nodes?", RESET, "Type DELETE PAIR", "Delete pair data", typed -> pairWork(
            () -> PairResetController.apply(pair, plan, typed, bundle("gateway_bundle.zip"), phase -> {}), done -> {
              if (!persist(() -> {
                for (Gateway node : nodes(pair)) PairNodes.clearAfterConfirmedReset(node, done, false);
                // This phase is what the swap check and the install's resume choice look for.
                pair.set("pairPhase", "Fresh nodes · ready to install");
              })) return;
              a.show();
              tell("Reset both VPN nodes", "Both nodes reset. Ubuntu and SSH retained.");
            }))));
    button("Swap entry and exit", () -> {
      // Only the reset above sets a phase starting with "Fresh nodes", so roles can be swapped
      // only after a reset.
      if (!pair.get("pairPhase").startsWith("Fresh nodes")) {
        tell("Swap entry and exit", "Reset both VPN nodes before swapping their roles.");
        return;
      }
      // The result of swapped() takes the pair's place at the same index and becomes the
      // selection.
      int index = a.gateways.indexOf(pair);
      if (!persist(() -> {
        a.selected = pair.swapped();
        a.gateways.set(index, a.selected);
      })) return;
      a.show();
      tell("Swap entry and exit", "Roles swapped. Install the fresh pair; custom VPN addresses now default to the new nodes.");
    });
  }

  /** Saved servers that may replace a node of the pair: pinned, stand-alone, neither of its nodes. */
  private List<Gateway> spares(Gateway pair) {
    List<Gateway> spares = new ArrayList<>();
    // The list is built afresh on every draw, so a newly saved server appears the next time the
    // screen is drawn.
    for (Gateway g : a.gateways)
      if (!g.isPair() && !g.data.optBoolean("clientOnly") && !g.get("fingerprint").isEmpty()
          && !PairNodes.same(g, pair) && !PairNodes.same(g, pair.exit)) spares.add(g);
    return spares;
  }

  /** The saved server a recorded replacement names, or null (the service then uses the record). */
  private Gateway spare(Gateway pair, JSONObject recorded) {
    // The recorded candidate is wrapped in a Gateway only for comparison with PairNodes.same; a
    // null record or no match gives null.
    if (recorded != null) for (Gateway g : spares(pair)) if (PairNodes.same(g, new Gateway(recorded))) return g;
    return null;
  }

  /** Starts one maintenance step; the config holds the action and the given keys and values. */
  private void maintain(Gateway gateway, String kind, String action, boolean resume, Gateway replacement, Object... values) {
    // values alternate key and value, so ("group", "x", "review", r) gives {"action": action,
    // "group": "x", "review": r}.
    JSONObject config = new JSONObject();
    // The puts run inside run because they can throw, and launch happens only if every put
    // succeeded.
    if (run(() -> {
      config.put("action", action);
      for (int i = 0; i < values.length; i += 2) config.put((String) values[i], values[i + 1]);
    })) launch(gateway, kind, config, resume, replacement);
  }

  /** The exit moves to a saved server; the replacement is then accepted or rolled back. */
  private void exit(Gateway pair) {
    heading("Replace the exit");
    JSONObject operation = pair.data.optJSONObject("lifecycleOperation");
    // While an exit replacement is recorded, only its resume, accept and rollback are offered, and
    // new replacements are hidden.
    if (operation != null) {
      text(t("Exit replacement: ") + operation.optString("state"));
      Gateway candidate = spare(pair, operation.optJSONObject("candidate"));
      // Resuming hands over the saved spare that matches the recorded candidate, or null when none
      // matches.
      button("Resume the exit replacement", () -> maintain(pair, "lifecycle-exit", "replace", true, candidate));
      button("Accept the replacement exit", () -> confirm("Accept the replacement exit?",
          "Accept only after an existing VPN client reached the Internet through the new exit.", null,
          "Accept the replacement exit", typed -> maintain(pair, "lifecycle-exit", "accept", false, null)));
      button("Roll back to the previous exit", () -> maintain(pair, "lifecycle-exit", "rollback", false, null));
      return;
    }
    // The inspection is recorded through the a::save callback, then the revision is shown, with a
    // note when it is read-only.
    button("Inspect and record this pair", () -> pairWork(() -> LifecycleController.adopt(pair, pair.exit,
        bundle("gateway_bundle.zip"), phase -> {}, a::save), inspection -> {
          a.show();
          tell("Inspect and record this pair", t("Deployment revision ") + inspection.optInt("revision")
              + (inspection.optBoolean("read_only") ? t("\nInspection only until its helper and installation are verified.") : ""));
        }));
    // For each spare, the pair is inspected first so the confirmation can show the deployment
    // revision; the replacement starts only after that confirmation.
    for (Gateway spare : spares(pair))
      button(t("Replace the exit with ") + ServerProtocols.name(spare), () -> pairWork(
          () -> LifecycleController.inspect(pair, bundle("gateway_bundle.zip"), phase -> {}), inspection -> confirm(
              "Replace the exit?", t("Entry users and their client profiles stay in place. The new exit is prepared and tested before the route switches; the previous exit stays available for rollback.\n\nDeployment revision ")
                  + inspection.optInt("revision"), null, "Replace exit",
              typed -> maintain(pair, "lifecycle-exit", "replace", false, spare))));
  }

  /** The entry moves to a saved server, keeping its VPN identity; then finished or rolled back. */
  private void entry(Gateway pair) {
    heading("Replace the entry");
    JSONObject migration = pair.data.optJSONObject("entryMigration");
    if (migration != null) {
      String state = migration.optString("state");
      text(t("Entry replacement: ") + state);
      Gateway candidate = spare(pair, migration.optJSONObject("candidate"));
      // "awaiting-endpoint-switch" offers only the commit; any other state resumes staging with
      // the flags recorded in the migration.
      if (state.equals("awaiting-endpoint-switch"))
        button("Finish the entry replacement", () -> maintain(pair, "lifecycle-entry", "commit", false, candidate));
      else button("Resume the entry replacement", () -> maintain(pair, "lifecycle-entry", "stage", true, candidate,
          "endpoint_transfer", migration.optBoolean("endpoint_transfer"), "new_address", migration.optBoolean("new_address")));
      button("Roll back to the original entry", () -> maintain(pair, "lifecycle-entry", "rollback", false, candidate));
      return;
    }
    // Both boxes are redrawn unchecked each time, and their values are read only when a
    // replacement button is tapped.
    CheckBox transfer = check("I will move the entry's public address to the replacement", false);
    CheckBox address = check("Give clients the replacement's own address", false);
    for (Gateway spare : spares(pair))
      button(t("Replace the entry with ") + ServerProtocols.name(spare), () -> {
        // A one-element array lets the lambda passed to run hand the preview back.
        JSONObject[] preview = { null };
        if (!run(() -> preview[0] = EntryMigrationController.preview(pair, spare, transfer.isChecked(), address.isChecked()))) return;
        // An unsupported move shows the preview's reason, and nothing is launched.
        if (!preview[0].optBoolean("supported")) {
          tell("Replace the entry", preview[0].optString("reason"));
          return;
        }
        confirm("Replace the entry?", t(preview[0].optString("reason")) + t("\n\nEndpoint: ") + preview[0].optString("endpoint"),
            null, "Prepare the replacement entry", typed -> maintain(pair, "lifecycle-entry", "stage", false, spare,
                "endpoint_transfer", transfer.isChecked(), "new_address", address.isChecked()));
      });
  }

  /** The management helpers of both nodes: reviewed, applied, then accepted or rolled back. */
  private void helpers(Gateway pair) {
    heading("Management helpers");
    JSONObject update = pair.data.optJSONObject("helperUpdate");
    if (update != null) {
      String state = update.optString("state");
      text(t("Helper update: ") + state);
      // "prepared" resumes apply with the recorded review; accept is hidden while prepared or
      // rolling back, and rollback while accepting. For example, "rolling-back" shows only
      // rollback, and "accepting" shows only accept.
      if (state.equals("prepared")) button("Resume the helper update",
          () -> maintain(pair, "helper-update", "apply", true, null, "review", update.optJSONObject("review")));
      if (!state.equals("prepared") && !state.equals("rolling-back"))
        button("Accept the helper update", () -> maintain(pair, "helper-update", "accept", false, null));
      if (!state.equals("accepting"))
        button("Roll back the helper update", () -> maintain(pair, "helper-update", "rollback", false, null));
      return;
    }
    button("Check the management helpers", () -> pairWork(() -> MaintenanceUpdates.review(pair,
        bundle("gateway_bundle.zip"), phase -> {}), review -> {
          // When neither node has an update available, no confirmation is shown.
          if (!review.optJSONObject("entry").optBoolean("available") && !review.optJSONObject("exit").optBoolean("available")) {
            tell("Management helpers", "Both management helpers are up to date.");
            return;
          }
          confirm("Update the management helpers?", "VPN users are kept. The exit helper is updated first, then the entry; the pair's route is checked and the previous helpers stay available for rollback.",
              null, "Update helpers", typed -> maintain(pair, "helper-update", "apply", false, null, "review", review));
        }));
  }

  /** The VPN engines of a pair (PairServer) or of one server (ServerSettings). */
  void engines(Gateway gateway) {
    heading("VPN engines");
    JSONObject update = gateway.data.optJSONObject("engineUpdate");
    if (update != null) {
      String state = update.optString("state");
      text(t("Engine update: ") + update.optString("group") + " · " + state);
      // States map to steps: "preparing" resumes prepare with the recorded group and review;
      // "prepared" or "applying" offer apply; "verified" or "accepting" offer accept; every state
      // except "accepting" offers rollback. "applying", for example, shows apply, rollback and
      // close.
      if (state.equals("preparing")) button("Resume the engine preparation", () -> maintain(gateway, "engine-update",
          "prepare", true, null, "group", update.optString("group"), "review", update.optJSONObject("review")));
      if (state.equals("prepared") || state.equals("applying"))
        button("Apply the engine update", () -> maintain(gateway, "engine-update", "apply", false, null));
      if (state.equals("verified") || state.equals("accepting"))
        button("Accept the engine update", () -> maintain(gateway, "engine-update", "accept", false, null));
      if (!state.equals("accepting"))
        button("Roll back the engine update", () -> maintain(gateway, "engine-update", "rollback", false, null));
      // Closing the rollback record is offered in every recorded state.
      button("Close the rollback record", () -> confirm("Close the rollback record?",
          "The engines stay as they are now and can no longer be rolled back.", null, "Close the rollback record",
          typed -> maintain(gateway, "engine-update", "abandon", false, null)));
      return;
    }
    button("Check the VPN engines", () -> pairWork(() -> EngineUpdates.inspect(gateway, bundle("gateway_bundle.zip"),
        phase -> {}), review -> {
          // The review is held in memory with the gateway's id, then the screen is redrawn so the
          // groups below appear.
          engineReview = review;
          engineReviewGatewayId = gateway.get("id");
          a.show();
        }));
    if (engineReview == null || !gateway.get("id").equals(engineReviewGatewayId)) return;
    JSONObject review = engineReview;
    // Groups are gathered across every role in the review; the set drops duplicates and keeps the
    // order in which they were first seen.
    Set<String> groups = new LinkedHashSet<>();
    for (Iterator<String> roles = review.keys(); roles.hasNext();) {
      JSONArray listed = review.optJSONObject(roles.next()).optJSONArray("groups");
      for (int i = 0; listed != null && i < listed.length(); i++) groups.add(listed.optJSONObject(i).optString("group"));
    }
    for (String group : groups)
      if (!EngineUpdates.supports(review, group)) text(group + t(": no update"));
      else button(t("Update the engine ") + group, () -> confirm("Update the VPN engine?", t("The reviewed files are prepared first while the VPN keeps running; restarting is a separate step, and the previous engine stays available for rollback.\n\n") + group,
          null, "Prepare the update", typed -> {
            // The review is dropped before preparing, so its list is not drawn again on the next
            // screen.
            engineReview = null;
            maintain(gateway, "engine-update", "prepare", false, null, "group", group, "review", review);
          }));
  }

  /** Both nodes' health, and the exit address the entry reports. */
  private JSONObject refresh(Gateway pair) throws Exception {
    try (PairSsh nodes = PairSsh.connect(pair, phase -> {})) {
      JSONObject result = new JSONObject();
      // A pair that is modern gets the pair "health" command on each node, and an older one the
      // admin "status" action.
      for (Ssh node : new Ssh[] { nodes.entry, nodes.exit })
        result.put(node == nodes.entry ? "entry" : "exit", PairController.modern(pair)
            ? node.pair(new JSONObject().put("command", "health").put("pair", pair.get("pairId")))
            : node.admin(new JSONObject().put("action", "status")));
      // The exit address comes from the entry's overview and is empty if the overview lacks it.
      JSONObject overview = nodes.entry.pair(new JSONObject().put("command", "overview").put("pair", pair.get("pairId")));
      return result.put("exit_ip", overview.optString("exit_ip"));
    }
  }

  private String health(Gateway node) {
    JSONObject snapshot = node.data.optJSONObject("snapshot");
    JSONObject services = snapshot == null ? null : snapshot.optJSONObject("services");
    if (services == null) return t("Not checked");
    StringBuilder out = new StringBuilder();
    for (Iterator<String> keys = services.keys(); keys.hasNext();) {
      String key = keys.next();
      // Each service adds "Name State", joined by " · " in the order keys() gives; keys starting
      // with "adguard" read as AdGuard, "vpn" as VPN, and others as themselves.
      out.append(out.length() == 0 ? "" : " · ")
          .append(t(key.startsWith("adguard") ? "AdGuard" : key.equals("vpn") ? "VPN" : key)).append(' ')
          .append(t(services.optBoolean(key) ? "Running" : "Stopped"));
    }
    return out.toString();
  }

  /** Setup's two-server form; what is typed stays in PairSetupState. */
  void setup() {
    // The form state comes from a ViewModel, so typed values outlive redraws; a VPN password is
    // generated only once, when none is stored yet.
    PairSetupState form = new ViewModelProvider(a).get(PairSetupState.class);
    if (form.get("vpnPassword", null) == null) form.put("vpnPassword", InputRules.generatedVpnPassword());
    heading("Add a two-server gateway");
    text("Use two distinct fresh Ubuntu 24.04 nodes. Rookstride installs the exit first, keeps the entry blocked, then checks the second hop before activation. A matching kernel may require a reboot. This is an experimental installation mode.");
    bound(form, "name", field("Gateway name", t("My two-hop gateway")));
    // The loop builds keys such as entryHost, entryPort, exitUser and exitPassword, which node
    // reads back by side.
    for (String side : new String[] { "entry", "exit" }) {
      String label = side.equals("entry") ? "Entry" : "Exit";
      bound(form, side + "Host", field(label + " VPS address", ""));
      bound(form, side + "Port", field(label + " SSH port", "")).setInputType(InputType.TYPE_CLASS_NUMBER);
      bound(form, side + "User", field(label + " administrator", ""));
      bound(form, side + "Password", secret(label + " SSH password / key passphrase", ""));
    }
    bound(form, "vpnLogin", field("Initial VPN login", ""));
    bound(form, "vpnPassword", field("VPN password", ""));
    button("Copy VPN password", () -> {
      a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(t("VPN password"), form.get("vpnPassword", "")));
      Toast.makeText(a, t("Password copied"), Toast.LENGTH_SHORT).show();
    });
    // Usage history defaults to on when the form holds no value.
    CheckBox history = check("Enable usage history on the entry", Boolean.parseBoolean(form.get("statistics", "true")));
    history.setOnCheckedChangeListener((view, checked) -> form.put("statistics", String.valueOf(checked)));
    CheckBox remember = check("Remember passwords and keys securely on this phone", form.remember);
    remember.setOnCheckedChangeListener((view, checked) -> form.remember = checked);
    CheckBox advanced = check("Advanced: SSH keys, addresses and ports", form.open);
    // The advanced fields are drawn only when open, so toggling redraws the screen.
    advanced.setOnCheckedChangeListener((view, checked) -> { form.open = checked; a.show(); });
    if (form.open) {
      bound(form, "entryKey", secret("Entry private key (optional)", ""));
      bound(form, "exitKey", secret("Exit private key (optional)", ""));
      text("Optional when your phone cannot reach one SSH endpoint. Both SSH identities stay pinned. This changes administration only; the VPN route stays the same.");
      String[] routes = { "entry-via-exit", "exit-via-entry" };
      // The two boxes act as exclusive choices; relay becomes the route of the checked box, or
      // "auto" when neither is checked.
      CheckBox[] via = { check("Manage entry SSH through exit", false), check("Manage exit SSH through entry", false) };
      for (int i = 0; i < 2; i++) {
        int one = i, other = 1 - i;
        via[i].setChecked(form.get("relay", "auto").equals(routes[i]));
        via[i].setOnCheckedChangeListener((view, checked) -> {
          // Unchecking the other box runs its listener too, and this listener then writes the
          // final relay value.
          if (checked) via[other].setChecked(false);
          form.put("relay", via[one].isChecked() ? routes[one] : via[other].isChecked() ? routes[other] : "auto");
        });
      }
      bound(form, "vpnServer", field("VPN hostname (defaults to entry address)", ""));
      bound(form, "exitEndpoint", field("Exit tunnel address (defaults to exit address)", ""));
      bound(form, "vpnPort", field("Phone VPN port", "")).setInputType(InputType.TYPE_CLASS_NUMBER);
      bound(form, "tunnelPort", field("Exit AWG UDP port", "")).setInputType(InputType.TYPE_CLASS_NUMBER);
    }
    button("Swap entry and exit", () -> { form.swapServers(); a.show(); });
    button("Install pair", () -> {
      Gateway[] pair = { null };
      // A null pair means pair already told the user what to check.
      if (!run(() -> pair[0] = pair(form)) || pair[0] == null) return;
      pairWork(() -> review(pair[0]), plan -> reviewed(pair[0], plan));
    });
  }

  /** The pair the form describes, or null after telling what to check. */
  private Gateway pair(PairSetupState form) throws Exception {
    // A blank name falls back to the default, and the exit gets the same name with " · exit"
    // added.
    String name = form.get("name", "").trim().isEmpty() ? t("My two-hop gateway") : form.get("name", "").trim();
    Gateway entry = node(form, "entry", name), exit = node(form, "exit", name + t(" · exit"));
    String login = form.get("vpnLogin", "").trim(), password = form.get("vpnPassword", "");
    String server = form.get("vpnServer", "").trim(), tunnel = form.get("exitEndpoint", "").trim();
    int vpnPort = port(form.get("vpnPort", ""), 0), tunnelPort = port(form.get("tunnelPort", ""), 0);
    // The VPN hostname and tunnel address are checked only when given; a weak password is refused
    // even if it is otherwise valid.
    if (!valid(entry) || !valid(exit) || !InputRules.username(login) || !InputRules.vpnPassword(password)
        || InputRules.weakVpnPassword(password) || !server.isEmpty() && !InputRules.host(server)
        || !tunnel.isEmpty() && !InputRules.host(tunnel) || vpnPort < 0 || tunnelPort < 0) {
      tell("Add a two-server gateway", "Check both addresses, ports, logins and the VPN password.");
      return null;
    }
    if (PairNodes.same(entry, exit)) {
      tell("Add a two-server gateway", "Entry and exit must be different nodes.");
      return null;
    }
    // The pair is identified by a new pairId kept on the entry.
    entry.set("pairId", PairController.newId());
    entry.set("vpnLogin", login);
    entry.vpnPassword = password;
    // The entry's record holds both roles' protocols, while each node's "protocol" is its own
    // role's.
    entry.set("pairEntryProtocol", form.entry);
    entry.set("pairExitProtocol", form.exit);
    entry.set("protocol", form.entry);
    exit.set("protocol", form.exit);
    entry.data.put("pairStatistics", Boolean.parseBoolean(form.get("statistics", "true")));
    entry.set("sshRoute", form.get("relay", "auto"));
    if (!server.isEmpty()) entry.set("vpnServer", server);
    if (!tunnel.isEmpty()) entry.set("exitEndpoint", tunnel);
    if (vpnPort > 0) entry.data.put("vpnPort", vpnPort);
    if (tunnelPort > 0) entry.data.put("tunnelPort", tunnelPort);
    // The entry's data holds the exit's data under "pairExit", and entry.exit links the exit
    // record.
    entry.data.put("pairExit", exit.data);
    entry.exit = exit;
    // Relay is configured only after the exit and sshRoute are set on the entry.
    entry.configureRelay();
    return entry;
  }

  private Gateway node(PairSetupState form, String side, String name) throws Exception {
    Gateway g = new Gateway();
    g.set("name", name);
    g.set("host", form.get(side + "Host", "").trim());
    // An empty SSH port means 22, and an invalid one gives -1, which valid rejects.
    g.data.put("port", port(form.get(side + "Port", ""), 22));
    g.set("admin", form.get(side + "User", "").trim());
    g.set("sshKeyType", "ecdsa-sha2-nistp256");
    g.sshPassword = form.get(side + "Password", "");
    // Keys such as entryKey come from the advanced fields and stay empty if those were never
    // filled.
    g.privateKey = form.get(side + "Key", "");
    g.data.put("remember", form.remember);
    // Missing credentials come from a saved record of the same server and administrator.
    ServerAccess.reuse(a.gateways, g);
    return g;
  }

  private static boolean valid(Gateway g) {
    return InputRules.host(g.get("host")) && InputRules.port(g.port()) && InputRules.username(g.get("admin"));
  }

  /** An empty port takes the fallback; one that is not a port gives -1. */
  private static int port(String text, int fallback) {
    // "" gives the fallback, "2222" gives 2222 if InputRules accepts it, and "abc" or a number
    // outside the port range gives -1.
    if (text.trim().isEmpty()) return fallback;
    try {
      int port = Integer.parseInt(text.trim());
      return InputRules.port(port) ? port : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** Reviews the VPN setups already on both nodes; their identities are pinned ones first. */
  private JSONObject review(Gateway entry) throws Exception {
    ServerIdentityPins pins = new ServerIdentityPins(a);
    // Only nodes with no fingerprint take the pinned one, so an identity already on the record is
    // kept.
    for (Gateway node : nodes(entry)) if (node.get("fingerprint").isEmpty()) node.set("fingerprint", pins.get(node));
    return PairPreparationController.review(entry, bundle("gateway_bundle.zip"), bundle("single_bundle.zip"));
  }

  /** Installs on fresh nodes; setups found on them are removed first, once the owner agrees. */
  private void reviewed(Gateway entry, JSONObject plan) {
    // With nothing to remove, installation starts with an empty config; otherwise the kind found
    // on each node is shown for confirmation.
    if (!PairPreparationController.removalNeeded(plan)) {
      install(entry, new JSONObject());
      return;
    }
    confirm("Reset both VPN nodes?", t(RESET) + "\n\n" + t("Entry ") + kind(plan.optJSONObject("entry"))
        + t("\n\nExit ") + kind(plan.optJSONObject("exit")), null, "Delete pair data", typed -> run(() -> {
          // The flag and the plan sent as replacementReview make the service remove the reviewed
          // setups first, and the flag has controls review again before a later install.
          entry.data.put("pairNeedsPreparation", true);
          install(entry, new JSONObject().put("replacementReview", plan));
        }));
  }

  private String kind(JSONObject action) {
    String kind = action.optString("kind");
    // "pair" reads as Two-server, "single" as Single-server, and anything else, a missing kind
    // included, as Fresh nodes.
    return t(kind.equals("pair") ? "Two-server" : kind.equals("single") ? "Single-server" : "Fresh nodes");
  }

  /** Saves a new pair in place of the records it overlaps, then starts its installation. */
  private void install(Gateway entry, JSONObject config) {
    boolean added = !a.gateways.contains(entry);
    // A new pair is attached among the saved records and each node's credentials are remembered as
    // the form chooses; if persist fails, nothing is launched.
    if (added && !persist(() -> {
      PairNodes.attach(a.gateways, entry);
      PairSetupState form = new ViewModelProvider(a).get(PairSetupState.class);
      for (Gateway node : nodes(entry)) ServerAccess.remember(a.gateways, node, form.remember);
    })) return;
    if (added) {
      // The form is emptied once the pair is saved, and Setup is left so Back does not return to
      // the filled form.
      new ViewModelProvider(a).get(PairSetupState.class).clear();
      if (a.nav.current().equals("Setup")) a.nav.back();
    }
    a.selected = entry;
    launch(entry, "pair", config, false, null);
  }

  /** Starts one DeploymentService operation on a saved pair and follows it on Progress. */
  void launch(Gateway pair, String kind, JSONObject config, boolean resume, Gateway replacement) {
    // If the launch fails, the current screen is redrawn instead of going to Progress.
    if (run(() -> DeploymentService.launch(a, pair, a.gateways, kind, config, resume, replacement))) a.go("Progress");
    else a.show();
  }

  /**
   * Runs pair work in the background. An SSH identity met on the way is shown for review; once
   * trusted it is pinned and the work runs again.
   */
  <T> void pairWork(Callable<T> task, Consumer<T> done) {
    AtomicReference<PairController.TrustNeeded> trust = new AtomicReference<>();
    // Only TrustNeeded is caught here, and it yields a null result with the node and issue kept
    // for review.
    a.work(() -> {
      try {
        return task.call();
      } catch (PairController.TrustNeeded needed) {
        trust.set(needed);
        return null;
      }
    }, result -> {
      if (trust.get() == null) done.accept(result);
      else verify(trust.get().node, trust.get().issue, () -> pairWork(task, done));
    });
  }

  PairController.Bundle bundle(String asset) {
    // Each call to the returned Bundle opens the asset anew.
    return () -> a.getAssets().open(asset);
  }

  private EditText bound(PairSetupState form, String key, EditText field) {
    // A value stored in the form wins over the field's initial text; it is set before the listener
    // is added, so setting it writes nothing back.
    field.setText(form.get(key, field.getText().toString()));
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      // Every edit is stored in the form, so the next redraw shows what was typed.
      @Override public void afterTextChanged(Editable s) { form.put(key, s.toString()); }
    });
    return field;
  }
}
