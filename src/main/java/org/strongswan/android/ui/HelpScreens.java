package org.strongswan.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.LocaleList;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.strongswan.android.rookstride.DeploymentService;
import org.strongswan.android.rookstride.OfflineDocuments;
import org.strongswan.android.rookstride.OfflineStories;
import org.strongswan.android.rookstride.RookDialogs;
import org.strongswan.android.rookstride.RookText;

/** App settings, the guide and FAQ with the bundled pages, and the offline story reader. */
final class HelpScreens extends Screens {
  /** nav.* keys head a section; titles of a step are bold, their _copy, intro and list lines plain. */
  private static final List<String> GUIDE = Arrays.asList(
      "nav.start", "start.intro", "start.need_title", "start.need1", "start.need2", "start.need3", "start.need4",
      "start.add", "start.add_copy", "start.pin", "start.pin_copy", "start.install", "start.install_copy",
      "start.wait", "start.wait_copy", "start.connect", "start.connect_copy", "start.check", "start.check_copy",
      "start.invite", "start.invite_copy",
      "nav.architecture", "architecture.intro", "architecture.single", "architecture.single_copy",
      "architecture.pair", "architecture.pair_copy", "architecture.admin", "architecture.admin_copy",
      "nav.routes", "routes.intro", "routes.single", "routes.single_copy", "routes.pair", "routes.pair_copy",
      "routes.future", "routes.future_copy");
  private static final List<String> FAQ = Arrays.asList(
      "start.resume", "start.resume_copy", "start.reset_title", "start.reset_copy", "start.reset_phrase",
      "architecture.usage", "architecture.usage_copy", "architecture.limits", "architecture.limits_copy",
      "architecture.lockdown", "architecture.lockdown_copy", "routes.network", "routes.network_copy",
      "source.privacy", "source.privacy_copy");

  /** The bundled page opened on a screen; it is kept across redraws of that screen. */
  private WebView page;
  private String pageOf;
  private WebView stories;

  HelpScreens(RookstrideActivity activity) {
    super(activity);
  }

  @Override String[] names() {
    return new String[] { "AppSettings", "Guide", "FAQ", "Stories" };
  }

  @Override void show(String screen) {
    if (screen.equals("AppSettings")) settings();
    else if (screen.equals("Guide")) guide();
    else if (screen.equals("FAQ")) {
      heading(screen);
      keys(FAQ);
    } else stories();
    if (page != null && screen.equals(pageOf)) a.content.addView(page);
  }

  @Override void leave(String screen) {
    if (screen.equals("Stories") && stories != null)
      stories.evaluateJavascript(t("window.rookStopNarration && window.rookStopNarration()"), null);
  }

  private String get(String key) {
    return RookText.get(a, key);
  }

  private void keys(List<String> keys) {
    for (String key : keys) {
      TextView view = key.startsWith("nav.") ? heading(get(key)) : text(get(key));
      if (!key.startsWith("nav.") && !key.matches(".*(_copy|intro|phrase|\\d)"))
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }
  }

  private void settings() {
    heading(get("language.label"));
    text(get("app.chosen_language") + ": " + language(RookText.tag(a)));
    text(get("app.phone_language_note"));
    text(get("app.english_detail"));
    button(get("language.change"), this::chooseLanguage);
    if (a.locked) text("Saved data is locked; preserve it before clearing app storage.");
    text(get("source.license_copy"));
    button(get("source.license"), () -> open("AppSettings", "licenses.html"));
    button("Guide", () -> a.go("Guide"));
    button("FAQ", () -> a.go("FAQ"));
    button("Import", () -> a.go("Import"));
  }

  /** The name of a language tag; the empty tag follows the phone. */
  private String language(String tag) {
    int index = Arrays.asList(RookText.TAGS).indexOf(tag);
    return index == 0 ? get("app.follow_system") : RookText.NAMES[index];
  }

  /**
   * RookText decides the language (tag is English today) and keeps no choice, so picking one
   * refreshes what is shown, the running installation's notification included.
   */
  private void chooseLanguage() {
    LocaleList list = a.getResources().getConfiguration().getLocales();
    Locale[] phone = new Locale[list.size()];
    for (int i = 0; i < phone.length; i++) phone[i] = list.get(i);
    String[] names = RookText.NAMES.clone();
    names[0] = get("app.follow_system") + " · " + language(RookText.firstSupported(phone));
    RookDialogs.builder(a).setTitle(get("app.language_prompt"))
        .setSingleChoiceItems(names, Arrays.asList(RookText.TAGS).indexOf(RookText.tag(a)), (dialog, which) -> {
          dialog.dismiss();
          DeploymentService.refreshLanguage();
          a.show();
        })
        .setNegativeButton(t("Cancel"), null)
        .show();
  }

  private void guide() {
    heading(get("app.guide_title"));
    text(get("common.site_note"));
    keys(GUIDE);
    text(get("language.english_docs"));
    button("Read guide", () -> open("Guide", "app-guide.html"));
    button(get("app.advanced_guide"), () -> open("Guide", "guide-en-full.html"));
  }

  /** Shows a bundled page below the screen's texts. */
  private void open(String screen, String document) {
    if (page == null) {
      page = new WebView(a);
      // OfflineDocuments opens outside links from its context, so it gets the activity.
      page.setWebViewClient(new OfflineDocuments(a));
    }
    pageOf = screen;
    page.loadUrl(OfflineDocuments.url(document));
    a.show();
  }

  /** The reader opens where the last story was left and keeps its place while the app runs. */
  private void stories() {
    heading("Stories");
    text(get("app.lang_story_note"));
    if (stories == null) {
      stories = new WebView(a);
      stories.getSettings().setJavaScriptEnabled(true);
      stories.setWebViewClient(new OfflineStories(a));
      stories.loadUrl(OfflineStories.location(
          a.getSharedPreferences("rookstride-ui", Context.MODE_PRIVATE).getString("storyUrl", null)));
    }
    a.content.addView(stories);
  }
}
