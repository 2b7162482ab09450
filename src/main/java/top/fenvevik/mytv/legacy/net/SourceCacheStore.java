/*
 * Key-value string store with one file per key under the app's files directory in mytv_cache.
 * write and saveMapAsync only put the newest value for a key into a pending map; one lazily
 * started daemon thread takes entries, serializes maps to JSON, records the text in memory and
 * writes it atomically through a temporary file. read checks the pending map, the memory copy, the
 * file and finally the preferences, moving any value still found in the preferences into the file
 * store. The two maps are shared between callers and the writer thread and guarded by LOCK.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores source cache values in app-private files, written on a background
 * thread, instead of in [android.content.SharedPreferences].
 */
public final class SourceCacheStore {
    private static final String TAG = "MytvSourceCache";
    private static final Object LOCK = new Object();
    /**
     * Newest unwritten value per key, either a String or a map copy; a later enqueue for the same
     * key replaces the earlier one, so only the last is written.
     */
    private static final Map<String, Object> pending =
            new HashMap<String, Object>();
    /**
     * Text already serialized by the writer; entries are never removed.
     */
    private static final Map<String, String> mem =
            new HashMap<String, String>();
    /**
     * Started on the first enqueue and reused for the life of the process.
     */
    private static Thread writer;

    private SourceCacheStore() {}

    private static File dir() {
        try {
            // The application context is obtained reflectively so no Context has to be passed in;
            // on failure this returns null and file access is skipped.
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            File d = new File(((Context) app).getFilesDir(), "mytv_cache");
            if (!d.exists()) d.mkdirs();
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    private static File file(String key) {
        File d = dir();
        // The key is used directly as the file name, with a .json suffix.
        return d == null ? null : new File(d, key + ".json");
    }

    /**
     * Read-through getter: memory first, then the cache file, then the
     * preferences value, which is moved out to the cache file.
     */
    public static String read(SharedPreferences prefs, String key,
                              String fallback) {
        synchronized (LOCK) {
            // mem holds only values the writer has already serialized. A string still waiting for
            // the writer is newer, so it is returned as it is and no older copy is migrated over it.
            Object queued = pending.get(key);
            // A queued map is not a string, so for map keys reading falls through to the memory
            // copy or the file.
            if (queued instanceof String) return (String) queued;
            String v = mem.get(key);
            if (v != null) return v;
        }
        File f = file(key);
        if (f != null) {
            try {
                if (f.exists()) {
                    FileInputStream in = new FileInputStream(f);
                    try {
                        // The buffer is sized from the file length read once, and reading stops
                        // when it is full or at end of stream.
                        byte[] out = new byte[(int) f.length()];
                        int n = 0;
                        while (n < out.length) {
                            int r = in.read(out, n, out.length - n);
                            if (r <= 0) break;
                            n += r;
                        }
                        String value = new String(out, 0, n, "UTF-8");
                        // Once a file exists, any preferences copy is stale and is removed.
                        if (prefs != null && prefs.contains(key)) {
                            prefs.edit().remove(key).apply();
                        }
                        return value;
                    } finally {
                        in.close();
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "read " + key + " failed: " + t);
            }
        }
        // Reached when there is no file or reading it failed; the fallback is returned when the
        // preferences lack the key too.
        if (prefs != null) fallback = prefs.getString(key, fallback);
        if (prefs != null && prefs.contains(key) && fallback != null) {
            // Queue the value for the cache file, then remove it from the
            // preferences.
            int length = fallback.length();
            // Queued before removal so the value stays readable from pending even before the
            // writer saves it.
            enqueue(key, fallback);
            prefs.edit().remove(key).apply();
            Log.i(TAG, "migrated " + key + " (" + length
                    + " chars) out of mytv_legacy.xml");
        }
        return fallback;
    }

    /** Writes only to the cache file; the preferences are not touched. */
    public static void write(SharedPreferences prefs, String key, String value) {
        enqueue(key, value);
    }

    public static void saveMapAsync(String key, Map<?, ?> values) {
        if (values == null) return;
        // The map is copied at enqueue time so later changes by the caller do not affect what is
        // written.
        enqueue(key, new HashMap<Object, Object>(values));
    }

    private static void enqueue(String key, Object value) {
        synchronized (LOCK) {
            pending.put(key, value);
            if (writer == null) {
                writer = new Thread(new Runnable() { public void run() {
                    loop();
                } }, "mytv-source-cache");
                writer.setDaemon(true);
                writer.setPriority(Thread.MIN_PRIORITY);
                writer.start();
            }
            LOCK.notifyAll();
        }
    }

    private static void loop() {
        while (true) {
            String key;
            Object value;
            synchronized (LOCK) {
                while (pending.isEmpty()) {
                    // An interrupt ends the writer loop.
                    try { LOCK.wait(); } catch (InterruptedException e) { return; }
                }
                // HashMap order, so queued keys are written in no particular order.
                key = pending.keySet().iterator().next();
                value = pending.remove(key);
            }
            try {
                long start = System.currentTimeMillis();
                String text;
                if (value instanceof String) {
                    text = (String) value;
                } else {
                    Map<?, ?> wire = (Map<?, ?>) value;
                    JSONObject obj = new JSONObject();
                    for (Map.Entry<?, ?> e : wire.entrySet()) {
                        if (e.getKey() != null) {
                            // Null keys are dropped and other keys become strings through
                            // String.valueOf.
                            obj.put(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    text = obj.toString();
                }
                // Recorded before the file write, so reads return the new text even if that write
                // later fails.
                synchronized (LOCK) { mem.put(key, text); }
                File target = file(key);
                // Without a files directory the value lives only in memory.
                if (target == null) continue;
                // Writing to a temporary file, syncing and then renaming keeps a reader from
                // seeing a half-written target.
                File tmp = new File(target.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(text.getBytes("UTF-8"));
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // If the rename fails, the old target is deleted and the rename tried once more.
                if (!tmp.renameTo(target)) {
                    target.delete();
                    tmp.renameTo(target);
                }
                Log.i(TAG, "saved " + key + " (" + text.length()
                        + " chars) in "
                        + (System.currentTimeMillis() - start)
                        + " ms off main thread");
            } catch (Throwable t) {
                Log.w(TAG, "save " + key + " failed: " + t);
            }
        }
    }
}
