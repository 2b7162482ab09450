/*
 * Pre-resolves the addresses of channels next to the one whose playback was just confirmed,
 * choosing neighbors by the direction of the last channel change within the same group. Each
 * chosen neighbor's first address is queued on a single background worker. The worker follows
 * redirects by hand and, if PlayUrlCache gives the final address a positive TTL, stores the
 * original-to-final pair there. LOCK guards all shared state: the last confirmed position, the
 * addresses currently being probed, and the addresses already fetched with their expiry times.
 * Repeat confirmations of the same channel and repeat probes of one address are dropped.
 */
package top.fenvevik.mytv.legacy.net;

import android.util.Log;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.data.Channel;
import top.fenvevik.mytv.legacy.data.ChannelGroup;

/** Probes the neighbors of a confirmed channel and stores their resolved final addresses in PlayUrlCache,
 keyed by the original address. */
public final class NeighborProbe {
    private static final String TAG = "MytvNeighbor";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Object LOCK = new Object();
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    /**
     * Maps each original address to the epoch-millisecond time its cached result expires. The
     * access-ordered map evicts the least recently used entry once it holds more than 512.
     */
    private static final Map<String, Long> FETCHED = new LinkedHashMap<String, Long>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> old) {
            return size() > 512;
        }
    };
    /**
     * -1 means there is no earlier confirmation, so the first call always probes previous+next.
     */
    private static int lastGroup = -1, lastChannel = -1;
    private static String lastChannelKey;
    private NeighborProbe() {}

    /** Picks the neighbors to probe from the direction of the last channel change. */
    public static void onPlaybackConfirmed(Object activityObject) {
        if (!(activityObject instanceof MainActivity)) return;
        try {
            MainActivity activity = (MainActivity) activityObject;
            List<ChannelGroup> groups = activity.channelList.getGroups();
            int group = activity.groupIndex, channel = activity.channelIndex;
            if (group < 0 || group >= groups.size()) return;
            List<Channel> channels = groups.get(group).getChannels();
            if (channel < 0 || channel >= channels.size()) return;
            // Group and channel names are part of the key, so the same indices holding different
            // channels after a reload count as a new channel. NUL separators keep the fields from
            // running together.
            String identity = group + ":" + channel + '\0' + groups.get(group).getName() + '\0' + channels.get(channel).getName();
            int direction = 0;
            synchronized (LOCK) {
                // Confirming the same channel again does nothing and leaves the last position
                // unchanged.
                if (identity.equals(lastChannelKey)) return;
                // For example, if the last channel was 4 in this group, then 5 gives direction 1
                // (probe 6 and 7) and 3 gives -1 (probe 2 and 1). A jump to 9, or a change of
                // group, gives 0 (probe 8 and 10).
                if (group == lastGroup && channel == lastChannel + 1) direction = 1;
                else if (group == lastGroup && channel == lastChannel - 1) direction = -1;
                lastGroup = group;
                lastChannel = channel;
                lastChannelKey = identity;
            }
            Log.d(TAG, "confirmed group=" + group + " channel=" + channel + " preprobe="
                    + (direction == 0 ? "previous+next" : direction > 0 ? "next-two" : "previous-two"));
            if (direction == 0) {
                enqueue(channels, channel - 1);
                enqueue(channels, channel + 1);
            } else {
                enqueue(channels, channel + direction);
                enqueue(channels, channel + direction * 2);
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "neighbor selection skipped", ignored);
        }
    }

    private static void enqueue(List<Channel> channels, int index) {
        // There is no wraparound: neighbors past either end of the group are skipped.
        if (index < 0 || index >= channels.size()) return;
        List<String> urls = channels.get(index).getUrlList();
        if (urls == null || urls.isEmpty() || urls.get(0) == null || urls.get(0).isEmpty()) return;
        String playable = urls.get(0);
        // Entries with this prefix are passed through a static method found by reflection. If the
        // lookup or the call fails, this neighbor is skipped.
        if (playable.startsWith("EURL:")) {
            try {
                Class<?> utils = Class.forName("VA");
                Method decoder = utils.getMethod("q", String.class);
                playable = (String) decoder.invoke(null, playable);
            } catch (Throwable ignored) {
                return;
            }
        }
        // Only the text before the first "$$" is the address; anything after it is ignored.
        String[] parts = playable.split("\\$\\$", 2);
        final String original = parts[0].trim();
        if (original == null || !(original.startsWith("http://") || original.startsWith("https://"))) return;
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            Long cachedUntil = FETCHED.get(original);
            // An expired entry is removed so that the address can be probed again.
            if (cachedUntil != null && cachedUntil <= now) {
                FETCHED.remove(original);
                cachedUntil = null;
            }
            // Set.add returns false if the address is already present, so checking and claiming
            // happen in one step under the lock.
            if (cachedUntil != null || !IN_FLIGHT.add(original)) {
                Log.d(TAG, "probe skipped (already fetched or in flight)");
                return;
            }
        }
        WORKER.execute(new Runnable() {
            @Override public void run() {
                String finalUrl = null;
                try {
                    finalUrl = probe(original);
                } catch (Throwable failed) {
                    Log.d(TAG, "probe failed: " + failed.getClass().getSimpleName());
                }
                long now = System.currentTimeMillis();
                // When the probe fails or the TTL is zero, nothing is cached and FETCHED stays
                // unchanged, so a later confirmation may try again.
                long ttl = finalUrl == null ? 0L : PlayUrlCache.ttlFor(finalUrl, now);
                if (ttl > 0L) PlayUrlCache.prefetch(original, finalUrl);
                synchronized (LOCK) {
                    // The in-flight mark is cleared on the failure path as well, so an address
                    // does not stay blocked.
                    IN_FLIGHT.remove(original);
                    if (ttl > 0L) FETCHED.put(original, now + ttl);
                }
                if (ttl > 0L) Log.d(TAG, "probe cached (original to final address)");
            }
        });
    }

    /** Follows up to five redirects by hand and returns the final address if it answers 2xx; the body is never read. */
    private static String probe(String original) throws Exception {
        String current = original;
        for (int hops = 0; hops < 5; hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                // Redirects are followed manually so that every hop gets the same timeouts and
                // headers, and each target's scheme is checked.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                // Asks for a single byte to keep successful responses small.
                connection.setRequestProperty("Range", "bytes=0-0");
                connection.setRequestProperty("User-Agent", "Mytv/1.5.0");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.length() == 0) return null;
                    // Resolves a relative Location header against the current address.
                    String resolved = new URL(new URL(current), location).toString();
                    if (!resolved.startsWith("http://") && !resolved.startsWith("https://")) return null;
                    current = resolved;
                    continue;
                }
                return status >= 200 && status < 300 ? current : null;
            } finally {
                connection.disconnect();
            }
        }
        // A chain of more than five redirects counts as a failure.
        return null;
    }
}
