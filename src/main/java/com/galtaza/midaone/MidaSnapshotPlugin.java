/*
 * Stores an offline copy of a page for the web layer: saveSnapshot takes the page HTML and a list
 * of static asset URLs, downloads those assets from ORIGIN, and passes the HTML, the assets and
 * the build id to MidaOfflineCache. Saves and clears run one at a time on the single io thread, so
 * a clear queued after a save runs after that save ends, while status reads the cache directly on
 * the calling thread. A save is skipped when the given build id equals the one the cache reports.
 * Assets download in parallel, and a failed asset counts as missed instead of failing the save.
 */
package com.galtaza.midaone;

import android.content.Context;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@CapacitorPlugin(name = "MidaSnapshot")
public class MidaSnapshotPlugin extends Plugin {

    /**
     * Size of the download pool that each saveSnapshot creates and shuts down for itself.
     */
    private static final int FETCH_THREADS = 6;
    /**
     * Upper bound on entries read from chunkUrls; entries past the 400th are ignored rather than
     * rejected, and the bound counts raw entries, including ones skipped later.
     */
    private static final int MAX_CHUNKS = 400;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;
    /**
     * Total tries per asset in httpGet, counting the first; a non-200 reply or an exception moves
     * on to the next try, so 2 means one retry.
     */
    private static final int PER_CHUNK_ATTEMPTS = 2;
    /**
     * Each fetch URL is rebuilt on this origin from STATIC_PREFIX onward, so whatever host the
     * given URL named is dropped.
     */
    private static final String ORIGIN = "https://shop.example";
    private static final String STATIC_PREFIX = "/_next/static/";

    /**
     * Single worker that runs saves and clears in the order they are queued, off the plugin call
     * thread and never overlapping each other.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void saveSnapshot(final PluginCall call) {
        // A missing path stores under the POS dashboard path, and a missing buildId becomes empty,
        // which turns off the unchanged-build skip below.
        final String path = call.getString("path", "/dashboard/pos");
        final String buildId = call.getString("buildId", "");
        final String html = call.getString("html", null);
        final JSArray chunkUrls = call.getArray("chunkUrls");

        // Rejects before any work is queued, so an empty page never reaches the cache.
        if (html == null || html.isEmpty()) { call.reject("missing html"); return; }

        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    Context ctx = getContext().getApplicationContext();
                    // A non-empty build id equal to the cached one resolves with skipped=true,
                    // without fetching or writing anything.
                    if (buildId != null && !buildId.isEmpty()
                            && buildId.equals(MidaOfflineCache.currentBuildId(ctx))) {
                        JSObject unchanged = new JSObject();
                        unchanged.put("ok", true); unchanged.put("skipped", true);
                        call.resolve(unchanged);
                        return;
                    }

                    // 1. collect unique, sanitized static keys + their Origin-absolute URLs
                    List<String> keys = new ArrayList<>();
                    List<String> urls = new ArrayList<>();
                    if (chunkUrls != null) {
                        int n = Math.min(chunkUrls.length(), MAX_CHUNKS);
                        for (int i = 0; i < n; i++) {
                            String raw = chunkUrls.optString(i, "");
                            int idx = raw.indexOf(STATIC_PREFIX);
                            if (idx < 0) continue;
                            // The key is the decoded path after STATIC_PREFIX, without query or
                            // fragment, as the offline client looks it up.
                            String rest = Uri.parse(raw.substring(idx)).getPath().substring(STATIC_PREFIX.length());
                            // Drops an empty key (the prefix alone) and any key containing "..",
                            // and keeps only the first URL for a repeated key, so keys and urls
                            // grow together and stay index-aligned.
                            if (rest.isEmpty() || rest.contains("..")) continue;
                            if (keys.contains(rest)) continue;
                            keys.add(rest);
                            urls.add(ORIGIN + raw.substring(idx));
                        }
                    }

                    // 2. fetch in parallel with a per-chunk timeout
                    ExecutorService pool = Executors.newFixedThreadPool(FETCH_THREADS);
                    List<Future<byte[]>> futures = new ArrayList<>();
                    // All downloads are submitted before any result is awaited, so up to
                    // FETCH_THREADS run at once.
                    for (final String u : urls) futures.add(pool.submit(new Callable<byte[]>() {
                        @Override public byte[] call() { return httpGet(u); }
                    }));

                    Map<String, byte[]> chunks = new LinkedHashMap<>();
                    int missed = 0;
                    for (int i = 0; i < futures.size(); i++) {
                        byte[] body = null;
                        // get has no timeout of its own; the wait relies on the connect and read
                        // timeouts set in httpGet, and any exception counts the asset as missed.
                        try { body = futures.get(i).get(); } catch (Exception ignoredException) {}
                        // Index i picks the matching key because urls and keys were filled in
                        // step; the LinkedHashMap keeps chunks in chunkUrls order.
                        if (body != null) chunks.put(keys.get(i), body); else missed++;
                    }
                    // Every future has finished by now, so this only releases the pool's threads.
                    pool.shutdownNow();

                    // 3. write the html + collected chunks
                    byte[] htmlBytes = html.getBytes(StandardCharsets.UTF_8);
                    // The HTML is written even if some or all assets were missed; the reply
                    // reports both counts.
                    MidaOfflineCache.save(ctx, path, htmlBytes, chunks, buildId, System.currentTimeMillis());

                    JSObject ok = new JSObject();
                    ok.put("ok", true);
                    ok.put("saved", chunks.size());
                    ok.put("missed", missed);
                    ok.put("buildId", buildId != null ? buildId : "");
                    call.resolve(ok);
                } catch (Exception e) {
                    // Any failure, including one from the cache write, rejects with the
                    // exception's message, which may be null and then reads "saveSnapshot failed:
                    // null".
                    call.reject("saveSnapshot failed: " + e.getMessage());
                }
            }
        });
    }

    @PluginMethod
    public void clear(final PluginCall call) {
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    MidaOfflineCache.clear(getContext().getApplicationContext());
                    JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
                } catch (Exception e) { call.reject("clear failed: " + e.getMessage()); }
            }
        });
    }

    @PluginMethod
    public void status(final PluginCall call) {
        // Runs directly rather than through io, so it can answer while a queued save is still
        // running.
        Context ctx = getContext().getApplicationContext();
        String buildId = MidaOfflineCache.currentBuildId(ctx);
        JSObject r = new JSObject();
        // A null build id from the cache means no snapshot; savedAt is passed on as the cache
        // returns it.
        r.put("hasSnapshot", buildId != null);
        r.put("buildId", buildId == null ? "" : buildId);
        r.put("savedAt", MidaOfflineCache.savedAt(ctx));
        call.resolve(r);
    }

    /**
     * Returns the full body of the first attempt that answers 200, following redirects, or null
     * after all attempts fail; the connection is disconnected in finally after every attempt,
     * including ones left by continue.
     */
    private static byte[] httpGet(String url) {
        for (int attempt = 0; attempt < PER_CHUNK_ATTEMPTS; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setInstanceFollowRedirects(true);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int r;
                    while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
                    return out.toByteArray();
                }
            } catch (Exception retry) {
                // try the next attempt
            } finally { if (conn != null) conn.disconnect(); }
        }
        return null;
    }
}
