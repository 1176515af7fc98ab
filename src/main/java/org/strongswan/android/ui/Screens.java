package org.strongswan.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.Gateway;
import org.strongswan.android.rookstride.PairNodes;
import org.strongswan.android.rookstride.RookDialogs;
import org.strongswan.android.rookstride.RookText;
import org.strongswan.android.rookstride.ServerIdentityPins;
import org.strongswan.android.rookstride.ServerProtocols;
import org.strongswan.android.rookstride.Ssh;

/**
 * A group of screens drawn in code into the activity's column. Every text passes through RookText:
 * t for English source texts, get and format for keys.
 */
abstract class Screens {
  interface Step {
    void run() throws Exception;
  }

  final RookstrideActivity a;

  Screens(RookstrideActivity activity) {
    a = activity;
  }

  /** The AppNavigation screen names this group draws. */
  abstract String[] names();

  abstract void show(String screen);

  /** Called when the screen is left, by Back or by opening another screen. */
  void leave(String screen) {}

  /**
   * Lets a screen answer a failure itself; false shows the common failure dialog. An unknown or
   * changed SSH identity of a server is shown for review; once trusted it is pinned on that record,
   * which is saved, and the screen starts over, so the work that met it runs again.
   */
  boolean handled(Throwable failure) {
    if (!(failure instanceof Ssh.HostTrust) || ((Ssh.HostTrust) failure).node == null) return false;
    verify(((Ssh.HostTrust) failure).node, (Ssh.HostTrust) failure, () -> {
      leave(a.nav.current());
      a.show();
    });
    return true;
  }

  /**
   * Shows a server's SSH identity for review after its name; once trusted it is pinned on the node,
   * which is saved when it is a saved server or a saved pair's node, and again runs.
   */
  void verify(Gateway node, Ssh.HostTrust issue, Runnable again) {
    review(node, issue, ServerProtocols.name(node) + "\n", () -> node, pinned -> {
      pinned.set("fingerprint", issue.fingerprint);
      if (!a.gateways.contains(pinned) && PairNodes.owner(a.gateways, pinned) == null || persist(() -> {})) again.run();
    });
  }

  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  String t(String english) {
    return RookText.t(a, english);
  }

  TextView heading(String english) {
    TextView view = text(english);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    view.setTextSize(20);
    view.setPadding(0, dp(a, 12), 0, dp(a, 4));
    return view;
  }

  /** Adds a line of text; the text is translated when registered, else shown as given. */
  TextView text(String english) {
    TextView view = new TextView(a);
    view.setText(t(english));
    view.setTextIsSelectable(true);
    a.content.addView(view);
    return view;
  }

  Button button(String english, Runnable action) {
    Button button = new Button(a);
    button.setAllCaps(false);
    button.setText(t(english));
    button.setOnClickListener(v -> action.run());
    a.content.addView(button);
    return button;
  }

  /** A labelled single-line input; the label is also its hint. */
  EditText field(String english, String value) {
    EditText field = new EditText(a);
    field.setHint(t(english));
    field.setText(value);
    field.setSingleLine(true);
    a.content.addView(field);
    return field;
  }

  EditText secret(String english, String value) {
    EditText field = field(english, value);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    return field;
  }

  CheckBox check(String english, boolean value) {
    CheckBox box = new CheckBox(a);
    box.setText(t(english));
    box.setChecked(value);
    a.content.addView(box);
    return box;
  }

  /** Asks before an action; with a phrase to type, the action gets what was typed. */
  void confirm(String title, String message, String phrase, String action, Consumer<String> confirmed) {
    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(a, 20);
    body.setPadding(pad, pad / 2, pad, 0);
    TextView text = new TextView(a);
    text.setText(t(message));
    body.addView(text);
    EditText typed = new EditText(a);
    if (phrase != null) {
      typed.setHint(t(phrase));
      body.addView(typed);
    }
    RookDialogs.builder(a).setTitle(t(title)).setView(body)
        .setNegativeButton(t("Cancel"), null)
        .setPositiveButton(t(action), (dialog, which) -> {
          confirmed.accept(typed.getText().toString());
        })
        .show();
  }

  /**
   * Shows a server's unknown or changed SSH identity, after the lead text, for review. Trusting it
   * pins it (a changed one replaces the reviewed pin) off the main thread, then runs after there
   * and hands its result to done.
   */
  <T> void review(Gateway node, Ssh.HostTrust issue, String lead, Callable<T> after, Consumer<T> done) {
    String presented = issue.fingerprint, saved = node.get("fingerprint");
    confirm(issue.changed ? "SSH identity changed" : "Verify your server", lead + (issue.changed
        ? t("Rookstride stopped before sending credentials. Verify a VPS replacement or key change with your provider.\n\nSaved: ")
            + saved + t("\n\nPresented: ") + presented
        : presented + t("\n\nCompare this SSH fingerprint with your provider's console if available. Trust it only when it belongs to your server.")),
        null, "Trust this server", typed -> a.work(() -> {
          ServerIdentityPins pins = new ServerIdentityPins(a);
          if (issue.changed) pins.replaceReviewed(node, saved, presented, a.gateways);
          else pins.remember(node, presented);
          return after.call();
        }, done));
  }

  /** A short message in a dialog. */
  void tell(String title, String message) {
    RookDialogs.builder(a).setTitle(t(title)).setMessage(RookText.detail(a, message))
        .setPositiveButton(t("Close"), null).show();
  }

  static void gone(View view, boolean gone) {
    view.setVisibility(gone ? View.GONE : View.VISIBLE);
  }

  /** Runs a step on the main thread; a failure is shown and gives false. */
  boolean run(Step step) {
    try {
      step.run();
      return true;
    } catch (Exception e) {
      a.fail(e);
      return false;
    }
  }

  /** Changes the gateways and saves them; on a failure the saved list is read again and shown. */
  boolean persist(Step changes) {
    return run(() -> {
      try {
        changes.run();
        a.save();
      } catch (Exception e) {
        a.reload();
        a.show();
        throw e;
      }
    });
  }

  /** Asks Android for something (a document, the VPN permission) and hands the answer on once. */
  <I, O> void ask(String key, ActivityResultContract<I, O> contract, I input, Consumer<O> answer) {
    List<ActivityResultLauncher<I>> launcher = new ArrayList<>();
    launcher.add(a.getActivityResultRegistry().register("rookstride." + key, contract, result -> {
      launcher.get(0).unregister();
      answer.accept(result);
    }));
    launcher.get(0).launch(input);
  }

  /**
   * The document a VIEW or SEND intent hands the app when its name ends with the extension, or
   * null; the intent's action is then cleared, so the document is taken once.
   */
  Uri document(Intent intent, String extension) {
    Uri uri = intent == null ? null : Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData()
        : Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;
    if (uri == null || !name(uri).endsWith(extension)) return null;
    intent.setAction(null);
    return uri;
  }

  private String name(Uri uri) {
    try (Cursor cursor = a.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
    } catch (RuntimeException ignored) {
      // A provider without names leaves the path's last segment.
    }
    return String.valueOf(uri.getLastPathSegment());
  }

  /** A document's bytes; one larger than limit is refused with the message given. */
  byte[] read(Uri uri, int limit, String tooLarge) throws IOException {
    try (InputStream input = a.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1;) {
        out.write(buffer, 0, count);
        if (out.size() > limit) throw new IOException(tooLarge);
      }
      return out.toByteArray();
    }
  }

  /** The nodes of a record: the entry and exit of a pair, else the server itself. */
  static List<Gateway> nodes(Gateway g) {
    return g.isPair() ? Arrays.asList(g, g.exit) : Collections.singletonList(g);
  }

  /**
   * Removes a server from this phone: every saved record of it, its recorded installation state
   * and, once nothing else uses them, its pinned SSH identities.
   */
  void remove(Gateway g) {
    ArrayList<Gateway> removed = new ArrayList<>();
    for (Gateway record : a.gateways) if (record == g || ServerProtocols.sameServer(record, g)) removed.add(record);
    if (!run(() -> { for (Gateway record : removed) DeploymentService.forget(a, record); })) return;
    if (!persist(() -> a.gateways.removeAll(removed))) return;
    if (removed.contains(a.selected)) a.selected = null;
    a.show();
    List<Gateway> remaining = new ArrayList<>(a.gateways);
    a.work(() -> {
      ServerIdentityPins pins = new ServerIdentityPins(a);
      for (Gateway record : removed) for (Gateway node : nodes(record)) pins.forgetIfUnreferenced(node, remaining);
      return null;
    }, done -> {});
  }
}
