/*
 * Checks RookText's English output. Every source string must come back unchanged as its own
 * resource, and the progress texts must fill in counts, durations and estimate ranges.
 */
package org.strongswan.android.rookstride;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RookTextTest {
  private final Context context = RookText.localized(RuntimeEnvironment.getApplication());

  @Test
  public void everySourceTextIsItsOwnEnglishResource() {
    for (String text : RookStrings.SOURCE.keySet()) assertEquals(text, RookText.t(context, text));
  }

  @Test
  public void progressTextsFillTheirPlaceholders() throws Exception {
    // A "pair" progress has 10 checkpoints, as the summary shows. After stage 3, 10 − 3 = 7
    // remain.
    InstallationProgress progress = new InstallationProgress("pair", "gateway", 1_000L);
    progress.stage(3, "Preparing the entry VPN");
    assertEquals("7 checkpoints remaining", RookText.remaining(context, progress));
    // The progress started at 1,000 ms, so at 126,000 ms the elapsed time is 125,000 ms, which is
    // 2m 5s.
    assertEquals("Elapsed 2m 5s", RookText.elapsed(context, progress, 126_000L));
    // U+2066 and U+2069 isolate the numbers as left-to-right runs, so they keep their order inside
    // right-to-left text.
    assertEquals("Planning range: about \u20662–32\u2069 min for remaining stages",
        RookText.estimate(context, progress));
    assertEquals("Two-server setup · \u20663/10\u2069 checkpoints · running",
        RookText.summary(context, progress));

    progress.stage(9, "Reading both gateway health reports");
    // At stage 9 of 10, one checkpoint remains, and the text switches to the singular.
    assertEquals("1 checkpoint remaining", RookText.remaining(context, progress));

    // An "enroll" progress restored from JSON has 4 checkpoints. With 2 completed, it reports that
    // it needs attention, and its estimate is paused.
    InstallationProgress restored = InstallationProgress.from(
        new JSONObject().put("kind", "enroll").put("completed", 2));
    assertEquals("Enrollment setup · \u20662/4\u2069 checkpoints · needs attention",
        RookText.summary(context, restored));
    assertEquals("Time estimate paused until you resume", RookText.estimate(context, restored));
  }
}
