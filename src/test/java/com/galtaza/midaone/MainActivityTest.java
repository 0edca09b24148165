/*
 * Drives MainActivity under Robolectric against a local HTTPS shop. The class setup builds a TLS
 * context from the bundled PKCS12 keystore, makes it HttpsURLConnection's default and starts the
 * server once, and each test then starts a fresh activity. Plugin methods are reached by posting
 * JSON to Capacitor's androidBridge and idling loopers until the matching callback shows up in the
 * evaluated JavaScript. The web view client is exercised by calling its interception and error
 * hooks directly with hand-built requests. The server records every path it serves in a shared
 * list that the tests clear and count.
 */
package com.galtaza.midaone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The jobs, through MainActivity as Android starts it. The hosts file that surefire hands the JVM
 * points shop.example at 127.0.0.1, where an HTTPS server with the test certificate answers each
 * /_next/static/ path with the path's own bytes, or with 404 under /_next/static/gone/.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS fails with Conscrypt as first provider
public class MainActivityTest {

    private static final String START = "https://shop.example/dashboard/pos";
    private static final String STATIC = "https://shop.example/_next/static/";
    /**
     * Written from the server's handler thread and read from the test thread, hence a concurrent
     * list; it is static because the server outlives each test instance.
     */
    private static final List<String> fetched = new CopyOnWriteArrayList<>();
    private static HttpsServer server;
    private MainActivity activity;
    private WebView webView;
    private int lastCallbackId;

    @BeforeClass
    public static void startShop() throws Exception {
        char[] password = "midaone".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(MainActivityTest.class.getResourceAsStream("/shop.p12"), password);
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, password);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so clients using this context accept the
        // server's certificate.
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Set as the JVM-wide default, so the app's own HttpsURLConnection fetches reach the test
        // server without any app change.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 443 matches the port-less https URLs of shop.example. The handler below echoes the
        // path, e.g. "/_next/static/f.woff2" returns those bytes; the declared length is
        // path.length(), which equals the byte count only for ASCII paths.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/_next/static/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                fetched.add(path);
                exchange.sendResponseHeaders(path.contains("/gone/") ? 404 : 200, path.length());
                try (OutputStream out = exchange.getResponseBody()) { out.write(path.getBytes(StandardCharsets.UTF_8)); }
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopShop() {
        server.stop(0);
    }

    @Before
    public void startApp() {
        // Capacitor refuses a host without a WebView of version 60 or later
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity lifecycle through resume, so MainActivity.onCreate has already
        // registered the plugin and the client.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Cleared after startup so that counts in a test include only that test's fetches.
        fetched.clear();
    }

    /** Calls MidaSnapshot.method through Capacitor's androidBridge and waits, bounded, for the answer. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        // Each call gets a fresh id, so an earlier answer still held as the last evaluated script
        // is not mistaken for this one.
        String callbackId = String.valueOf(++lastCallbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", callbackId).put("pluginId", "MidaSnapshot").put("methodName", method)
                .put("options", options).toString());
        // Bounded at 1000 rounds of at least 10 ms, about ten seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 1000; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Plugin calls run on Capacitor's "CapacitorPlugins" looper thread; idling it runs
                // the method, and idling the main looper then delivers the JavaScript callback.
                if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // The callback script wraps its JSON result in a call, so the text between the
                // first "(" and the last ")" is the JSON object.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    private JSONObject save(String buildId, String html, String... chunkUrls) throws Exception {
        return call("saveSnapshot", new JSONObject().put("buildId", buildId).put("html", html)
                .put("chunkUrls", new JSONArray(chunkUrls)));
    }

    /** Online: the active network has validated internet access. Offline: there is no active network. */
    private void setOnline(boolean online) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Online gives the active network validated internet capabilities; offline removes the
        // active network info altogether.
        if (online) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        else shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static WebResourceRequest request(final String method, final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** What the bridge's web view client answers the WebView for a GET, or for another method. */
    private WebResourceResponse load(String url, boolean mainFrame, String... method) {
        // The method parameter is varargs so callers may omit it, in which case the request is a
        // GET.
        return activity.getBridge().getWebViewClient()
                .shouldInterceptRequest(webView, request(method.length > 0 ? method[0] : "GET", url, mainFrame));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startsTheShopThroughTheOfflineClient() {
        assertNotNull(activity.getBridge().getPlugin("MidaSnapshot"));
        // Checks the client actually installed on the WebView, not just the one the bridge
        // reports.
        assertEquals(OfflineBridgeWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachIdOfRNamesItsOwnResource() throws Exception {
        Resources res = activity.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style resources such as Theme.App appear in R as Theme_App, so the underscores
                // are turned back into dots before the comparison.
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            }
        }
    }

    @Test
    public void saveSnapshotFetchesEachStaticChunkOnceAndSkipsTheSameBuild() throws Exception {
        // Six URLs: an absolute and a relative page-1.js, which name the same chunk, then f.woff2,
        // a ".." path, a non-static favicon, and a chunk that answers 404.
        JSONObject saved = save("b1", "<html></html>", STATIC + "chunks/app/page-1.js", "/_next/static/f.woff2",
                "/_next/static/chunks/app/page-1.js", "/_next/static/../secret.js", "/favicon.ico",
                "/_next/static/gone/old.js").getJSONObject("data");
        // Two chunks are saved (page-1.js and f.woff2) and one is missed (gone/old.js); the
        // duplicate, the ".." path and the favicon are neither saved nor counted.
        assertEquals("b1 2 1", saved.getString("buildId") + " " + saved.getInt("saved") + " " + saved.getInt("missed"));
        // Four fetches: one each for the two saved chunks, plus the two requests for the missing
        // one.
        assertEquals(4, fetched.size()); // two for the 404

        fetched.clear();
        // Saving the same buildId again is reported as skipped and fetches nothing, even though a
        // new chunk URL is listed.
        assertTrue(save("b1", "<html></html>", STATIC + "b.js").getJSONObject("data").getBoolean("skipped"));
        assertTrue(fetched.isEmpty());
        save("", "<html></html>");
        // An empty buildId is never treated as a match, so two empty saves in a row both run.
        assertFalse(save("", "<html></html>").getJSONObject("data").has("skipped"));
        assertEquals("missing html", save("b2", null).getJSONObject("error").getString("message"));
    }

    @Test
    public void statusTellsOfTheSnapshotUntilClear() throws Exception {
        assertFalse(call("status", new JSONObject()).getJSONObject("data").getBoolean("hasSnapshot"));
        long before = System.currentTimeMillis();
        save("b7", "<html></html>");
        JSONObject kept = call("status", new JSONObject()).getJSONObject("data");
        assertTrue(kept.getBoolean("hasSnapshot"));
        assertEquals("b7", kept.getString("buildId"));
        // savedAt must fall between the clock before the save and the clock after the status call.
        assertTrue(kept.getLong("savedAt") >= before && kept.getLong("savedAt") <= System.currentTimeMillis());

        call("clear", new JSONObject());
        JSONObject none = call("status", new JSONObject()).getJSONObject("data");
        // After clear, status reports no snapshot and savedAt falls back to 0, matching
        // MidaOfflineCache.savedAt.
        assertEquals("false 0", none.getBoolean("hasSnapshot") + " " + none.getLong("savedAt"));
        setOnline(false);
        // Offline with nothing cached, the client returns null, so the WebView handles the request
        // itself.
        assertNull(load(START, true));
    }

    @Test
    public void offlineEveryPageOfTheShopGetsTheSavedHtmlWithTheBridge() throws Exception {
        save("b3", "<html><head></head><body>till</body></html>");
        setOnline(false);
        WebResourceResponse page = load(START, true);
        assertEquals("text/html", page.getMimeType());
        String html = body(page);
        // The served HTML keeps the saved body and gains a script tag, so the offline page still
        // reaches the bridge.
        assertTrue(html.contains("<body>till</body>") && html.contains("<script"));
        // A different path with a query on the same host gets the same saved page.
        assertTrue(body(load("https://shop.example/orders?id=4", true)).contains("till"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two offline page loads show only one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // Non-GET requests and other hosts fall through to the WebView even when offline.
        assertNull(load(START, true, "POST"));
        assertNull(load("https://other.example/dashboard/pos", true));
    }

    @Test
    public void offlineStaticChunksComeFromTheLastSnapshotOnly() throws Exception {
        save("b4", "<html></html>", STATIC + "old.js");
        save("b5", "<html></html>", STATIC + "chunks/app/page-1.js?v=5#top", STATIC + "f.woff2",
                STATIC + "chunks/%5Bid%5D.js");
        setOnline(true);
        // While online, neither chunks nor pages are intercepted, even with a snapshot on disk.
        assertNull(load(STATIC + "f.woff2", false));
        assertNull(load(START, true));

        setOnline(false);
        WebResourceResponse js = load(STATIC + "chunks/app/page-1.js", false);
        // Query and fragment are dropped when the chunk is keyed, and the type comes from the
        // extension: .js is served as UTF-8 JavaScript.
        assertEquals("application/javascript UTF-8", js.getMimeType() + " " + js.getEncoding());
        assertEquals("/_next/static/chunks/app/page-1.js", body(js));
        WebResourceResponse font = load(STATIC + "f.woff2", false);
        // The font is served as binary with no encoding, and its bytes match what the server sent.
        assertEquals("font/woff2 null", font.getMimeType() + " " + font.getEncoding());
        assertArrayEquals("/_next/static/f.woff2".getBytes(StandardCharsets.UTF_8), font.getData().readAllBytes());
        // old.js belonged to build b4; the b5 save replaced the whole folder, so the chunk is
        // gone.
        assertNull(load(STATIC + "old.js", false));
        // The key is percent-decoded, so %5Bid%5D is stored and looked up as [id], and the query
        // in the request is ignored.
        assertEquals("/_next/static/chunks/[id].js", body(load(STATIC + "chunks/%5Bid%5D.js?v=5", false)));
    }

    /** The WebView's report that the start page could not be loaded. */
    private void failStartPage() {
        // Reports a host-lookup failure for a main-frame GET of the start page, as the WebView
        // does when it cannot resolve the host.
        activity.getBridge().getWebViewClient().onReceivedError(webView, request("GET", START, true),
                new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aColdStartErrorReloadsTheStartPageFromTheCacheOnce() throws Exception {
        setOnline(true);
        webView.loadUrl("about:blank");
        failStartPage();
        // With no snapshot, the failure triggers no reload, and the last loaded URL stays
        // about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(load(START, true));

        save("b6", "<html>till</html>");
        failStartPage();
        // Once a snapshot exists, the same failure reloads the start page, which the client then
        // serves from the cache.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(body(load(START, true)).contains("till"));
        webView.loadUrl("about:blank");
        failStartPage();
        // A second failure after that reload does not reload again, so the cache-backed reload
        // happens at most once.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sunmiPrintFailsAsUnavailable() {
        final String[] failed = new String[1];
        // Prints an empty byte array; the error callback records the code it receives.
        SunmiPrinter.print(new byte[0], 1, null, new SunmiPrinter.OnErr() {
            @Override public void run(String code, String message) { failed[0] = code; }
        });
        // In the test JVM no printer is reachable, so the error callback gets the unavailable
        // code.
        assertEquals("SUNMI_UNAVAILABLE", failed[0]);
    }
}
