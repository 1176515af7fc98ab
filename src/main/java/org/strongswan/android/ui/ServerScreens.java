package org.strongswan.android.ui;

import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.InputRules;
import org.strongswan.android.rookstride.QuickConnections;
import org.strongswan.android.rookstride.ServerAccess;
import org.strongswan.android.rookstride.ServerIdentityPins;
import org.strongswan.android.rookstride.ServerOrder;
import org.strongswan.android.rookstride.ServerProtocols;
import org.strongswan.android.rookstride.Ssh;
import org.strongswan.android.rookstride.VaultCipher;

/** The saved servers: their list, adding one, and one server's own settings. */
final class ServerScreens extends Screens {
  /** What the open form holds, by field, so a redraw keeps what was typed. */
  private final Map<String, String> draft = new HashMap<>();
  /** The form the draft belongs to: "Add" or the id of the node whose settings are open. */
  private String scope = "";
  private final ActivityResultLauncher<String[]> keyFile;
  /** The server being added while its sign-in runs, and the remember choice made for it. */
  private Gateway pending;
  private boolean keep;
  /** True while ServerSettings shows the exit of the selected pair. */
  private boolean exitNode;

  ServerScreens(RookstrideActivity activity) {
    super(activity);
    keyFile = a.registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
      if (uri != null) a.work(() -> key(uri), key -> { draft.put("privateKey", key); a.show(); });
    });
  }

  @Override String[] names() {
    return new String[] { "Servers", "Add", "ServerSettings" };
  }

  @Override void show(String screen) {
    if (screen.equals("Servers")) servers();
    else if (screen.equals("Add")) add();
    else settings(exitNode && a.selected.isPair() ? a.selected.exit : a.selected);
  }

  @Override void leave(String screen) {
    draft.clear();
    exitNode = false;
  }

  /** Selects a saved server and opens its control panel. */
  void open(Gateway g) {
    a.selected = g;
    a.go(g.isPair() ? "PairServer" : "Settings");
  }

  private void servers() {
    heading("Gateways");
    List<Gateway> rows = ServerProtocols.servers(a.gateways);
    for (int i = 0; i < rows.size(); i++) {
      Gateway g = rows.get(i), above = i > 0 ? rows.get(i - 1) : null;
      Gateway below = i + 1 < rows.size() ? rows.get(i + 1) : null;
      row(button(g.isPair() ? t("Entry: ") + ServerProtocols.name(g) + t("\nExit: ") + ServerProtocols.name(g.exit)
              : ServerProtocols.name(g), () -> open(g)),
          button("↑", () -> move(g, above, false)),
          button("↓", () -> move(g, below, true)),
          button("✕", () -> confirm("Remove from this phone?",
              "This removes saved access from this app. The VPS and its users continue running.", null,
              "Remove saved gateway", typed -> remove(g))));
    }
    List<Gateway> quick = QuickConnections.list(a.gateways, null);
    if (!quick.isEmpty()) heading("Quick Connect");
    for (Gateway g : quick) button(ServerProtocols.name(g), () -> { a.selected = g; a.go("VPN"); });
    button("Add another gateway", () -> a.go("Add"));
    button("Add a two-server gateway", () -> { a.selected = null; a.go("Setup"); });
  }

  /** Puts the buttons just added to the column side by side, the first one taking the room the others' text leaves. */
  private void row(Button... views) {
    LinearLayout row = new LinearLayout(a);
    for (Button view : views) {
      a.content.removeView(view);
      view.setMinWidth(0);
      view.setMinimumWidth(0);
      row.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    views[0].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    a.content.addView(row);
  }

  /** Moves a server's rows next to the neighbouring server's and saves the new order. */
  private void move(Gateway dragged, Gateway target, boolean after) {
    if (target != null && ServerOrder.move(a.gateways, dragged, target, after)) persist(() -> {});
    a.show();
  }

  private void add() {
    scope("Add");
    heading("Add a gateway");
    EditText name = kept(field("Gateway name", ""), "name");
    EditText host = kept(field("VPS IPv4 address or hostname", ""), "host");
    EditText port = kept(field("SSH port", ""), "port");
    port.setInputType(InputType.TYPE_CLASS_NUMBER);
    EditText admin = kept(field("Administrator login", ""), "admin");
    EditText password = kept(secret("SSH password / key passphrase", ""), "password");
    EditText key = kept(secret("SSH private key (optional)", ""), "privateKey");
    button("Choose SSH key file", () -> keyFile.launch(new String[] { "*/*" }));
    CheckBox remember = kept(check("Remember credentials securely on this phone", true), "remember");
    button("Continue", () -> run(() -> {
      // An empty name or port takes the usual one.
      String label = name.getText().toString().trim(), number = port.getText().toString().trim();
      String address = host.getText().toString().trim(), login = admin.getText().toString().trim();
      int sshPort;
      try {
        sshPort = number.isEmpty() ? 22 : Integer.parseInt(number);
      } catch (NumberFormatException e) {
        sshPort = 0;
      }
      if (label.isEmpty()) label = t("My gateway");
      if (!InputRules.host(address) || !InputRules.port(sshPort) || !InputRules.username(login)) {
        tell("Add a gateway", "Check the name, address, port and administrator login.");
        return;
      }
      Gateway g = new Gateway();
      g.set("name", label);
      g.set("host", address);
      g.data.put("port", sshPort);
      g.set("admin", login);
      // The ECDSA host key is the one pinned, compared and replaced by an Ubuntu reinstall.
      g.set("sshKeyType", "ecdsa-sha2-nistp256");
      g.sshPassword = password.getText().toString();
      g.privateKey = key.getText().toString();
      // Missing credentials, and the remember choice made for them, come from a saved record of the
      // same server and administrator.
      ServerAccess.reuse(a.gateways, g);
      keep = ServerAccess.shouldRemember(g, remember.isChecked());
      pending = g;
      a.work(() -> signIn(g), this::added);
    }));
  }

  /** Ssh trusts only the gateway's own fingerprint, so the pinned one is put there first. */
  private Gateway signIn(Gateway g) throws Exception {
    g.set("fingerprint", new ServerIdentityPins(a).get(g));
    new Ssh(g).close();
    return g;
  }

  private void added(Gateway g) {
    if (!persist(() -> {
      a.gateways.add(g);
      ServerAccess.remember(a.gateways, g, keep);
    })) return;
    pending = null;
    draft.clear();
    a.selected = g;
    if (a.nav.current().equals("Add")) a.nav.back();
    a.go("Setup");
  }

  /** An unknown or changed SSH identity met while adding is shown for review, then signed in again. */
  @Override boolean handled(Throwable failure) {
    if (!(failure instanceof Ssh.HostTrust) || pending == null || !a.nav.current().equals("Add")) return super.handled(failure);
    Gateway g = pending;
    review(g, (Ssh.HostTrust) failure, "", () -> signIn(g), this::added);
    return true;
  }

  private void settings(Gateway node) {
    scope(node.get("id"));
    Gateway pair = a.selected;
    boolean entry = pair.isPair() && node == pair;
    heading(ServerProtocols.name(node));
    EditText name = kept(field("Gateway name", ServerProtocols.name(node)), "name");
    heading("Administrator access");
    EditText password = kept(secret("Administrator password or key passphrase", node.sshPassword), "password");
    EditText key = kept(secret("SSH private key (optional)", node.privateKey), "privateKey");
    button("Choose SSH key file", () -> keyFile.launch(new String[] { "*/*" }));
    CheckBox remember = kept(check("Remember securely on this phone", node.remember()), "remember");
    CheckBox quick = kept(check("Quick Connect", node.data.optBoolean("favorite")), "favorite");
    if (entry) {
      text("Optional when your phone cannot reach one SSH endpoint. Both SSH identities stay pinned. This changes administration only; the VPN route stays the same.");
      String[] routes = { "entry-via-exit", "exit-via-entry" };
      CheckBox[] via = { check("Manage entry SSH through exit", false), check("Manage exit SSH through entry", false) };
      for (int i = 0; i < 2; i++) {
        int one = i, other = 1 - i;
        via[i].setChecked(draft.getOrDefault("sshRoute", pair.get("sshRoute")).equals(routes[i]));
        via[i].setOnCheckedChangeListener((view, checked) -> {
          if (checked) via[other].setChecked(false);
          draft.put("sshRoute", via[one].isChecked() ? routes[one] : via[other].isChecked() ? routes[other] : "auto");
        });
      }
    }
    button("Save", () -> {
      if (persist(() -> {
        if (!name.getText().toString().trim().equals(ServerProtocols.name(node)))
          ServerProtocols.rename(a.gateways, node, name.getText().toString());
        node.sshPassword = password.getText().toString();
        node.privateKey = key.getText().toString();
        ServerAccess.remember(a.gateways, node, remember.isChecked());
        if (quick.isChecked()) node.data.put("favorite", true);
        else QuickConnections.forget(node);
        if (entry) {
          pair.set("sshRoute", draft.getOrDefault("sshRoute", pair.get("sshRoute")));
          pair.configureRelay();
        }
      })) {
        draft.clear();
        a.show();
      }
    });
    if (entry) button("Exit SSH settings", () -> { exitNode = true; a.show(); });
    // Other groups add their parts of a server's settings here, one call each (Ubuntu reinstall,
    // engine and helper updates).
    ReinstallScreens.single(this, node);
    if (!pair.isPair()) ((PairScreens) a.group("PairServer")).engines(node);
    button("Reset saved SSH identity", () -> confirm("Reset SSH identity?",
        "Do this after verifying the server was replaced or its SSH keys intentionally changed. The next connection will ask you to verify the new fingerprint.",
        null, "Reset saved SSH identity", typed -> reset(node)));
  }

  /** Forgets the pinned identity and the fingerprint every saved record of the endpoint holds. */
  private void reset(Gateway node) {
    if (!persist(() -> {
      for (Gateway g : a.gateways)
        for (Gateway record : nodes(g))
          if (!record.data.optBoolean("clientOnly") && ServerIdentityPins.sameEndpoint(record, node)) record.set("fingerprint", "");
    })) return;
    a.work(() -> {
      new ServerIdentityPins(a).forget(node);
      return null;
    }, done -> a.show());
  }

  /** Reads a chosen key file; the key is kept in the vault, so one larger than a vault can hold is refused. */
  private String key(Uri uri) throws Exception {
    return new String(read(uri, VaultCipher.MAX_PLAINTEXT_BYTES, "File is too large"), StandardCharsets.UTF_8);
  }

  private void scope(String form) {
    if (!form.equals(scope)) draft.clear();
    scope = form;
  }

  private EditText kept(EditText field, String name) {
    if (draft.containsKey(name)) field.setText(draft.get(name));
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) { draft.put(name, s.toString()); }
    });
    return field;
  }

  private CheckBox kept(CheckBox box, String name) {
    if (draft.containsKey(name)) box.setChecked(Boolean.parseBoolean(draft.get(name)));
    box.setOnCheckedChangeListener((view, checked) -> draft.put(name, String.valueOf(checked)));
    return box;
  }
}
