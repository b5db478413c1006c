/*
 * Keeps compressed bitmaps as files in one folder, each named from its key, and tracks them in an
 * access-ordered map whose iteration starts at the least recently used entry. openCache creates
 * the folder and adopts any prefixed files already in it. put writes a file and then trims,
 * getBitmap reads one back and marks it as recently used, and clearCache deletes every tracked
 * file. cacheBytes is the running sum of tracked file lengths that trim compares with the limit.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bitmap cache in a folder, one file per key, that drops the least recently used files once the
 * folder holds more than its size limit.
 */
public class DiskLruCache {

    /**
     * Only files with this prefix are adopted from the folder on open, so other files in it are
     * neither counted nor evicted.
     */
    private static final String CACHE_FILENAME_PREFIX = "cache_";

    private final File cacheDir;
    private final long maxCacheBytes;
    /**
     * Sum of the lengths of tracked files, kept by the constructor, containsKey, put, trim and
     * clearCache.
     */
    private long cacheBytes;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int compressQuality = 70;
    /**
     * Access order (third argument true) makes get and put move an entry to the end, so iteration
     * meets the least recently used file first; iterating needs a lock on the map itself, which
     * trim and clearCache take.
     */
    private final Map<String, File> entries =
            Collections.synchronizedMap(new LinkedHashMap<String, File>(32, 0.75f, true));

    private DiskLruCache(File cacheDir, long maxCacheBytes) {
        this.cacheDir = cacheDir;
        this.maxCacheBytes = maxCacheBytes;
        // Existing files are added in the order listFiles returns them, and that order becomes
        // their starting eviction order.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
                    entries.put(file.getName(), file);
                    cacheBytes += file.length();
                }
            }
        }
    }

    /** The cache folder in the app's cache directory. */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
        // Creating the folder first lets the constructor list it; if it still does not exist,
        // listFiles returns null and the cache starts empty.
        cacheDir.mkdirs();
        return new DiskLruCache(cacheDir, maxByteSize);
    }

    public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
    }

    private static String fileName(String key) {
        try {
            // Stars are removed and the rest URL-encoded so the key fits in one file name, e.g.
            // key "a*b c" becomes "cache_ab+c".
            return CACHE_FILENAME_PREFIX + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (IOException e) {
            // URLEncoder throws here only for an unsupported charset name.
            return CACHE_FILENAME_PREFIX + Integer.toHexString(key.hashCode());
        }
    }

    public boolean containsKey(String key) {
        String name = fileName(key);
        if (entries.containsKey(name)) {
            return true;
        }
        File file = new File(cacheDir, name);
        // A file on disk that the map does not know is adopted and counted here, so a later
        // getBitmap finds it.
        if (file.exists()) {
            entries.put(name, file);
            cacheBytes += file.length();
            return true;
        }
        return false;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        String name = fileName(key);
        File file = new File(cacheDir, name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(compressFormat, compressQuality, out);
            } finally {
                out.close();
            }
            // put moves the name to the most recent end; its size is added only when the name was
            // not tracked before.
            File old = entries.put(name, file);
            if (old == null) {
                cacheBytes += file.length();
            }
            // If the new file alone exceeds the limit, trimming continues past the older entries
            // and deletes it too.
            trim();
        } catch (IOException e) {
            // A failed write removes the partial file; the map is touched only after a successful
            // close.
            file.delete();
        }
    }

    public Bitmap getBitmap(String key) {
        // The lookup also marks the entry as most recently used; null comes back when the key is
        // unknown, the file is gone or decodeStream cannot read it.
        File file = entries.get(fileName(key));
        if (file == null || !file.exists()) {
            return null;
        }
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void clearCache() {
        synchronized (entries) {
            for (File file : entries.values()) {
                file.delete();
            }
            entries.clear();
        }
        cacheBytes = 0;
    }

    private void trim() {
        synchronized (entries) {
            java.util.Iterator<Map.Entry<String, File>> it = entries.entrySet().iterator();
            // Drops entries from the least recently used end until the total is within the limit,
            // e.g. limit 1000 and total 1200 with an eldest file of 300 bytes leaves 900 after one
            // removal.
            while (cacheBytes > maxCacheBytes && it.hasNext()) {
                File eldest = it.next().getValue();
                cacheBytes -= eldest.length();
                eldest.delete();
                it.remove();
            }
        }
    }
}
