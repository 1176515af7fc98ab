/*
 * Serves three bundled HTML pages from app assets inside a WebView, under a fixed https origin
 * that never reaches the network. Every request is intercepted. Listed pages come from assets with
 * a restrictive Content-Security-Policy, and everything else gets a plain 404. Navigation stays on
 * those pages, except for user-tapped rookstride: shortcuts and outside https links, which are
 * handed to another app.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class OfflineDocuments extends WebViewClient {
    public static final String ORIGIN = "https://rookstride.invalid/docs/";
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "app-guide.html", "guide-en-full.html", "licenses.html"));
    private final Context context;

    public OfflineDocuments(Context context) {
        this.context = context;
    }

    /**
     * Rejects names outside PAGES, so callers can only build URLs that asset accepts.
     */
    public static String url(String document) {
        if (!PAGES.contains(document)) throw new IllegalArgumentException("Unknown document");
        return ORIGIN + document;
    }

    /**
     * Returns the asset name only on an exact match. "/docs/licenses.html" gives "licenses.html",
     * while "/docs/a/licenses.html", a query string, a port or user info all give null. The
     * encoded path is compared, so a name with escaped characters never matches a listed page.
     */
    private static String asset(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !"rookstride.invalid".equals(uri.getHost()) ||
                uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null) return null;
        String path = uri.getEncodedPath();
        if (path == null || !path.startsWith("/docs/")) return null;
        String document = path.substring("/docs/".length());
        return PAGES.contains(document) ? document : null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false lets the WebView load a listed page itself; everything else is blocked
        // by the final return true.
        if (asset(uri) != null) return false;
        // Only taps in the main frame can navigate; scripted navigation and frame navigation are
        // dropped.
        if (request.isForMainFrame() && request.hasGesture()) {
            String document = uri.toString().equals("rookstride:licenses") ? "licenses.html"
                    : uri.toString().equals("rookstride:full-guide") ? "guide-en-full.html"
                    : uri.toString().equals("rookstride:guide") ? "app-guide.html" : null;
            if (document != null) view.loadUrl(url(document));
            else if ("https".equals(uri.getScheme()) && uri.getHost() != null &&
                    !"rookstride.invalid".equals(uri.getHost())) {
                // If no app can handle the link, it is silently ignored.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {}
            }
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String document = asset(request.getUrl());
        // Anything not listed gets this 404 instead of a network fetch, including images or
        // scripts that a page refers to.
        if (document == null) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                    Collections.emptyMap(), new ByteArrayInputStream(
                            "This document is not available. Return to Help."
                                    .getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HashMap<String,String> headers = new HashMap<>();
            // Blocks every load, script, base change and form post, allowing only inline styles.
            headers.put("Content-Security-Policy",
                    "default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                    context.getAssets().open(document));
        } catch (IOException ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                    Collections.emptyMap(), new ByteArrayInputStream(
                            "This document is not available. Return to Help."
                                    .getBytes(StandardCharsets.UTF_8)));
        }
    }
}
