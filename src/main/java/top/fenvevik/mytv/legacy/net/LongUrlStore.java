/*
 * Stores a resolved live URL for each trigger string in SharedPreferences, together with an expiry
 * time. Each entry is saved as JSON holding url and expiresAt, under PREFIX plus the SHA-256 hex
 * of the trigger. get() deletes and ignores entries that are expired, empty, or now excluded by
 * DomainEngineCache. put() skips URLs that have already expired, and for an excluded URL it
 * removes any stored entry instead.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import unnamed.AppConfig;

public final class LongUrlStore {
    private static final String TAG = "MytvUrlCache";
    private static final String PREFIX = "mytv_av_url_v1_";

    private LongUrlStore() {
    }

    private static SharedPreferences prefs() {
        try {
            // Null before AppConfig.init, which turns get, put and remove into no-ops.
            return AppConfig.sp;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Produces a fixed 64-character lowercase hex digest whatever the trigger's length; masking
     * with 0xFF keeps negative bytes positive, so the byte 0xA3 gives "a3".
     */
    private static String key(String url) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(PREFIX);
        for (byte b : bytes) {
            int value = b & 0xFF;
            out.append(Character.forDigit(value >>> 4, 16));
            out.append(Character.forDigit(value & 0x0F, 16));
        }
        return out.toString();
    }

    public static String get(String trigger) {
        if (trigger == null) return null;
        try {
            SharedPreferences preferences = prefs();
            if (preferences == null) return null;
            String storeKey = key(trigger);
            String value = preferences.getString(storeKey, null);
            if (value == null) return null;

            JSONObject object = new JSONObject(value);
            // A missing expiresAt reads as 0 and counts as expired. Corrupt JSON throws, and get()
            // then returns null without removing the entry.
            long expiresAt = object.optLong("expiresAt", 0L);
            String liveUrl = object.optString("url", "");
            if (DomainEngineCache.isExcludedUrl(liveUrl)
                    || expiresAt <= System.currentTimeMillis()
                    || liveUrl.isEmpty()) {
                // clean up handling
                preferences.edit().remove(storeKey).apply();
                return null;
            }

            Log.i(TAG, "persistent HIT -> play directly");
            return liveUrl;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void put(String trigger, String liveUrl, long expiresAt) {
        if (trigger == null || liveUrl == null || liveUrl.isEmpty()) return;
        if (DomainEngineCache.isExcludedUrl(liveUrl)) {
            remove(trigger);
            return;
        }
        // expiresAt is in epoch milliseconds; a time already past is ignored and leaves any
        // existing entry unchanged.
        if (expiresAt <= System.currentTimeMillis()) return;
        try {
            SharedPreferences preferences = prefs();
            if (preferences == null) return;
            JSONObject object = new JSONObject();
            object.put("url", liveUrl);
            object.put("expiresAt", expiresAt);
            // apply() writes asynchronously, so a later get() in the same process still sees the
            // new value through the in-memory preferences.
            preferences.edit().putString(key(trigger), object.toString()).apply();
            Log.i(TAG, "audio+video confirmed -> persisted URL");
        } catch (Throwable ignored) {
        }
    }

    public static void remove(String trigger) {
        if (trigger == null) return;
        try {
            SharedPreferences preferences = prefs();
            if (preferences != null) preferences.edit().remove(key(trigger)).apply();
        } catch (Throwable ignored) {
        }
    }
}
