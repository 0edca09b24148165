/*
 * Serves a stored snapshot to the WebView when the shop host cannot be reached. Each request goes
 * to Capacitor's own handler first; only unhandled GETs to HOST are considered, and while the
 * device has validated internet they go to the network. Offline, a main-frame load gets the cached
 * HTML with Capacitor's JavaScript injected, and a request under STATIC_PREFIX gets the cached
 * asset for its key. If a main-frame load fails and a snapshot exists, onReceivedError sets
 * forceCache and reloads the start page once, so that load comes from the cache. Anything not
 * cached falls through to normal loading.
 */
package com.galtaza.midaone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class OfflineBridgeWebViewClient extends BridgeWebViewClient {

    private static final String HOST = "shop.example";
    private static final String STATIC_PREFIX = "/_next/static/";

    private final Bridge bridge;
    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the WebView calls shouldInterceptRequest off the main thread, while
     * onReceivedError runs on it.
     */
    private volatile boolean offlineToastShown = false;
    private volatile boolean coldStartRetried = false;
    /**
     * Only ever set to true here, so after the first cold-start retry every later request to HOST
     * is served as offline for this client's lifetime.
     */
    private volatile boolean forceCache = false;

    public OfflineBridgeWebViewClient(Bridge bridge, Context appContext) {
        super(bridge);
        this.bridge = bridge;
        this.appContext = appContext;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Capacitor's handler gets first pick, so anything it serves is returned unchanged and
        // never replaced by the cache.
        WebResourceResponse bridged = super.shouldInterceptRequest(view, request);
        if (bridged != null) return bridged;

        if (request == null) return null;
        try {
            if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
            Uri url = request.getUrl();
            if (url == null) return null;
            String host = url.getHost();
            if (host == null || !host.equalsIgnoreCase(HOST)) return null;

            // With forceCache set, the connectivity check is skipped entirely.
            boolean online = !forceCache && isOnline();
            if (online) return null; // live app: defer to network

            if (request.isForMainFrame()) {
                byte[] html = MidaOfflineCache.readHtml(appContext);
                if (html == null) return null; // no snapshot → keep the normal error page
                // The stored page goes through Capacitor's injection stream so the cached page
                // gets the same bridge script as a live load.
                InputStream in = bridge.getLocalServer()
                        .getJavaScriptInjectedStream(new ByteArrayInputStream(html));
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Content-Type-Options", "nosniff");
                showOfflineToastOnce();
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, in);
            }

            String path = url.getPath();
            if (path != null && path.startsWith(STATIC_PREFIX)) {
                // The key is the decoded path after the prefix, as MidaSnapshotPlugin builds its
                // keys; getPath excludes the query, so "/_next/static/chunks/a.js?v=1" reads key
                // "chunks/a.js".
                String key = path.substring(STATIC_PREFIX.length());
                byte[] data = MidaOfflineCache.readStatic(appContext, key);
                if (data == null) return null; // chunk not cached → network fallback
                String mime = mimeFor(path);
                // Only text types get a charset; fonts, images and octet-stream pass null.
                String enc = isTextMime(mime) ? "UTF-8" : null;
                return new WebResourceResponse(mime, enc, 200, "OK", new HashMap<String, String>(),
                        new ByteArrayInputStream(data));
            }
        } catch (Exception ignored) { /* never break loading */ }
        return null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only the first main-frame failure while a snapshot exists triggers the retry;
        // coldStartRetried stops later failures from reloading again and again.
        if (request != null && request.isForMainFrame() && !coldStartRetried
                && MidaOfflineCache.readHtml(appContext) != null) {
            coldStartRetried = true;
            forceCache = true;
            // The retry always loads the POS dashboard, not the URL that failed.
            final String start = "https://" + HOST + "/dashboard/pos";
            // Posted to the main looper so the reload starts after this callback returns.
            main.post(new Runnable() { @Override public void run() { view.loadUrl(start); } });
            return;
        }
        super.onReceivedError(view, request, error);
    }

    private void showOfflineToastOnce() {
        // offlineToastShown stops repeats after the first offline main-frame load; the toast is
        // posted to the main thread.
        if (offlineToastShown) return;
        offlineToastShown = true;
        main.post(new Runnable() {
            @Override public void run() {
                Toast.makeText(appContext,
                        "Offline mode \u2014 sales are saved and will sync when you're back online",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Reports whether the active network has validated internet access.
     *  A missing ConnectivityManager or any error counts as online. */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            // No active network, or no capabilities for it, counts as offline.
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;
            // Both are required, so a connected network that is not validated, such as one behind
            // a captive portal, counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean isTextMime(String mime) {
        return mime.startsWith("text/") || mime.equals("application/javascript") || mime.equals("application/json");
    }

    /**
     * Matches on the lower-cased extension, so "/_next/static/css/App.CSS" gives text/css; source
     * maps are served as JSON and unknown extensions as octet-stream.
     */
    private static String mimeFor(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".ico")) return "image/x-icon";
        if (p.endsWith(".map")) return "application/json";
        return "application/octet-stream";
    }
}
