/*
 * Keeps a persistent map from a final video host to an engine name in a private preferences file,
 * and resolves where a key URL finally points by following HTTP redirects itself. get, put and
 * remove derive the map key with EngineRace.videoKey, so URLs that unwrap to the same host share
 * one entry, and they swallow every error by returning null or doing nothing. A URL whose
 * unwrapped host is the excluded host never keeps an entry, because get and put delete it instead.
 * resolveKeyUrl does not touch the map and unwraps both URLs through Ipv4Proxy before comparing or
 * requesting them.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class DomainEngineCache {
    private static final String PREFS = "mytv_domain_engine";
    private static final String TAG = "MytvDomainEngine";

    private DomainEngineCache() {
    }

    /**
     * A null context gives null, which every caller here treats as no cache.
     */
    private static SharedPreferences prefs(Context ctx) {
        if (ctx == null) return null;
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String get(Context ctx, String url) {
        if (isExcludedUrl(url)) {
            remove(ctx, url);
            return null;
        }
        try {
            SharedPreferences p = prefs(ctx);
            String host = EngineRace.videoKey(url);
            // videoKey gives null for null URLs, loopback hosts and unparsable input, so those
            // URLs never hit the map.
            if (p == null || host == null) return null;
            String engine = p.getString(host, null);
            if (engine != null) Log.i(TAG, "persistent hit " + host + " -> " + engine);
            return engine;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void put(Context ctx, String url, String engine) {
        if (isExcludedUrl(url)) {
            remove(ctx, url);
            return;
        }
        try {
            SharedPreferences p = prefs(ctx);
            String host = EngineRace.videoKey(url);
            if (p == null || host == null || engine == null) return;
            // commit writes synchronously and returns false on failure, so only a successful write
            // is logged.
            if (p.edit().putString(host, engine).commit()) {
                Log.i(TAG, "saved " + host + " -> " + engine);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void remove(Context ctx, String url) {
        try {
            SharedPreferences p = prefs(ctx);
            String host = EngineRace.videoKey(url);
            if (p != null && host != null) p.edit().remove(host).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the playable URL unchanged when it unwraps to something other than the key;
     * otherwise it probes the key by hand, following at most 4 redirects within about 2.4 seconds.
     * The result is the first non-3xx URL reached. It is null on a redirect without Location, on
     * any exception, or when a followed chain does not settle in time.
     */
    public static String resolveKeyUrl(String key, String playable, Map<String, String> headers) {
        String keyUrl = unwrap(key);
        // With no playable URL the key is used in its place, so the two compare equal and the
        // redirect probe runs.
        String playUrl = unwrap(playable != null ? playable : key);
        if (keyUrl == null) return playUrl;
        if (playUrl == null) playUrl = keyUrl;
        if (!keyUrl.equals(playUrl)) return playUrl;

        long deadline = System.currentTimeMillis() + 2400L;
        String current = keyUrl;
        boolean followed = false;
        for (int i = 0; i < 4 && System.currentTimeMillis() < deadline; i++) {
            HttpURLConnection http = null;
            try {
                URL url = new URL(current);
                http = (HttpURLConnection) url.openConnection();
                // Redirects are followed manually so that each hop is unwrapped, counted and
                // bounded by the shared deadline.
                http.setInstanceFollowRedirects(false);
                // Each hop gets the remaining budget clamped to 100..900 ms: with 2000 ms left the
                // timeout is 900, and with 40 ms left it is still 100, so the last hop can run a
                // little past the deadline.
                int timeout = (int) Math.min(900L, Math.max(100L, deadline - System.currentTimeMillis()));
                http.setConnectTimeout(timeout);
                http.setReadTimeout(timeout);
                // Only the first two bytes are requested, which keeps each probe small while still
                // returning the status and Location.
                http.setRequestProperty("Range", "bytes=0-1");
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        if (h.getKey() != null && h.getValue() != null)
                            http.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                int code = http.getResponseCode();
                // Any non-3xx status, including errors such as 404, ends the walk at the current
                // URL.
                if (code < 300 || code >= 400) return current;
                String loc = http.getHeaderField("Location");
                if (loc == null || loc.isEmpty()) return null;
                // Location is resolved against the request URL, so relative redirects work, and it
                // is unwrapped before the next hop.
                current = unwrap(new URL(url, loc).toString());
                if (current == null) return null;
                followed = true;
            } catch (Throwable ignored) {
                return null;
            } finally {
                if (http != null) http.disconnect();
            }
        }
        // The hop limit or the deadline stopped the walk: after a redirect the destination is
        // unknown, so the result is null; with no redirect followed, the key URL is returned as
        // is.
        return followed ? null : keyUrl;
    }

    private static String unwrap(String url) {
        if (url == null) return null;
        try {
            return Ipv4Proxy.unwrap(url);
        } catch (Throwable ignored) {
            return url;
        }
    }

    /**
     * Matches the unwrapped host case-insensitively; null or unparsable URLs count as not
     * excluded.
     */
    public static boolean isExcludedUrl(String url) {
        if (url == null) return false;
        try {
            String host = Uri.parse(Ipv4Proxy.unwrap(url)).getHost();
            return host != null && "files.provider.example".equalsIgnoreCase(host);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
