/*
 * Keeps a single offline snapshot in one folder under the app's files dir: the page HTML, the
 * static chunks under their keys, and a properties file with buildId, path and savedAt. save
 * builds the whole snapshot in a sibling ".next" folder and then renames it over the live one. The
 * readers (currentBuildId, savedAt, readHtml, readStatic) all resolve paths from the same folder
 * and return null or 0 when it is absent. Every public method is synchronized on the class, so a
 * read never runs in the middle of a swap.
 */
package com.galtaza.midaone;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * The one offline snapshot on the device: the page's html, its static chunks by key and a meta file
 * (buildId, path, savedAt), all in one folder of the app's files dir. The meta file marks a snapshot.
 */
public final class MidaOfflineCache {

    private static final String DIR = "mida_offline";
    private static final String HTML = "index.html";
    private static final String STATIC = "static";
    private static final String META = "meta.properties";

    private MidaOfflineCache() {}

    /** Writes the new snapshot beside the old one, then swaps it in, so no older chunk survives. */
    public static synchronized void save(Context ctx, String path, byte[] html, Map<String, byte[]> chunks,
                                         String buildId, long savedAt) throws IOException {
        File dir = dir(ctx);
        // The sibling lives in the same parent folder, so the rename below stays within one
        // directory.
        File next = new File(dir.getPath() + ".next");
        // Clears anything a failed earlier save left behind, so no stray files carry into the new
        // snapshot.
        delete(next);
        write(new File(next, HTML), html);
        for (Map.Entry<String, byte[]> chunk : chunks.entrySet()) {
            write(new File(new File(next, STATIC), chunk.getKey()), chunk.getValue());
        }
        Properties meta = new Properties();
        // A null buildId is stored as "", and currentBuildId then returns "" rather than null;
        // null stays reserved for "no snapshot".
        meta.setProperty("buildId", buildId == null ? "" : buildId);
        meta.setProperty("path", path);
        meta.setProperty("savedAt", Long.toString(savedAt));
        try (FileOutputStream out = new FileOutputStream(new File(next, META))) { meta.store(out, null); }
        // The live folder is removed before the rename because File.renameTo does not replace a
        // non-empty directory. Until the rename finishes, the readers find no snapshot.
        delete(dir);
        if (!next.renameTo(dir)) throw new IOException("cannot move the snapshot to " + dir);
    }

    /** The saved buildId, "" when it was saved empty, null when there is no snapshot. */
    public static synchronized String currentBuildId(Context ctx) {
        Properties meta = meta(ctx);
        // A missing meta file, or one that fails to load, makes meta return null, so HTML or
        // chunks without meta still count as no snapshot.
        return meta == null ? null : meta.getProperty("buildId", "");
    }

    /** The time the snapshot was saved, in ms; 0 when there is none. */
    public static synchronized long savedAt(Context ctx) {
        Properties meta = meta(ctx);
        // The "0" default covers a meta file without savedAt, which gives the same 0 as no
        // snapshot.
        return meta == null ? 0 : Long.parseLong(meta.getProperty("savedAt", "0"));
    }

    public static synchronized byte[] readHtml(Context ctx) {
        return read(new File(dir(ctx), HTML));
    }

    /** The chunk saved under key (the path after /_next/static/), or null when it isn't cached. */
    public static synchronized byte[] readStatic(Context ctx, String key) {
        return read(new File(new File(dir(ctx), STATIC), key));
    }

    public static synchronized void clear(Context ctx) {
        delete(dir(ctx));
    }

    private static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), DIR);
    }

    private static Properties meta(Context ctx) {
        File file = new File(dir(ctx), META);
        // Only the meta file's presence is checked here; the HTML is not looked for.
        if (!file.isFile()) return null;
        Properties meta = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            meta.load(in);
            return meta;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(File file) {
        if (!file.isFile()) return null;
        // The buffer is sized from the file length and filled by readFully, which fails rather
        // than return a partial array if the file is shorter.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // Creates nested folders for keys with slashes, e.g. "chunks/app/page-1.js" needs
        // static/chunks/app.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops at files,
        // and deleting an absent folder does nothing.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
