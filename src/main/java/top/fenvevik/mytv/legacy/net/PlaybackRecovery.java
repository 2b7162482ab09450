package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import top.fenvevik.mytv.legacy.activities.MainActivity;

public final class PlaybackRecovery {
    static final int MAX_AUTO_SKIPS = 20;
    static final int MAX_REFETCH = 1;
    static final long STABLE_MS = 15000;
    private static final String TAG = "MytvRecovery";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile int lastHttp = 0;
    private static volatile boolean lastEof = false;
    private static volatile long firstFrameAt = 0;
    private static String currentLine = null;
    private static int refetches = 0;
    private static long lineStartAt = 0;
    private static int autoSkips = 0;
    private static boolean autoPending = false;
    private static volatile boolean lastStall = false;

    private PlaybackRecovery() {
    }

    static SharedPreferences prefs() {
        try {
            Class<?> k = Class.forName("unnamed.AppConfig");
            Object v = k.getField("sp").get(null);
            return (SharedPreferences)v;
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    static void onNewPlayer() {
        StallWatch.reset();
        // Must run before firstFrameAt is cleared: it judges whether the previous player played
        // long enough to reset the counters.
        PlaybackRecovery.resetIfStable(System.currentTimeMillis());
        lastHttp = 0;
        lastEof = false;
        firstFrameAt = 0;
    }

    public static void onInfo(int what, int extra) {
        // Info 706 with extra 400–599 is kept as the HTTP status. Info 3 (first video frame)
        // stamps firstFrameAt.
        if (what == 706 && extra >= 400 && extra < 600) {
            lastHttp = extra;
            Log.w(TAG, "stream answered HTTP " + extra);
        } else if (what == 3) {
            firstFrameAt = System.currentTimeMillis();
            StallWatch.onFirstFrame();
        }
    }

    public static boolean onStall(Object mainActivity) {
        if (((top.fenvevik.mytv.legacy.activities.MainActivity)mainActivity).shouldIgnoreStall()) return false;
        lastStall = true;
        return PlaybackRecovery.onPlaybackError(mainActivity, 0, 0);
    }

    static void onLiveEof() {
        lastEof = true;
    }

    public static boolean simulateFailure(MediaPlayer player) {
        int http;
        int count;
        SharedPreferences sp = PlaybackRecovery.prefs();
        if (sp == null) return false;
        try {
            http = sp.getInt("mytv_debug_sim_http", 0);
            count = sp.getInt("mytv_debug_sim_count", 0);
        }
        catch (Throwable ignored) {
            return false;
        }
        if (http <= 0 || count <= 0) return false;
        // Each call uses up one simulation. lastHttp is set so the next error is handled as that
        // status.
        sp.edit().putInt("mytv_debug_sim_count", count - 1).commit();
        lastHttp = http;
        Log.w(TAG, "DEBUG: simulating HTTP " + http + " for this player (" + (count - 1) + " simulations left)");
        try {
            player.stop();
        }
        catch (Throwable t) {
        }
        return true;
    }

    public static void onUserKey() {
        if (refetches != 0 || autoSkips != 0 || currentLine != null) {
            Log.i(TAG, "user key -> counters reset");
        }
        currentLine = null;
        refetches = 0;
        autoSkips = 0;
        autoPending = false;
    }

    private static void resetIfStable(long now) {
        // Counters reset only after 15000 ms since the first frame. A firstFrameAt of 0 means no
        // frame yet, so nothing resets.
        if (firstFrameAt <= 0 || now - firstFrameAt < 15000) {
            return;
        }
        if (refetches != 0 || autoSkips != 0) {
            Log.i(TAG, "line played " + (now - firstFrameAt) / 1000 + "s -> counters reset");
        }
        refetches = 0;
        autoSkips = 0;
        currentLine = null;
        autoPending = false;
    }

    public static boolean onPlaybackError(final Object mainActivity, final int what, final int extra) {
        MainActivity activity;
        try {
            activity = (MainActivity)mainActivity;
        }
        catch (Throwable t) {
            return false;
        }
        // These flags are read and cleared together, so each applies to one error only.
        final int http = lastHttp;
        final boolean eof = lastEof;
        final boolean stall = lastStall;
        lastHttp = 0;
        lastEof = false;
        lastStall = false;
        // Only HTTP 403/404/410, live EOF or a stall are handled; anything else returns false and
        // is left to the caller.
        boolean retryable = http == 403 || http == 404 || http == 410 || eof || stall;
        if (!retryable) {
            return false;
        }
        String line = PlaybackRecovery.safeLine(activity);
        if (line == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        PlaybackRecovery.resetIfStable(now);
        // A new line key gets a fresh re-fetch budget. autoPending marks a change made by
        // auto-skip or line recovery, and only a change without it clears autoSkips.
        if (!line.equals(currentLine)) {
            if (!autoPending && autoSkips > 0) {
                Log.i(TAG, "line changed by user -> auto-skip counter reset");
                autoSkips = 0;
            }
            autoPending = false;
            currentLine = line;
            refetches = 0;
            lineStartAt = now;
        }
        String reason = stall ? "stream stalled (<" + StallWatch.propInt("debug.mytv.stall_kbps", 100) + "KB/s)" : (eof ? "live stream EOF" : (what == -38 ? "system player transient state error (-38)" : "HTTP " + http));
        if (refetches < 1) {
            final int attemptNo = ++refetches;
            Log.w(TAG, reason + " (what=" + what + ",extra=" + extra + ") -> re-fetch #" + attemptNo + " via backend");
            MAIN.postDelayed(new Runnable(){
                // The attempt and the player are captured when this is posted. The retry is
                // dropped if either has changed, the activity is finishing, or playback is already
                // healthy.
                private final long attempt = activity.playStartCount;
                private final Object player = activity.currentPlaybackPlayer();

                public void run() {
                    if (PlaybackRecovery.shouldDropRecovery(activity, this.attempt, this.player)) {
                        return;
                    }
                    if (!line.equals(PlaybackRecovery.safeLine(activity))) {
                        Log.i(PlaybackRecovery.TAG, "re-fetch #" + attemptNo + " dropped: channel/line changed");
                        return;
                    }
                    FastDns.clearCache();
                    PlayUrlCache.onPlayError();
                    activity.playCurrentChannel();
                }
            }, attemptNo * 1000L);
            return true;
        }
        int sw = PlaybackRecovery.switchLineSeconds();
        // Waits out what is left of the switch-line window, counted from when this line started.
        // Example: 5 s with 3200 ms already elapsed gives 1800 ms; a negative remainder or a
        // setting of 0 means no wait.
        long delay = sw > 0 ? Math.max(0, sw * 1000L - (now - lineStartAt)) : 0;
        Log.w(TAG, reason + " after 1 re-fetches -> try decoder before next line in " + delay + "ms (play_timeout_switch_line=" + sw + "s)");
        MAIN.postDelayed(new Runnable(){
            private final long attempt = activity.playStartCount;
            private final Object player = activity.currentPlaybackPlayer();

            public void run() {
                if (PlaybackRecovery.shouldDropRecovery(activity, this.attempt, this.player)) {
                    return;
                }
                if (!line.equals(PlaybackRecovery.safeLine(activity))) {
                    Log.i(PlaybackRecovery.TAG, "line switch dropped: channel/line changed");
                    return;
                }
                // A decoder fallback is tried before giving up on the line. Accepting it restarts
                // the stable-playback clock.
                if (activity.tryPlaybackDecoderFallback()) {
                    PlaybackRecovery.onDecoderFallback();
                    return;
                }
                // Sets autoPending, so the coming line change is not taken as a user action.
                PlaybackRecovery.finishLineRecovery();
                activity.onPlaybackFailed();
            }
        }, delay);
        return true;
    }

    public static void autoNextChannel(Object mainActivity) {
        MainActivity activity = (MainActivity)mainActivity;
        // A stable stretch clears the skip count before the cap is checked.
        PlaybackRecovery.resetIfStable(System.currentTimeMillis());
        if (autoSkips >= 20) {
            Log.w(TAG, "auto channel skip cap reached (5) -> stop skipping");
            PlaybackRecovery.toast(activity, "\u8fde\u7eed 20 \u4e2a\u9891\u9053\u64ad\u653e\u5931\u8d25\uff0c\u5df2\u505c\u6b62\u81ea\u52a8\u6362\u53f0");
            return;
        }
        ++autoSkips;
        autoPending = true;
        currentLine = null;
        refetches = 0;
        Log.w(TAG, "all lines failed -> auto next channel (" + autoSkips + "/20)");
        activity.nextChannel();
    }

    static int switchLineSeconds() {
        SharedPreferences sp = PlaybackRecovery.prefs();
        try {
            // Defaults to 5 s when preferences are unavailable or unreadable.
            return sp == null ? 5 : sp.getInt("play_timeout_switch_line", 5);
        } catch (Throwable throwable) {
            return 5;
        }
    }

    private static String safeLine(MainActivity activity) {
        try {
            String url = activity.currentUrl();
            // The line key is positionKey|url; a null url yields null and the error goes
            // unhandled.
            return url != null ? activity.positionKey().concat("|").concat(url) : null;
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static void toast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Throwable throwable) {
        }
    }

    static void finishLineRecovery() {
        currentLine = null;
        refetches = 0;
        autoPending = true;
    }

    static void onDecoderFallback() {
        firstFrameAt = 0;
        StallWatch.reset();
    }

    static boolean shouldDropRecovery(MainActivity activity, long attempt, Object player) {
        return activity.isFinishing() || activity.isDestroyed() || activity.playStartCount != attempt || activity.currentPlaybackPlayer() != player || activity.hasHealthyPlayback();
    }
}
