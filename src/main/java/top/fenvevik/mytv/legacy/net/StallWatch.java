package top.fenvevik.mytv.legacy.net;

import android.app.Activity;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import top.fenvevik.mytv.legacy.activities.MainActivity;

import unnamed.Player;

/**
 * Stall detector for the player.
 *
 * Once the first frame is shown, received bytes (TrafficStats) are sampled every second. The watch
 * arms when throughput reaches the threshold; if it then stays below the threshold for long enough,
 * the play URL cache is told about the error and PlaybackRecovery is asked to re-request the
 * original channel address.
 *
 * Hooks:
 *   - onFirstFrame()  -> start a new watch with its own generation
 *   - reset()         -> stop the current watch
 *
 * System properties:
 *   debug.mytv.stall_off   1  -> disable
 *   debug.mytv.stall_kbps      throughput below this counts as stalled (default 100 KB/s)
 *   debug.mytv.stall_secs      continuous seconds below threshold to trigger (default 15)
 *
 * Low throughput is not counted during VOD playback or while the activity asks to ignore stalls.
 */
public final class StallWatch {
    static final String TAG = "MytvStall";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static int gen = 0;
    private static boolean running = false;
    private static boolean armed = false;
    private static boolean fired = false;
    private static long lastBytes = -1L;
    private static long lastAt = 0L;
    private static long peak = 0L;
    private static int low = 0;

    /** Longest run of below-threshold seconds that ended with the stream recovering. */
    private static int maxGap = 0;
    /** When the watch armed. */
    private static long armedAt = 0L;

    private StallWatch() {}

    /** Reads a system property via reflection; returns def on failure. */
    static String prop(String k, String def) {
        try {
            // The reflective lookup is cached after the first success.
            if (getProp == null) getProp = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) getProp.invoke(null, k, def);
        } catch (Throwable t) { return def; }
    }

    static int propInt(String k, int def) {
        // A blank or non-numeric value falls back to def.
        try { return Integer.parseInt(prop(k, "" + def).trim()); } catch (Throwable t) { return def; }
    }

    private static Method getProp;

    /** Stops the current watch; a pending heartbeat sees the new generation and ends. */
    static void reset() {
        gen++; running = false; armed = false; fired = false; low = 0; peak = 0; lastBytes = -1; maxGap = 0;
    }

    /**
     * Starts a new watch with its own generation and a one-second heartbeat.
     */
    static void onFirstFrame() {
        if ("1".equals(prop("debug.mytv.stall_off", "0"))) return;
        final int g = ++gen;
        running = true; armed = false; fired = false; low = 0; peak = 0; maxGap = 0;
        // The baseline is taken now, so the first tick measures about one second of traffic.
        lastBytes = TrafficStats.getTotalRxBytes(); lastAt = System.currentTimeMillis();
        final Runnable loop = new Runnable() {
            @Override public void run() { tick(g, this); }
        };
        MAIN.postDelayed(loop, 1000L);
    }

    private static void tick(int g, Runnable loop) {
        // A heartbeat from an earlier watch stops here: reset() and onFirstFrame() both bump gen,
        // and reset() also clears running.
        if (g != gen || !running) return;
        long now = System.currentTimeMillis();
        long rx = TrafficStats.getTotalRxBytes();
        // The 1 ms floor prevents a division by zero when the clock has not moved or has gone
        // back.
        long dt = Math.max(1L, now - lastAt);
        // Example: 250,000 bytes in 1,000 ms gives 250,000 B/s, above the default threshold of
        // 102,400. If the counter is missing or goes backwards, the sample is -1, so this tick
        // neither arms nor counts.
        long bps = (lastBytes < 0 || rx < lastBytes) ? -1 : (rx - lastBytes) * 1000 / dt;  // negative -> no usable sample, leave counters
        lastBytes = rx; lastAt = now;
        // Both properties are read on every tick, so a change applies from the next second.
        int threshold = propInt("debug.mytv.stall_kbps", 100) * 1024;
        int needSecs = propInt("debug.mytv.stall_secs", 15);
        if (bps >= 0) {
            if (bps > peak) peak = bps;
            if (!armed) {
                // Arm once the stream has shown normal throughput.
                if (bps >= threshold) {
                    armed = true; armedAt = now;
                    Log.i(TAG, "armed: stream reached " + (bps / 1024) + " KB/s (threshold " + (threshold / 1024) + " KB/s)");
                }
            } else if (bps < threshold) {
                // Low throughput only counts for live playback while the activity does not ask
                // to ignore stalls.
                if (!atvIsVod()) {
                    Object activity = mainActivity();
                    // Ignoring a stall, or having no activity, clears the run instead of pausing
                    // it. The heartbeat keeps going.
                    if (activity == null || ((MainActivity) activity).shouldIgnoreStall()) { low = 0; MAIN.postDelayed(loop, 1000); return; }
                    low++;
                    // Log the last seconds before the trigger.
                    if (low >= Math.max(1, needSecs - 2)) {
                        Log.i(TAG, "low throughput " + (bps / 1024) + " KB/s (" + low + "/" + needSecs
                                + " s, normal gap " + maxGap + " s)");
                    }
                    if (low >= needSecs && !fired) {
                        // The heartbeat is not re-posted after this, so each watch triggers at
                        // most once. A new watch needs onFirstFrame().
                        fired = true; running = false;
                        Log.w(TAG, "STALL: < " + (threshold / 1024) + " KB/s for " + low + " s"
                                + " (normal gap " + maxGap + " s, peak " + (peak / 1024) + " KB/s)"
                                + " -> re-request original channel address");
                        // A failure in the cache is swallowed so that the recovery request below
                        // is still made.
                        try { top.fenvevik.mytv.legacy.net.PlayUrlCache.onPlayError(); } catch (Throwable t) {}
                        Object av = mainActivity();
                        if (av == null || !top.fenvevik.mytv.legacy.net.PlaybackRecovery.onStall(av))
                            Log.w(TAG, "recovery not started (activity " + (av == null ? "missing" : "declined") + ")");
                        return;
                    }
                    MAIN.postDelayed(loop, 1000);
                    return;
                } else low = 0;
            }
            // Throughput is back: remember the longest quiet run and start counting over.
            if (low > maxGap) {
                maxGap = low;
                if (low >= 3) Log.i(TAG, "longest quiet gap so far: " + maxGap + " s (back to " + (bps / 1024) + " KB/s)");
            }
            low = 0;
        }
        MAIN.postDelayed(loop, 1000);
    }

    static Object mainActivity() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thr = at.getMethod("currentActivityThread").invoke(null);
            Field af = at.getDeclaredField("mActivities"); af.setAccessible(true);
            Object amap = af.get(thr);
            Object records = amap.getClass().getMethod("values").invoke(amap);
            Object mainActivity = null;
            for (Object rec : (Iterable<?>) records) {
                Field ra = rec.getClass().getDeclaredField("activity"); ra.setAccessible(true);
                Object av = ra.get(rec);
                // Finishing activities are skipped. If several match, the one seen last is used.
                if (av != null && av.getClass().getName().equals("top.fenvevik.mytv.legacy.activities.MainActivity") && !((Activity) av).isFinishing()) mainActivity = av;  // last match wins
            }
            return mainActivity;
        } catch (Throwable t) { Log.w(TAG, "activity lookup failed: " + t); return null; }
    }

    /** True when the current player reports a positive duration (VOD), where low throughput is normal. */
    private static boolean atvIsVod() {
        try {
            Object av = mainActivity();
            if (av == null) return false;
            Player p = ((MainActivity) av).player;
            // A positive duration counts as VOD. Zero, negative or an exception counts as live.
            return p != null && p.getDuration() > 0;
        } catch (Throwable t) { return false; }
    }

}
