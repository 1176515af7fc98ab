/*
 * Draws the phone's VPN screens and Home's connection panel. show() picks VPN, Routing or Import
 * by name. The VPN screen fetches a login's profile from the server and keeps it in profile, login
 * and password until leave() clears them. Import keeps its progress in an activity-scoped
 * ConnectionCollectionState, whose changes redraw Import. The panel builds a Link for each
 * connection kept on this phone, checks them once a second and redraws when any state changes.
 * IKEv2 runs through a bound VpnStateService and the other protocols through NativeVpn, and
 * start() ends one kind before starting the other.
 */
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.rookstride.AppRouting;
import org.strongswan.android.rookstride.AppSelectionDialog;
import org.strongswan.android.rookstride.ConnectionBundle;
import org.strongswan.android.rookstride.ConnectionBundleImport;
import org.strongswan.android.rookstride.ConnectionCollectionProfiles;
import org.strongswan.android.rookstride.ConnectionCollectionState;
import org.strongswan.android.rookstride.ConnectionExport;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.NewUserShareState;
import org.strongswan.android.rookstride.PasswordSignIn;
import org.strongswan.android.rookstride.ProfileDocumentExport;
import org.strongswan.android.rookstride.ProfileExportProvider;
import org.strongswan.android.rookstride.ProfileExportState;
import org.strongswan.android.rookstride.PublicTrustRoots;
import org.strongswan.android.rookstride.ServerProtocols;
import org.strongswan.android.rookstride.SingleProtocols;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.VpnDiagnosis;
import org.strongswan.android.rookstride.engine.NativeProfileStore;
import org.strongswan.android.rookstride.engine.NativeVpn;

/**
 * The VPN on this phone: a server login's profile (VPN), per-app routing (Routing), connection
 * collections (Import), and Home's connection panel for the connections kept on this phone.
 */
final class PhoneScreens extends Screens {
  /** The server profile got for the chosen login, with its password when known, or null. */
  private JSONObject profile;
  /**
   * Login and password of the fetched profile; password is the one used for the request, not
   * necessarily the one typed.
   */
  private String login = "", password = "";

  PhoneScreens(RookstrideActivity activity) {
    super(activity);
    // The observer is tied to the activity's lifecycle, and it redraws only while Import is the
    // current screen, so collection work finishing elsewhere does not pull the user back.
    collection().changes.observe(a, tick -> {
      if (a.nav.current().equals("Import")) a.show();
    });
  }

  @Override String[] names() {
    return new String[] { "VPN", "Routing", "Import" };
  }

  @Override void show(String screen) {
    if (screen.equals("VPN")) vpn(a.selected);
    else if (screen.equals("Routing")) routing();
    else importing();
  }

  @Override void leave(String screen) {
    // Clearing these on leave means that coming back to VPN, even for the same gateway, starts
    // with no profile and empty fields.
    profile = null;
    login = password = "";
  }

  private ConnectionCollectionState collection() {
    // ViewModelProvider on the activity returns the same instance on every call while the activity
    // scope lives, so the screens share one collection state.
    return new ViewModelProvider(a).get(ConnectionCollectionState.class);
  }

  private ProfileExportState exports() {
    return new ViewModelProvider(a).get(ProfileExportState.class);
  }

  /** A connection collection opened with the app is kept for Import, which reads it. */
  void opened(Intent intent) {
    Uri uri = document(intent, ConnectionBundle.EXTENSION);
    if (uri == null) return;
    // The URI is only stored here; importing() takes it out and reads it the next time Import is
    // drawn, provided no other collection work is running.
    exports().collection(uri.toString());
    a.nav.go("Import");
  }

  private void document(String name, Consumer<Uri> picked) {
    ask("phone.document", new ActivityResultContracts.CreateDocument(), name, uri -> {
      // CreateDocument yields a null URI when the picker is cancelled, and the callback is then
      // skipped.
      if (uri != null) picked.accept(uri);
    });
  }

  // VPN: a server login's profile, to use on this phone, share or save.

  private void vpn(Gateway g) {
    heading("VPN on this phone");
    // With no gateway chosen, only server gateways are offered, because clientOnly ones are
    // connections already kept on the phone and have no server to query.
    if (g == null) {
      List<Gateway> servers = new ArrayList<>();
      for (Gateway server : ServerProtocols.servers(a.gateways))
        if (!server.data.optBoolean("clientOnly")) servers.add(server);
      if (servers.isEmpty()) text("Add a gateway first.");
      for (Gateway server : servers) button(ServerProtocols.name(server), () -> { a.selected = server; a.show(); });
      button("Import", () -> a.go("Import"));
      signIn();
      return;
    }
    text(ServerProtocols.name(g));
    if (g.data.optBoolean("clientOnly")) {
      try {
        // A kept IKEv2 connection is rebuilt from its saved profile, while a native one is read
        // from the engine's store under the gateway id; any failure is shown in place of the
        // buttons.
        exported(g.get("protocol").equals("ikev2") ? ConnectionExport.fromResponse(ConnectionBundleImport.savedConnection(a, g))
            : ConnectionExport.fromStored(g.get("id"), new NativeProfileStore(a).read(g.get("id"))));
      } catch (Exception e) {
        text(e.getMessage());
      }
      return;
    }
    String protocol = protocol(g);
    NewUserShareState created = new ViewModelProvider(a).get(NewUserShareState.class);
    heading("Choose VPN login for this phone");
    // Insertion order decides button order: a login just created on People comes first, then the
    // gateway's own VPN login, then snapshot users and people, and the set drops duplicates.
    Set<String> logins = new LinkedHashSet<>();
    if (created.pending && created.nodeId.equals(g.get("id"))) logins.add(created.login);
    if (!g.get("vpnLogin").isEmpty()) logins.add(g.get("vpnLogin"));
    JSONObject snapshot = g.data.optJSONObject("snapshot");
    for (String list : new String[] { "users", "people" }) {
      JSONArray users = snapshot == null ? null : snapshot.optJSONArray(list);
      for (int i = 0; users != null && i < users.length(); i++)
        logins.add(users.optJSONObject(i) != null ? users.optJSONObject(i).optString("login") : users.optString(i));
    }
    logins.remove("");
    EditText typed = field("VPN login", login);
    EditText secret = secret("VPN password", password);
    // Each button reads the password field when it is clicked, not when it is drawn.
    for (String user : logins) button(t("Connect as ") + user, () -> get(g, protocol, user, secret.getText().toString()));
    button("Get profile", () -> get(g, protocol, typed.getText().toString().trim(), secret.getText().toString()));
    // Share and use buttons appear only after get() has stored a response and redrawn.
    if (profile == null) return;
    try {
      JSONObject known = PasswordSignIn.withKnownPassword(profile, login, password);
      String details = PasswordSignIn.share(known, password);
      if (details != null) text(details);
      button("Use on this phone", () -> use(g, protocol));
      exported(ConnectionExport.fromResponse(known));
    } catch (Exception e) {
      text(e.getMessage());
    }
  }

  private static String protocol(Gateway g) {
    return SingleProtocols.from(g.get(g.isPair() ? "pairEntryProtocol" : "protocol")).id;
  }

  /** The password this phone knows for the login: the saved one, or one created on People while the app runs. */
  private String known(Gateway g, String user) {
    NewUserShareState created = new ViewModelProvider(a).get(NewUserShareState.class);
    // Lookup order: a pending login created for this gateway, then a recently created one, then
    // the gateway's saved password for its own VPN login, else empty.
    if (created.pending && created.nodeId.equals(g.get("id")) && created.login.equals(user)) return created.password;
    if (!created.recent.get(g.get("id"), user).isEmpty()) return created.recent.get(g.get("id"), user);
    return user.equals(g.get("vpnLogin")) ? g.vpnPassword : "";
  }

  /** Gets the login's profile from the server: rookstride-admin for IKEv2, run.py for the others. */
  private void get(Gateway g, String protocol, String user, String typed) {
    if (!InputRules.username(user)) {
      tell("VPN", "Enter a valid VPN login.");
      return;
    }
    // The password field shows the password of the profile got before; for another login it counts once changed.
    String secret = typed.isEmpty() || typed.equals(password) && !user.equals(login) ? known(g, user) : typed;
    a.work(() -> {
      // The Ssh session is closed by try-with-resources once the single request returns.
      try (Ssh ssh = new Ssh(g)) {
        return protocol.equals("ikev2")
            ? ssh.admin(new JSONObject().put("action", "profile").put("login", user)
                .put("server", g.get("vpnServer").isEmpty() ? g.get("host") : g.get("vpnServer")))
            : ssh.single(new JSONObject().put("action", "profile").put("protocol", protocol).put("login", user));
      }
    }, response -> {
      profile = response;
      login = user;
      // The three fields are set together only when the request succeeds, so a failed fetch leaves
      // the earlier profile shown.
      password = secret;
      a.show();
    });
  }

  /** Keeps the profile on this phone as a connection of its own, as an imported one is. */
  private void use(Gateway g, String protocol) {
    // Reads the stored profile, login and password, so it is only offered after get() has filled
    // them.
    keep(() -> ConnectionCollectionProfiles.complete(profile, login, password,
        ConnectionCollectionProfiles.displayName(protocol, login, ServerProtocols.name(g))));
  }

  private interface Entry {
    JSONObject make() throws Exception;
  }

  private void keep(Entry entry) {
    a.work(() -> {
      // A single entry goes through the same pack, preview and apply path as a collection file, so
      // duplicate detection matches Import's.
      ConnectionBundleImport.Preview preview =
          ConnectionBundleImport.preview(a, ConnectionBundle.pack(Collections.singletonList(entry.make())));
      return ConnectionBundleImport.apply(a, preview);
    }, result -> {
      a.reload();
      // added of zero means the preview matched a connection already kept here.
      tell("Use on this phone", result.added > 0 ? "Added. Connect from Home." : "This connection is already on this phone.");
    });
  }

  /** The protocol chosen for a username and password sign-in. */
  private String manual = "ikev2";

  /**
   * Sign-in details someone shared (type, server, username, password) kept on this phone; the
   * server certificate is checked against the phone's trusted certificates.
   */
  private void signIn() {
    heading("Username and password");
    for (String id : new String[] { "ikev2", "openvpn", "hysteria2", "trusttunnel", "naive" })
      button((id.equals(manual) ? "● " : "") + SingleProtocols.from(id).title, () -> { manual = id; a.show(); });
    EditText server = field("VPN server", ""), user = field("VPN login", ""), secret = secret("VPN password", "");
    // Captured at draw time; picking another protocol redraws the form, so the captured value
    // always matches the marked button.
    String protocol = manual;
    button("Use on this phone", () -> keep(() -> {
      String name = user.getText().toString().trim(), pass = secret.getText().toString();
      JSONObject definition = PasswordSignIn.definition(protocol, server.getText().toString().trim(), name, pass,
          protocol.equals("ikev2") ? null : PublicTrustRoots.read());
      JSONObject entry = protocol.equals("ikev2")
          ? ConnectionExport.fromResponse(PasswordSignIn.withKnownPassword(definition, name, pass)).pending()
          : new JSONObject().put("format", protocol).put("name", "rookstride-" + name.replaceAll("[^A-Za-z0-9_-]", "_")
              + (protocol.equals("openvpn") ? ".ovpn" : ".rookvpn")).put("content", definition.toString());
      return entry.put("display_name", ConnectionCollectionProfiles.displayName(protocol, name,
          PasswordSignIn.endpoint(server.getText().toString().trim(), SingleProtocols.from(protocol).port).getString("host")));
    }));
  }

  /** Share and save buttons for one profile. */
  private void exported(ConnectionExport export) {
    button(export.protocol.equals("ikev2") ? "Share StrongSwan profile" : "Share VPN profile", () -> {
      Uri uri = ProfileExportProvider.issue(a, export.name, export.content);
      // The read-permission flag lets the chosen app open the provider URI without further access.
      a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(export.mime())
          .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), t("Share VPN profile")));
    });
    button("Save to a document", () -> {
      try {
        // The export is parked in activity-scoped state before the picker opens and taken back
        // when a document is chosen; a failure here stops before any picker appears.
        exports().set(export.pending());
      } catch (Exception e) {
        a.fail(e);
        return;
      }
      document(export.documentName(), uri -> a.work(() -> ProfileDocumentExport.save(a.getContentResolver(), uri,
          ConnectionExport.fromResponse(exports().take())), saved -> tell("Saved", saved.name
              + (export.protocol.equals("awg") && !saved.amneziaCompatible ? "\n" + t("Rename it to a short .conf name before opening it in AmneziaWG.") : ""))));
    });
  }

  // Routing: which apps use the VPN, applied on the next connect.

  private void routing() {
    heading("Routing");
    AppRouting.Policy policy;
    try {
      // A policy that cannot be read is reported and treated as all apps with no packages, so the
      // screen still offers every choice.
      policy = AppRouting.read(a);
    } catch (IllegalStateException e) {
      text(e.getMessage());
      policy = new AppRouting.Policy("all", Collections.emptySet());
    }
    text(policy.mode.equals("all") ? "Every app uses the VPN."
        : policy.mode.equals("only") ? "Only these apps use the VPN:" : "Every app except these uses the VPN:");
    if (!policy.mode.equals("all")) {
      try {
        // Only packages still installed are listed, each by its label, or by package name when no
        // label is known.
        for (String app : AppRouting.installed(a, policy)) text(apps().getOrDefault(app, app));
      } catch (IllegalStateException e) {
        text(e.getMessage());
      }
    }
    text("Changes apply the next time the VPN connects.");
    AppRouting.Policy current = policy;
    // Switching to all apps keeps the earlier package set, so a later chosen-apps dialog starts
    // with it preselected.
    button("All apps", () -> save(() -> new AppRouting.Policy("all", current.packages)));
    button("Only chosen apps", () -> choose("only", current));
    button("All apps except chosen ones", () -> choose("exclude", current));
  }

  /** Installed apps other than this one, by package, with their labels. */
  private Map<String, String> apps() {
    PackageManager manager = a.getPackageManager();
    // TreeMap orders the apps by package name; this app is left out of the list.
    Map<String, String> labels = new TreeMap<>();
    for (ApplicationInfo app : manager.getInstalledApplications(0))
      if (!app.packageName.equals(a.getPackageName())) labels.put(app.packageName, String.valueOf(app.loadLabel(manager)));
    return labels;
  }

  private void choose(String mode, AppRouting.Policy current) {
    // The dialog opens with the current packages checked, whatever the current mode.
    AppSelectionDialog.show(a, apps(), current.packages, chosen -> save(() -> new AppRouting.Policy(mode, chosen)));
  }

  private interface PolicyChoice {
    AppRouting.Policy make();
  }

  private void save(PolicyChoice choice) {
    try {
      // A policy rejected when built is reported through fail and nothing is saved; an accepted
      // one is saved in work and the screen redrawn.
      AppRouting.Policy policy = choice.make();
      a.work(() -> {
        AppRouting.save(a, policy);
        return policy;
      }, saved -> a.show());
    } catch (IllegalArgumentException e) {
      a.fail(e);
    }
  }

  // Import: connection collections in and out of this phone.

  private void importing() {
    ConnectionCollectionState state = collection();
    // A collection opened with the app is read only when nothing else is working; takeCollection
    // consumes it, so it is read once.
    state.recover(a);
    if (exports().collectionPending() && !state.working) state.read(a, Uri.parse(exports().takeCollection()));
    heading("Import");
    // Failures and results are taken out of the state, so each message is shown once.
    String failure = state.takeFailure();
    if (!failure.isEmpty()) tell("Action needs attention", failure);
    ConnectionBundleImport.Result result = state.takeResult();
    if (result != null) {
      a.reload();
      tell("Import", result.added + t(" added · ") + result.existing + t(" already on this phone"));
    }
    // The checks run in this order: busy, then an import awaiting review, then an export awaiting
    // review, then the idle choices.
    if (state.working) {
      text("Working…");
    } else if (state.importReviewPending && state.preview != null) {
      summary(state.preview);
      button("Import", () -> state.apply(a));
      button("Cancel", () -> { state.clearImport(); a.show(); });
    } else if (state.exportReviewPending && state.exportBundle != null) {
      summary(state.exportPreview);
      // The bundle is captured at draw time, so the saved document holds exactly what the summary
      // showed.
      String bundle = state.exportBundle;
      button("Save to a document", () -> document("rookstride-connections" + ConnectionBundle.EXTENSION,
          uri -> state.save(a, uri, bundle)));
      button("Cancel", () -> { state.clearExport(); a.show(); });
    } else {
      if (state.documentSaved) text("Connection collection saved.");
      text("Open a Rookstride connection collection (.rookbundle) to add its connections to this phone.");
      button("Open a collection file", () -> ask("phone.collection", new ActivityResultContracts.OpenDocument(),
          new String[] { "*/*" }, uri -> { if (uri != null) state.read(a, uri); }));
      button("Export this phone's connections", this::export);
    }
  }

  private void summary(ConnectionBundleImport.Preview preview) {
    for (ConnectionBundleImport.Summary connection : preview.connections)
      text(connection.displayName + "\n" + connection.title + " · " + connection.server + ":" + connection.port
          + (connection.login.isEmpty() ? "" : " · " + connection.login));
    text(preview.toAdd + t(" new · ") + preview.existing + t(" already on this phone"));
  }

  private void export() {
    List<Gateway> phone = phone(a);
    if (phone.isEmpty()) {
      tell("Import", "There are no connections on this phone yet.");
      return;
    }
    a.work(() -> {
      List<JSONObject> connections = new ArrayList<>();
      // Each kept connection is turned into its saved form inside work, and the list is then
      // handed to the collection state for review.
      for (Gateway g : phone) connections.add(ConnectionBundleImport.savedConnection(a, g));
      return connections;
    }, connections -> collection().prepareExport(a, connections));
  }

  // Home's connection panel.

  /** The connections kept on this phone: imported ones and those taken from a server login. */
  private static List<Gateway> phone(RookstrideActivity a) {
    List<Gateway> phone = new ArrayList<>();
    // Connections kept on this phone are the gateways marked clientOnly.
    for (Gateway g : a.gateways) if (g.data.optBoolean("clientOnly")) phone.add(g);
    return phone;
  }

  /**
   * Static, so one binding serves every screen and redraw; it is tied to the application context,
   * not to an activity.
   */
  private static VpnStateService ike;
  private static Context ikeContext;

  /** The IKEv2 connection service, bound once for the application; null until it answers. */
  private static VpnStateService ike(Context context) {
    Context app = context.getApplicationContext();
    // The first call binds and returns null; ike becomes non-null only when the service answers,
    // and it is bound again only if the application context changes.
    if (ikeContext != app) {
      ikeContext = app;
      ike = null;
      app.bindService(new Intent(app, VpnStateService.class), new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
          ike = ((VpnStateService.LocalBinder) binder).getService();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
          ike = null;
        }
      }, Context.BIND_AUTO_CREATE);
    }
    return ike;
  }

  /** One phone connection's state: an engine's for the native ones, VpnStateService's for IKEv2. */
  private static final class Link {
    String state = "disconnected", error = "", log = "";
    VpnDiagnosis.Result diagnosis;

    Link(RookstrideActivity a, Gateway g) {
      if (g.get("protocol").equals("ikev2")) {
        VpnStateService vpn = ike(a);
        VpnProfile running = vpn == null ? null : vpn.getProfile();
        // Only one IKEv2 profile runs at a time, so a connection counts as running only when the
        // service's profile UUID matches its saved profileUuid.
        if (running == null || !running.getUUID().toString().equals(g.get("profileUuid"))) return;
        VpnStateService.State now = vpn.getState();
        // CONNECTED gives connected and CONNECTING gives connecting; any other state gives
        // disconnected when the error is NO_ERROR, otherwise failed with a diagnosis.
        state = now == VpnStateService.State.CONNECTED ? "connected" : now == VpnStateService.State.CONNECTING
            ? "connecting" : vpn.getErrorState().equals("NO_ERROR") ? "disconnected" : "failed";
        if (state.equals("failed")) diagnosis = VpnDiagnosis.ikev2(vpn.getErrorState());
        return;
      }
      NativeVpn.Status status = NativeVpn.status(a, g.get("protocol"));
      // The engine reports one connection per protocol, so its status applies only when its id is
      // this gateway's.
      if (!status.id.equals(g.get("id"))) return;
      state = status.state;
      error = status.error;
      log = status.log;
      try {
        if (!status.diagnostic.isEmpty()) diagnosis = VpnDiagnosis.fromReport(new JSONObject(status.diagnostic));
      } catch (Exception unreadable) {
        // A diagnostic report that is not valid JSON or cannot be parsed falls back to the
        // vpn_unknown diagnosis.
        diagnosis = VpnDiagnosis.of("vpn_unknown");
      }
    }

    boolean active() {
      return NativeVpn.isActive(state);
    }

    @Override public String toString() {
      // State plus error serve as the snapshot compared by the panel's poll, so any change in
      // either triggers a redraw.
      return state + error;
    }
  }

  private static String seen(RookstrideActivity a) {
    // Builds the same string as panel's drawn: whether the service is bound, then one line per
    // kept connection.
    StringBuilder seen = new StringBuilder(String.valueOf(ike != null));
    for (Gateway g : phone(a)) seen.append(new Link(a, g)).append('\n');
    return seen.toString();
  }

  /** Draws the panel into Home: each connection on this phone with its state and Connect or Disconnect. */
  static void panel(Screens home) {
    RookstrideActivity a = home.a;
    StringBuilder drawn = new StringBuilder(String.valueOf(ike(a) != null));
    TextView anchor = null;
    for (Gateway g : phone(a)) {
      Link link = new Link(a, g);
      drawn.append(link).append('\n');
      TextView name = home.heading(g.get("name"));
      if (anchor == null) anchor = name;
      String state = link.state;
      VpnDiagnosis.Result diagnosis = link.diagnosis;
      // Failed, limited and interrupted show the diagnosis title, the engine's error or else the
      // diagnosis detail, and the next action; without a diagnosis only the error is shown.
      if (state.equals("connected")) home.text("This phone is connected");
      else if (state.equals("failed") || state.equals("limited") || state.equals("interrupted"))
        home.text(diagnosis == null ? home.t(link.error) : home.t(diagnosis.title) + "\n"
            + home.t(link.error.isEmpty() ? diagnosis.detail : link.error) + "\n" + home.t(diagnosis.nextAction));
      else if (link.active()) home.text("VPN is connecting…");
      else home.text("Ready when you are.");
      if (link.active()) home.button("Disconnect", () -> {
        // Disconnect is only offered for an active link, and an IKEv2 link is active only when the
        // service is bound.
        if (g.get("protocol").equals("ikev2")) ike.disconnect();
        else NativeVpn.disconnect(a, g.get("protocol"));
        a.show();
      });
      else home.button("Connect", () -> connect(home, g));
      if (state.equals("limited")) home.button("Check again", () -> NativeVpn.recheck(a, g.get("protocol")));
      if (!link.log.isEmpty()) home.button("View log", () -> home.tell("VPN", link.log));
    }
    // With no connections nothing is drawn, so no poll is started.
    if (anchor == null) return;
    TextView shown = anchor;
    a.main.postDelayed(new Runnable() {
      @Override public void run() {
        // Polling stops once the panel's views leave the screen or the activity is destroyed.
        if (shown.getParent() == null || a.isDestroyed()) return;
        // An unchanged snapshot reschedules this check in 1000 ms; a changed one redraws, and the
        // new panel starts its own poll.
        if (seen(a).equals(drawn.toString())) a.main.postDelayed(this, 1000);
        else a.show();
      }
    }, 1000);
  }

  /** Asks for Android's VPN permission when this app has none yet, then connects. */
  private static void connect(Screens home, Gateway g) {
    RookstrideActivity a = home.a;
    // VpnService.prepare returns null when this app already holds VPN consent, otherwise an intent
    // for the system consent dialog.
    Intent permission = VpnService.prepare(a);
    if (permission == null) {
      start(a, g);
      return;
    }
    home.ask("phone.permission", new ActivityResultContracts.StartActivityForResult(), permission, result -> {
      if (result.getResultCode() == Activity.RESULT_OK) start(a, g);
      else {
        VpnDiagnosis.Result refused = VpnDiagnosis.of("vpn_permission_required");
        home.tell(refused.title, home.t(refused.detail) + "\n" + home.t(refused.nextAction));
      }
    });
  }

  /** One VPN at a time: an IKEv2 start ends the native engines, a native start ends IKEv2. */
  private static void start(RookstrideActivity a, Gateway g) {
    if (!g.get("protocol").equals("ikev2")) {
      // An IKEv2 tunnel in any state other than DISABLED is ended before a native engine starts.
      if (ike != null && ike.getState() != VpnStateService.State.DISABLED) ike.disconnect();
      NativeVpn.start(a.getApplicationContext(), g.get("protocol"), g.get("id"));
      a.show();
      return;
    }
    a.work(() -> {
      VpnProfileDataSource source = new VpnProfileSource(a).open();
      try {
        VpnProfile profile = source.getVpnProfile(g.get("profileUuid"));
        // The gateway may outlive its saved profile; the message tells the user to add it again
        // instead of connecting with nothing.
        if (profile == null) throw new IOException("This VPN connection is no longer saved on this phone. Add it again.");
        profile.setPassword(g.vpnPassword);
        return profile;
      } finally {
        // The data source is closed in finally, whether or not the profile was found.
        source.close();
      }
    }, profile -> {
      if (ike == null) {
        // If the service has not answered its binding yet, connecting is refused with a retry
        // message rather than dropped silently.
        a.fail(new IllegalStateException("The VPN service is starting. Try again."));
        return;
      }
      // Native engines are stopped just before IKEv2 connects, so the two never run together.
      NativeVpn.disconnectAll(a);
      ike.connect(profile);
      a.show();
    });
  }
}
