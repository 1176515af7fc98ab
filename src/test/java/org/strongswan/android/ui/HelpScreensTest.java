/*
 * Opens the Guide, AppSettings and Stories screens and then acts as the WebView would. Each test
 * calls the page's WebViewClient directly with hand-built requests to see which URLs are served,
 * which get 404, which are handed to another app, and where navigation lands. page() finds the
 * screen's WebView, request() builds a GET main-frame request with a chosen gesture flag, and
 * body() reads a response as UTF-8.
 */
package org.strongswan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.rookstride.OfflineDocuments;
import org.strongswan.android.rookstride.OfflineStories;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
  private static WebView page(RookstrideActivity a) {
    // Returns the first WebView in Ui.views order. When there is none, the error carries the
    // screen's text for diagnosis.
    for (View v : Ui.views(a.content)) if (v instanceof WebView) return (WebView) v;
    throw new AssertionError("No page on:\n" + Ui.text(a));
  }

  /** A request as the WebView hands it to its client. */
  private static WebResourceRequest request(String url, boolean gesture) {
    Uri uri = Uri.parse(url);
    // A minimal request: main frame, not a redirect, GET with no headers. Only the URL and gesture
    // flag vary.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static String body(WebResourceResponse response) throws Exception {
    // Reads the whole response stream into one string.
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void guideServesItsThreePagesAndNothingElse() throws Exception {
    RookstrideActivity a = Ui.start(new Intent()).get();
    a.go("Guide");
    assertTrue(Ui.text(a).contains("Two servers: entry and exit"));
    Ui.click(a, "Read guide");
    WebView page = page(a);
    // The guide loads from its offline docs URL.
    assertEquals(OfflineDocuments.url("app-guide.html"), shadowOf(page).getLastLoadedUrl());
    WebViewClient client = page.getWebViewClient();
    WebResourceResponse served = client.shouldInterceptRequest(page, request(OfflineDocuments.url("app-guide.html"), false));
    assertEquals(200, served.getStatusCode());
    // The served page carries a Content-Security-Policy starting with default-src 'none'.
    assertTrue(served.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    // The page links to the full guide through the rookstride:full-guide address.
    assertTrue(body(served).contains("rookstride:full-guide"));
    // Following that link with a gesture loads guide-en-full.html in the same WebView.
    client.shouldOverrideUrlLoading(page, request("rookstride:full-guide", true));
    assertEquals(OfflineDocuments.url("guide-en-full.html"), shadowOf(page).getLastLoadedUrl());
    client.shouldOverrideUrlLoading(page, request("https://example.org/help", true));
    // A gesture-driven link to an outside https site starts an ACTION_VIEW activity rather than
    // loading in the page.
    assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    // Each variant has to be blocked: another docs file, a query string, a percent-encoded name,
    // another port, another host, and the stories path. Any change from the exact allowed URL
    // counts.
    for (String outside : new String[] { "https://rookstride.invalid/docs/other.html",
        "https://rookstride.invalid/docs/app-guide.html?page=2", "https://rookstride.invalid/docs/%61pp-guide.html",
        "https://rookstride.invalid:444/docs/licenses.html", "https://example.org/docs/licenses.html",
        "https://rookstride.invalid/stories/index.html" }) {
      // Blocked means shouldOverrideUrlLoading returns true and shouldInterceptRequest answers
      // 404.
      assertTrue(outside, client.shouldOverrideUrlLoading(page, request(outside, false)));
      assertEquals(outside, 404, client.shouldInterceptRequest(page, request(outside, false)).getStatusCode());
    }
  }

  @Test public void settingsOpenTheLicencesAndTheLanguageList() {
    RookstrideActivity a = Ui.start(new Intent()).get();
    Ui.click(a, "AppSettings");
    assertTrue(Ui.text(a).contains("Chosen language: English"));
    Ui.click(a, "Change language");
    String list = Ui.dialog();
    // The language list offers Follow system, plus entries written in their own scripts.
    assertTrue(list, list.contains("Follow system · English") && list.contains("Русский") && list.contains("简体中文"));
    Ui.dismiss();
    Ui.click(a, "License");
    // License opens licenses.html from the offline docs in a WebView.
    assertEquals(OfflineDocuments.url("licenses.html"), shadowOf(page(a)).getLastLoadedUrl());
  }

  @Test public void storiesReopenWhereTheReaderLeftAndStayInsideStories() throws Exception {
    RookstrideActivity a = Ui.start(new Intent()).get();
    Ui.click(a, "Stories");
    WebView reader = page(a);
    // The stories reader has JavaScript enabled.
    assertTrue(reader.getSettings().getJavaScriptEnabled());
    assertEquals(OfflineStories.LIBRARY, shadowOf(reader).getLastLoadedUrl());
    WebViewClient client = reader.getWebViewClient();
    // The reader's place is kept in the URL fragment after the library address.
    String place = OfflineStories.LIBRARY + "#read/harbor/2/1/page";
    client.doUpdateVisitedHistory(reader, place, false);
    client.doUpdateVisitedHistory(reader, "https://rookstride.invalid/docs/index.html#library", false);
    a.go("Guide");
    // Leaving Stories for Guide evaluates this script in the reader to stop narration.
    assertEquals("window.rookStopNarration && window.rookStopNarration()",
        shadowOf(reader).getLastEvaluatedJavascript());

    a = Ui.start(new Intent()).get();
    Ui.click(a, "Stories");
    reader = page(a);
    assertEquals(place, shadowOf(reader).getLastLoadedUrl());
    client = reader.getWebViewClient();
    // The served library defines window.rookStopNarration, the function that script calls.
    assertTrue(body(client.shouldInterceptRequest(reader, request(OfflineStories.LIBRARY, false)))
        .contains("window.rookStopNarration ="));
    assertTrue(client.shouldOverrideUrlLoading(reader, request("https://rookstride.invalid/stories/chapter.html", false)));
    // Another stories page is blocked, and the reader is sent back to the library URL.
    assertEquals(OfflineStories.LIBRARY, shadowOf(reader).getLastLoadedUrl());
    // A docs file, a path climbing out of stories with "..", and another host each get 404 from
    // the reader.
    for (String outside : new String[] { "https://rookstride.invalid/docs/licenses.html",
        "https://rookstride.invalid/stories/../docs/licenses.html", "https://example.org/stories/index.html" })
      assertEquals(outside, 404, client.shouldInterceptRequest(reader, request(outside, false)).getStatusCode());
  }
}
