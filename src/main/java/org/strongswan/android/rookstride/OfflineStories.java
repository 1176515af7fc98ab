/*
 * Runs a stories reader in a WebView from files under the app's stories assets, addressed through
 * a fixed https origin. Requests inside /stories/ are served from assets with a MIME type chosen
 * by extension, and all other requests get a 404. Top-level navigation is held to index.html,
 * whose fragment carries the reader's place. Each visited URL is reduced by location and stored in
 * shared preferences under storyUrl.
 */
package org.strongswan.android.rookstride;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class OfflineStories extends WebViewClient {
    public static final String LIBRARY = "https://rookstride.invalid/stories/index.html";
    private final Context context;

    /**
     * Reduces any URL to the library page, keeping only a fragment that fully matches the pattern.
     * For example, "#read/some-story/3/2/page/end" is kept, but "#read/x/11/1/page" fails because
     * the first number must be 1 to 10. A null value, a query or another path all give the bare
     * library URL.
     */
    public static String location(String value) {
        if (value == null) return LIBRARY;
        Uri uri = Uri.parse(value);
        String fragment = uri.getFragment();
        return allowed(uri) && "/stories/index.html".equals(uri.getPath()) &&
                uri.getQuery() == null && fragment != null && !fragment.isEmpty() &&
                fragment.matches("(?:read|library)" +
                        "(?:/[a-z0-9]+(?:-[a-z0-9]+)*/(?:[1-9]|10)/[1-6]/(?:panel|page)(?:/end)?)?")
                ? LIBRARY + "#" + fragment : LIBRARY;
    }

    public static void save(Context context, String location) {
        // An out-of-scope URL leaves the stored value as it is rather than overwriting it.
        if (location == null || !allowed(Uri.parse(location))) return;
        context.getSharedPreferences("rookstride-ui", Context.MODE_PRIVATE)
                .edit().putString("storyUrl", location(location)).apply();
    }

    public OfflineStories(Context context) {
        // Keeps the application context, which outlives any activity; that is why the browser
        // intent below needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (allowed(uri)) {
            // A top-level load of any other stories file is redirected to the library page.
            // Subframe loads and loads of index.html proceed.
            if (request.isForMainFrame() && !"/stories/index.html".equals(uri.getPath())) {
                view.loadUrl(LIBRARY);
                return true;
            }
            return false;
        }
        if (request.isForMainFrame() && request.hasGesture() &&
                "https".equals(uri.getScheme()) && uri.getHost() != null &&
                !uri.getHost().equals("rookstride.invalid")) {
            try { context.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (ActivityNotFoundException ignored) {}
        }
        return true;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
        save(context, url);
    }

    /**
     * getPath is already decoded, so an escaped "%2e%2e" arrives as ".." and is rejected along
     * with backslashes, remaining percent signs and doubled slashes.
     */
    private static boolean allowed(Uri uri) {
        String path = uri.getPath();
        return "https".equals(uri.getScheme()) && "rookstride.invalid".equals(uri.getHost()) &&
                uri.getPort() == -1 && path != null && path.startsWith("/stories/") &&
                !path.contains("..") && !path.contains("\\") && !path.contains("%") && !path.contains("//");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!allowed(uri)) return missing();
        // Drops the leading slash, so "/stories/a/b.js" becomes the asset "stories/a/b.js". A path
        // ending in "/" gets index.html appended.
        String asset = uri.getPath().substring(1);
        if (asset.endsWith("/")) asset += "index.html";
        // Extensions not listed here fall back to application/octet-stream.
        String mime = asset.endsWith(".html") ? "text/html" : asset.endsWith(".js") ? "application/javascript" :
                asset.endsWith(".css") ? "text/css" : asset.endsWith(".json") ? "application/json" :
                asset.endsWith(".svg") ? "image/svg+xml" : asset.endsWith(".webp") ? "image/webp" :
                "application/octet-stream";
        try {
            return new WebResourceResponse(mime, "UTF-8", context.getAssets().open(asset));
        } catch (IOException ignored) {
            return missing();
        }
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                Collections.emptyMap(), new ByteArrayInputStream(
                "Story page not found. Return to Stories and choose a chapter."
                        .getBytes(StandardCharsets.UTF_8)));
    }
}
