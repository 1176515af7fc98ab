package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.StandInServers;

/** Drives the app's activity the way a person would: by the texts on its buttons and fields. */
final class Ui {
  private Ui() {}

  static ActivityController<RookstrideActivity> start(Intent intent) {
    TestHost.install();
    ActivityController<RookstrideActivity> controller =
        Robolectric.buildActivity(RookstrideActivity.class, intent).setup();
    settle(controller.get());
    return controller;
  }

  /** Idles the main looper until no background work of the activity is running (2 min at most). */
  static void settle(RookstrideActivity a) {
    long end = System.currentTimeMillis() + 120_000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (!a.busy()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    } while (System.currentTimeMillis() < end);
    throw new AssertionError("Background work did not finish");
  }

  /** Waits, idling the main looper, until the condition holds (2 min at most). */
  static void until(RookstrideActivity a, java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 120_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen:\n" + text(a));
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static List<View> views(View root) {
    List<View> all = new ArrayList<>();
    if (root.getVisibility() != View.VISIBLE) return all;
    all.add(root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
    return all;
  }

  /** The visible texts of the screen, one a line. */
  static String text(RookstrideActivity a) {
    StringBuilder out = new StringBuilder();
    for (View v : views(a.getWindow().getDecorView()))
      if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
    return out.toString();
  }

  private static View root(RookstrideActivity a) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
  }

  /** The visible button (in the open dialog, if any) whose text starts with the given text. */
  static Button button(RookstrideActivity a, String text) {
    for (View v : views(root(a)))
      if (v instanceof Button && ((Button) v).getText().toString().startsWith(text)) return (Button) v;
    throw new AssertionError("No button " + text + " on:\n" + text(a));
  }

  static void click(RookstrideActivity a, String text) {
    button(a, text).performClick();
    settle(a);
  }

  /** The visible input (in the open dialog, if any) with the given hint. */
  static EditText field(RookstrideActivity a, String hint) {
    for (View v : views(root(a)))
      if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
    throw new AssertionError("No field " + hint + " on:\n" + text(a));
  }

  static void type(RookstrideActivity a, String hint, String value) {
    field(a, hint).setText(value);
  }

  /** Fills in Add (opened from Home unless it shows) for the server, with the SSH password given, and continues. */
  static void add(RookstrideActivity a, Gateway server, String password) {
    if (!a.nav.current().equals("Add")) {
      click(a, "Home");
      click(a, a.gateways.isEmpty() ? "Add your first gateway" : "Add another gateway");
    }
    type(a, "VPS IPv4 address or hostname", server.get("host"));
    type(a, "SSH port", String.valueOf(server.port()));
    type(a, "Administrator login", server.get("admin"));
    type(a, "SSH password / key passphrase", password);
    click(a, "Continue");
  }

  /** On People, adds the login for the person with the password the form offers, and gives that password. */
  static String addAccess(RookstrideActivity a, String person, String login) {
    a.go("People");
    click(a, "Add access");
    type(a, "Person", person);
    type(a, "VPN login", login);
    String password = field(a, "Password").getText().toString();
    click(a, "Create");
    return password;
  }

  /**
   * Fills in Setup's two-server form, opened from Home, for stand-in servers 1 (entry) and 2
   * (exit) with first VPN login alice, and asks to install the pair.
   */
  static void installPair(RookstrideActivity a) throws Exception {
    click(a, "Home");
    click(a, "Add a two-server gateway");
    for (int n = 1; n <= 2; n++) {
      Gateway server = StandInServers.gateway(n);
      String side = n == 1 ? "Entry" : "Exit";
      type(a, side + " VPS address", server.get("host"));
      type(a, side + " SSH port", String.valueOf(server.port()));
      type(a, side + " administrator", server.get("admin"));
      type(a, side + " SSH password / key passphrase", server.sshPassword);
    }
    type(a, "Initial VPN login", "alice");
    click(a, "Install pair");
  }

  /** Enrolls the selected server's existing gateway from Setup and runs the enrollment until it stops. */
  static void enroll(RookstrideActivity a) {
    a.go("Setup");
    settle(a);
    click(a, "Manage an existing gateway");
    click(a, "Enroll gateway");
    runServices();
    until(a, () -> !DeploymentService.current().progress.state.equals("running"));
  }

  /**
   * Android has ended the app's process, and with it the in-memory session of a run; the progress
   * notice opens the app again.
   */
  static RookstrideActivity restarted() throws Exception {
    Field current = DeploymentService.class.getDeclaredField("current");
    current.setAccessible(true);
    current.set(null, null);
    return start(new Intent().putExtra("rookstride.progress", true)).get();
  }

  /**
   * Presses the button while server n is down, so the run stops before its server job; after an
   * app restart Progress's "Check and resume" sends nothing, as the run's settings went with the
   * app. Returns the restarted app.
   */
  static RookstrideActivity stoppedBeforeItsJob(RookstrideActivity a, String button, int n) throws Exception {
    StandInServers.run("stop", n);
    click(a, button);
    runServices();
    until(a, () -> DeploymentService.current().progress.state.equals("needs-attention"));
    StandInServers.run("restart", n);
    a = restarted();
    click(a, "Check and resume");
    assertEquals("Progress\nOpen the saved gateway and inspect its job first.\n", dialog());
    dismiss();
    assertNull(DeploymentService.current());
    return a;
  }

  /** The open dialog's title and message, or null when none is open. */
  static String dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog == null || !dialog.isShowing()) return null;
    StringBuilder out = new StringBuilder();
    for (View v : views(dialog.getWindow().getDecorView()))
      if (v instanceof TextView && !(v instanceof Button)) out.append(((TextView) v).getText()).append('\n');
    return out.toString();
  }

  static void dismiss() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    dialog.dismiss();
  }

  /**
   * Creates and starts the services the app asked Android to start (Robolectric only records
   * startService and startForegroundService), in order; returns them so a test can end one.
   */
  static List<ServiceController<? extends Service>> runServices() {
    List<ServiceController<? extends Service>> started = new ArrayList<>();
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      try {
        Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
        started.add(Robolectric.buildService(type, next).create().startCommand(0, started.size() + 1));
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
    return started;
  }

  private static final Map<String, ServiceController<? extends Service>> engines = new HashMap<>();
  private static final Map<String, Integer> starts = new HashMap<>();

  /**
   * Runs the VPN engine services and ConnectionKeeper as Android would: one instance per class,
   * each start the app asked for delivered to it, and those that stopped themselves destroyed
   * (Robolectric only records the starts; other services' starts are dropped here). Then lets the
   * main thread's clock run on 100 ms.
   */
  static void engines() {
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      String name = next.getComponent().getClassName();
      if (!name.startsWith("org.strongswan.android.rookstride.engine.")) continue;
      ServiceController<? extends Service> service = engines.get(name);
      if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
        try {
          service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        engines.put(name, service);
      }
      starts.merge(name, 1, Integer::sum);
      service.withIntent(next).startCommand(0, starts.get(name));
      stopped(name);
    }
    for (String name : new ArrayList<>(engines.keySet())) stopped(name);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private static void stopped(String name) {
    ServiceController<? extends Service> service = engines.get(name);
    if (service != null && (shadowOf(service.get()).isStoppedBySelf()
        || shadowOf(service.get()).getStopSelfResultId() == starts.get(name))) {
      engines.remove(name).destroy();
    }
  }
}
