package org.strongswan.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.strongswan.android.rookstride.AppNavigation;
import org.strongswan.android.rookstride.ConnectionDiagnosis;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.LoadingArc;
import org.strongswan.android.rookstride.RookDialogs;
import org.strongswan.android.rookstride.RookText;
import org.strongswan.android.rookstride.RuntimeComponents;
import org.strongswan.android.rookstride.Vault;
import org.strongswan.android.rookstride.engine.AdminSocketFactory;

/**
 * The app's single activity: the launcher and the host of every screen. The screens are drawn in
 * code by the Screens groups into one scrolling column above the bottom bar of main destinations.
 */
public class RookstrideActivity extends AppCompatActivity {
  static final String[] MAIN = { "Home", "Servers", "Routing", "Stories", "AppSettings" };

  final AppNavigation nav = new AppNavigation();
  final ExecutorService background = Executors.newSingleThreadExecutor();
  final Handler main = new Handler(Looper.getMainLooper());
  ArrayList<Gateway> gateways = new ArrayList<>();
  /** The server the server-only screens work on, or null. */
  Gateway selected;
  /** True when the saved gateways could not be read; nothing is written over them then. */
  boolean locked;
  LinearLayout content;
  private final Map<String, Screens> screens = new HashMap<>();
  private ImageView spinner;
  private int working;
  /**
   * A session launched with this activity's gateways changes those very records; otherwise the
   * saved ones are read again.
   */
  private final DeploymentService.Listener changed = () -> {
    DeploymentService.Session session = DeploymentService.current();
    if (session == null || session.gateways != gateways) reload();
    show();
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    RuntimeComponents.install(this);
    AdminSocketFactory.install(this);
    for (Screens group : new Screens[] { new HomeScreens(this), new ServerScreens(this),
        new SetupScreens(this), new GatewayScreens(this), new AdminScreens(this), new PairScreens(this),
        new PhoneScreens(this), new HelpScreens(this) })
      for (String screen : group.names()) screens.put(screen, group);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    int pad = Screens.dp(this, 16);
    content.setPadding(pad, pad, pad, pad);
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    ImageView arc = new ImageView(this);
    LoadingArc drawable = new LoadingArc(Color.rgb(0x1E, 0x6B, 0x5C), true);
    arc.setImageDrawable(drawable);
    arc.setVisibility(View.GONE);
    spinner = arc;
    root.addView(arc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screens.dp(this, 40)));
    LinearLayout bar = new LinearLayout(this);
    for (String destination : MAIN) {
      Button button = new Button(this);
      button.setAllCaps(false);
      button.setTextSize(11);
      button.setText(RookText.t(this, destination));
      button.setOnClickListener(v -> { leaving(); nav.main(destination); show(); });
      bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    root.addView(bar);
    setContentView(root);
    reload();
    if (state != null) {
      nav.restore(state.getStringArrayList("screens"));
      selected = find(state.getString("selected"));
    }
    opened(getIntent());
    DeploymentService.observe(changed);
    show();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    opened(intent);
    show();
  }

  /**
   * DeploymentService's notifications open the installation's progress; an administrator
   * invitation opened with the app is offered by AdminScreens, a connection collection by Import.
   */
  private void opened(Intent intent) {
    if (intent != null && intent.getBooleanExtra("rookstride.progress", false)) {
      intent.removeExtra("rookstride.progress");
      nav.go("Progress");
    }
    ((AdminScreens) screens.get("Administrators")).opened(intent);
    ((PhoneScreens) screens.get("Import")).opened(intent);
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putStringArrayList("screens", nav.saved());
    if (selected != null) state.putString("selected", selected.get("id"));
  }

  @Override protected void onDestroy() {
    DeploymentService.unobserve(changed);
    background.shutdown();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    leaving();
    if (nav.back()) show(); else finish();
  }

  /** Opens a screen above the current one. */
  void go(String screen) {
    if (!nav.current().equals(screen)) leaving();
    nav.go(screen);
    show();
  }

  private void leaving() {
    screens.get(nav.current()).leave(nav.current());
  }

  /** The group that draws a screen. */
  Screens group(String screen) {
    return screens.get(screen);
  }

  /** Draws the current screen again. */
  void show() {
    if (isFinishing() || isDestroyed()) return;
    if (AppNavigation.serverOnly(nav.current()) && selected == null) nav.ancestor("Servers");
    setTitle(RookText.t(this, nav.current()));
    content.removeAllViews();
    screens.get(nav.current()).show(nav.current());
  }

  /**
   * Reads the saved gateways again; the selected one is found by its id. Credentials that are not
   * remembered are not in the vault, so those typed in this session are kept.
   */
  void reload() {
    try {
      ArrayList<Gateway> saved = new Vault(this).read();
      for (Gateway g : saved) keep(find(g.get("id")), g);
      gateways = saved;
      locked = false;
    } catch (Exception e) {
      locked = true;
    }
    if (selected != null) selected = find(selected.get("id"));
  }

  private static void keep(Gateway from, Gateway to) {
    if (from == null || to == null) return;
    if (to.sshPassword.isEmpty()) to.sshPassword = from.sshPassword;
    if (to.privateKey.isEmpty()) to.privateKey = from.privateKey;
    if (to.vpnPassword.isEmpty()) to.vpnPassword = from.vpnPassword;
    keep(from.exit, to.exit);
  }

  Gateway find(String id) {
    if (id != null) for (Gateway g : gateways) if (g.get("id").equals(id)) return g;
    return null;
  }

  /** Saves the gateways; a locked vault is never overwritten. */
  void save() throws Exception {
    if (locked) throw new IllegalStateException("Saved gateway data is locked.");
    new Vault(this).write(gateways);
  }

  /** Runs a task off the main thread with the busy arc shown, then hands its result to done. */
  <T> void work(Callable<T> task, Consumer<T> done) {
    busy(1);
    background.execute(() -> {
      try {
        T result = task.call();
        main.post(() -> { busy(-1); if (!isDestroyed()) done.accept(result); });
      } catch (Exception e) {
        main.post(() -> { busy(-1); if (!isDestroyed()) fail(e); });
      }
    });
  }

  /** True while background work started by a screen is running. */
  boolean busy() {
    return working > 0;
  }

  private void busy(int change) {
    working += change;
    LoadingArc arc = (LoadingArc) spinner.getDrawable();
    spinner.setVisibility(working > 0 ? View.VISIBLE : View.GONE);
    if (working > 0) arc.start(); else arc.stop();
  }

  /** Shows a failure in a dialog, with the title and text explain gives. */
  void fail(Throwable e) {
    Screens screen = screens.get(nav.current());
    if (screen != null && screen.handled(e)) return;
    String[] failure = explain(e);
    RookDialogs.builder(this).setTitle(failure[0]).setMessage(failure[1])
        .setPositiveButton(RookText.t(this, "Close"), null)
        .show();
  }

  /** A failure's title and text: SSH failures through ConnectionDiagnosis, the rest by their message. */
  String[] explain(Throwable e) {
    boolean ssh = ConnectionDiagnosis.supported(e);
    String message = e.getMessage() == null ? e.toString() : e.getMessage();
    return new String[] { RookText.t(this, ssh ? ConnectionDiagnosis.title(e) : "Action needs attention"),
        RookText.detail(this, ssh ? ConnectionDiagnosis.detail(e) : message) };
  }
}
