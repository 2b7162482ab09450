package top.fenvevik.mytv.legacy.net;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Final play addresses found ahead of time by NeighborProbe, keyed by the original address, each
 * until its lifetime ends. A playback error drops them all, since one may have gone stale.
 */
public final class PlayUrlCache {
    private static final long DEFAULT_TTL_MS = 120_000L;
    private static final Map<String, String> FINAL = new LinkedHashMap<>();
    private static final Map<String, Long> UNTIL = new LinkedHashMap<>();

    private PlayUrlCache() {}

    /** How long a final address stays usable: until a signed address expires (its expires or wsTime seconds), else two minutes. */
    public static long ttlFor(String finalUrl, long now) {
        try {
            Uri uri = Uri.parse(finalUrl);
            String expires = uri.getQueryParameter("expires");
            if (expires == null) expires = uri.getQueryParameter("wsTime");
            if (expires != null) return Math.max(0L, Long.parseLong(expires) * 1000L - now);
        } catch (Exception ignored) {
            // An unreadable expiry falls back to the default lifetime.
        }
        return DEFAULT_TTL_MS;
    }

    public static synchronized void prefetch(String original, String finalUrl) {
        long now = System.currentTimeMillis();
        FINAL.put(original, finalUrl);
        UNTIL.put(original, now + ttlFor(finalUrl, now));
    }

    /** The final address found for the original, while its lifetime lasts; else null. */
    public static synchronized String get(String original) {
        Long until = UNTIL.get(original);
        return until != null && until > System.currentTimeMillis() ? FINAL.get(original) : null;
    }

    /** Playback confirmed: entries past their lifetime go. */
    public static synchronized void onFirstFrame() {
        long now = System.currentTimeMillis();
        UNTIL.entrySet().removeIf(e -> {
            if (e.getValue() > now) return false;
            FINAL.remove(e.getKey());
            return true;
        });
    }

    public static synchronized void onPlayError() {
        FINAL.clear();
        UNTIL.clear();
    }
}
