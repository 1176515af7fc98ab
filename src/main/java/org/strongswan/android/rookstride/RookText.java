/*
 * Maps locales to the app's supported languages and turns source phrases or keys into localized
 * strings through the RookStrings tables. format() fills {name} placeholders, and the installer
 * helpers build checkpoint counts, elapsed time, estimates and summaries from an
 * InstallationProgress. Numeric runs are wrapped in Unicode directional isolates so they read left
 * to right inside right-to-left text.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.strongswan.android.R;

/** Language contract, locale-aware formatting, and checkpoint-aware installer messages. */
public final class RookText {
  /**
   * TAGS and NAMES are parallel arrays; index 0 is the empty entry in both.
   */
  public static final String[] TAGS = { "", "en", "ru", "fa", "ar", "zh-Hans" };
  public static final String[] NAMES = { "", "English", "Русский", "فارسی", "العربية", "简体中文" };

  private RookText() {}

  /**
   * zh-CN or plain zh gives "zh-Hans", zh-TW gives null, and zh-Hans-TW gives "zh-Hans" because
   * the script wins over the region.
   */
  private static String supported(Locale locale) {
    String language = locale.getLanguage();
    if (language.equals("zh") && !"Hant".equals(locale.getScript()) &&
        ("Hans".equals(locale.getScript()) ||
            (!locale.getCountry().equals("TW") && !locale.getCountry().equals("HK") &&
                !locale.getCountry().equals("MO")))) return "zh-Hans";
    return language.equals("en") || language.equals("ru") || language.equals("ar") || language.equals("fa") ? language : null;
  }
  /**
   * Returns the first supported locale in argument order; with no match, or no arguments, the
   * result is "en".
   */
  public static String firstSupported(Locale... locales) {
    for (Locale locale : locales) { String found = supported(locale); if (found != null) return found; }
    return "en";
  }

  public static String tag(Context context) {
    return firstSupported();
  }

  /** Returns a context whose configuration uses the English locale and layout direction. */
  public static Context localized(Context context) {
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(Locale.ENGLISH);
    configuration.setLayoutDirection(Locale.ENGLISH);
    return context.createConfigurationContext(configuration);
  }

  public static String detail(Context context, String text) {
    return t(context, text);
  }

  /** Translates an exact source phrase, or returns the phrase unchanged if it is not registered. */
  public static String t(Context context, String text) {
    Integer id = RookStrings.SOURCE.get(text);
    return id == null ? text : context.getString(id.intValue());
  }

  public static String get(Context context, String key) {
    Integer id = RookStrings.KEYS.get(key);
    if (id == null) throw new IllegalArgumentException("Unknown translation key: " + key);
    return context.getString(id.intValue());
  }

  /** Replaces {name} placeholders in a translation, taking values as name/value pairs. */
  public static String format(Context context, String key, String... values) {
    String text = get(context, key);
    // Values must come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    // replace() fills every occurrence of each placeholder.
    for (int i = 0; i < values.length; i += 2) text = text.replace("{" + values[i] + "}", values[i + 1]);
    return text;
  }


  public static String[] labels(Context c, String[] keys) {
    // Works on a copy, so the caller's key array is left unchanged.
    String[] output = keys.clone();
    for (int i = 0; i < output.length; i++) output[i] = t(c, output[i]);
    return output;
  }

  public static String remaining(Context c, InstallationProgress p) {
    // With 8 steps and 3 completed, count is 5, which picks both the plural form and the printed
    // number.
    int count = p.steps().length - p.completed;
    return c.getResources().getQuantityString(R.plurals.rs_checkpoints_remaining, count, count);
  }

  public static String elapsed(Context c, InstallationProgress p, long now) {
    if (!p.elapsedKnown()) return t(c, "Setup finished");
    long seconds = p.elapsedSeconds(now);
    // 125 seconds gives minutes "2" and seconds "5", with no zero padding.
    return format(c, "app.elapsed", "minutes", Long.toString(seconds / 60),
        "seconds", Long.toString(seconds % 60));
  }

  public static String estimate(Context context, InstallationProgress progress) {
    String value = progress.estimate();
    final String planningPrefix = "Planning range: about ";
    final String planningSuffix = " min for remaining stages";
    // For "Planning range: about 10–15 min for remaining stages" the text between prefix and
    // suffix, "10–15", is isolated with LRI/PDI and passed as the range; other estimates are
    // translated as whole phrases.
    if (value.startsWith(planningPrefix)) {
      String range = "\u2066" + value.substring(planningPrefix.length(), value.indexOf(planningSuffix)) +
          "\u2069";
      return format(context, "app.estimate", "range", range);
    }
    return t(context, value);
  }

  public static String summary(Context context, InstallationProgress progress) {
    String recipe = progress.kind.equals("pair") ? "Two-server" :
        progress.kind.equals("enroll") ? "Enrollment" : "Single-server";
    // The isolate opens before done and closes after total, so a count such as "3 … 8" stays in
    // left-to-right order in Arabic or Persian text.
    return format(context, "app.progress_summary",
        "recipe", t(context, recipe),
        "done", "\u2066" + Integer.toString(progress.completed),
        "total", Integer.toString(progress.steps().length) + "\u2069",
        "state", get(context, "app.state." + progress.state));
  }

}
