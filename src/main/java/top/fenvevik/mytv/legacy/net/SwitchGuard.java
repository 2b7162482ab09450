package top.fenvevik.mytv.legacy.net;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Channel-switch guard for playback requests and MediaPlayer state.
 *
 * Requests issued from the VideoPlayer-Worker threads are tracked; a new request cancels tracked
 * requests for other URLs, and a channel switch bumps a generation so stale work is dropped.
 *
 * A stop() while a player is still preparing is deferred until it is prepared; such players are
 * watched and released if they are still alive afterwards.
 */
public final class SwitchGuard {
    private static final int PREPARING = 1;
    private static final int STOP_PENDING = 2;
    private static final String TAG = "MytvSwitchGuard";
    private static final ArrayList<Call> INFLIGHT = new ArrayList<Call>();

    /** Bumped on every new channel request. */
    private static volatile int generation = 0;

    private static boolean isPlaybackThread() {
        String tn = Thread.currentThread().getName();
        return tn != null && tn.startsWith("VideoPlayer-Worker");
    }

    private static String urlOf(Call call) {
        try {
            return String.valueOf(call.request().url());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Cancels the given calls on a short-lived daemon thread so the caller is not blocked.
     */
    private static void cancelAsync(final ArrayList<Call> victims, final String why) {
        if (victims.isEmpty()) return;
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                for (Call call : victims) {
                    try { call.cancel(); } catch (Throwable ignored) {}
                }
                Log.i(TAG, "canceled " + victims.size() + " stale playback request(s) (" + why + ")");
            }
        }, "mytv-switch-cancel");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Executes a request with guard semantics.
     *
     * Requests from threads other than the VideoPlayer-Worker threads are executed directly.
     * Playback requests are tracked, cancel tracked requests for other URLs, are refused once the
     * channel has been switched, and are retried once when they fail within five seconds.
     */
    public static Response execute(Call call) throws IOException {
        if (!isPlaybackThread()) {
            return call.execute();
        }
        // The generation is captured once, so a retry is refused if the channel switched during
        // the first attempt.
        int gen = SwitchGuard.generation;
        String key = urlOf(call);
        int attempt = 0;
        while (true) {
            ArrayList<Call> victims = new ArrayList<Call>();
            synchronized (INFLIGHT) {
                // A request for a channel the user has already left is never submitted.
                if (gen != generation) throw new IOException("Canceled: channel switched");
                // Any tracked request for a different URL is superseded.
                for (int i = INFLIGHT.size() - 1; i >= 0; i--) {
                    Call other = INFLIGHT.get(i);
                    if (!key.equals(urlOf(other))) { victims.add(other); INFLIGHT.remove(i); }
                }
                INFLIGHT.add(call);
            }
            // Cancelling happens outside the lock and off this thread, so the new request is not
            // delayed.
            cancelAsync(victims, "other channel");
            long t0 = System.currentTimeMillis();
            Call retry;
            try {
                Response response = call.execute();
                return response;
            } catch (IOException e) {
                long dt = System.currentTimeMillis() - t0;
                if (call.isCanceled()) {
                    Log.i(TAG, "playback request canceled after " + dt + "ms (channel switched)");
                    throw e;
                }
                // Only one retry is made. Example: a failure after 800 ms is retried with a clone,
                // while a failure after 6,000 ms, or a second failure, is thrown.
                if (attempt < 1 && dt <= 5000 && gen == generation) {
                    // Failed fast: resubmit once with a fresh call.
                    Log.w(TAG, "playback request failed fast after " + dt
                            + "ms, retrying once: " + e);
                    // A fresh clone is needed because an OkHttp Call can be executed only once.
                    retry = call.clone();
                } else {
                    Log.w(TAG, "playback request failed after " + dt + "ms: " + e);
                    throw e;
                }
            } finally {
                // The call is untracked whether it returns or throws, so later requests no longer
                // cancel it.
                synchronized (INFLIGHT) { INFLIGHT.remove(call); }
            }
            attempt++;
            call = retry;
        }
    }

    /** Must be called when the new channel's playback is requested. */
    public static void onNewChannelRequest() {
        ArrayList<Call> victims = new ArrayList<Call>();
        synchronized (INFLIGHT) {
            generation++;
            // Keep only the most recent tracked request.
            final int keep = 1;
            while (INFLIGHT.size() > keep) victims.add(INFLIGHT.remove(0));
        }
        cancelAsync(victims, "workers busy");
    }

    /** Marks the player as preparing and starts preparing it. */
    public static void prepareAsync(MediaPlayer player) {
        PlaybackRecovery.onNewPlayer();
        // Clearing STOPPED keeps a player that is being prepared again from being reaped.
        synchronized (STATES) { STATES.put(player, PREPARING); STOPPED.remove(player); }
        player.prepareAsync();
    }

    /** Stops the player, or defers the stop until it is prepared when it is still preparing. */
    public static void stop(MediaPlayer player) {
        synchronized (STATES) {
            Integer state = STATES.get(player);
            if (state != null && state == PREPARING) {
                STATES.put(player, STOP_PENDING);
                Log.i(TAG, "stop() while preparing -> deferred until prepared");
                return;
            }
            // The state is cleared under the lock, but stop() itself runs outside it.
            STATES.remove(player);
        }
        player.stop();
    }

    public static void forget(MediaPlayer player) {
        synchronized (STATES) { STATES.remove(player); }
    }

    /**
     * Returns false when a deferred stop was pending: the player is stopped now, its onPrepared
     * must be swallowed, and it is watched for release.
     */
    public static boolean onPrepared(MediaPlayer player) {
        Integer state;
        // The state is removed either way, so a second onPrepared for this player returns true.
        synchronized (STATES) { state = STATES.remove(player); }
        if (state != null && state == STOP_PENDING) {
            try { player.stop(); } catch (Throwable ignored) {}
            Log.i(TAG, "stale player prepared -> stopped, onPrepared swallowed");
            // The stop time lets reapStale() skip players stopped 300 ms ago or less.
            synchronized (STATES) { STOPPED.put(player, System.currentTimeMillis()); }
            scheduleReap(player, 1500L);
            return false;
        }
        return true;
    }

    // Players in a PREPARING or STOP_PENDING state, and stale players stopped after preparing
    // (with the time they were stopped).
    private static final Map<MediaPlayer, Integer> STATES = new WeakHashMap<MediaPlayer, Integer>();
    private static final Map<MediaPlayer, Long> STOPPED = new WeakHashMap<MediaPlayer, Long>();
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    private static int zombies = 0;

    static boolean alive(MediaPlayer p) {
        // A player still has a native context until it is released.
        try {
            java.lang.reflect.Field f = MediaPlayer.class.getDeclaredField("mNativeContext");
            f.setAccessible(true);
            Object ctx = f.get(p);
            // A zero or non-numeric native context counts as released.
            return (ctx instanceof Number) && ((Number) ctx).longValue() != 0;
        } catch (Throwable t) {
            // Unreadable: assume it is alive.
            return true;
        }
    }

    private static void scheduleReap(MediaPlayer player, long delayMs) {
        // Held weakly so that the pending check does not keep the player reachable.
        final WeakReference<MediaPlayer> ref = new WeakReference<MediaPlayer>(player);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                MediaPlayer p = ref.get();
                if (p != null) reap(p, "stale stopped player still alive after 1500 ms");
            }
        }, delayMs);
    }

    /** Releases a stale stopped player that is still alive, unless it is preparing again or belongs to the current race. */
    private static void reap(final MediaPlayer mp, String why) {
        synchronized (STATES) {
            // Removing from STOPPED first means each stop leads to at most one release attempt. A
            // player already handled by onRelease or a previous reap is left alone.
            if (STOPPED.remove(mp) == null) return;
            Integer state = STATES.get(mp);
            if (state != null && state == PREPARING) return;
        }
        if (!alive(mp)) return;
        // A player that is the current race engine is never released here.
        if (RacePlayer.isCurrentEngine(mp)) {
            Log.i(TAG, "stale-stopped player belongs to the current race -> leave it");
            return;
        }
        zombies++;
        Log.w(TAG, "ZOMBIE player released (" + why + ", #" + zombies
                + ") - surface untouched, current player re-attached after");
        // Release runs on its own thread. Re-attaching the current player is posted back to the
        // main thread after release returns.
        new Thread(new Runnable() {
            @Override public void run() {
                try { mp.release(); } catch (Throwable ignored) {}
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        RacePlayer.reattachCurrent("after zombie release");
                    }
                });
            }
        }, "mytv-zombie-release").start();
    }

    /** Reaps every stale stopped player that was stopped more than 300 ms ago. */
    public static void reapStale() {
        ArrayList<MediaPlayer> stale = new ArrayList<MediaPlayer>();
        long now = System.currentTimeMillis();
        synchronized (STATES) {
            for (Map.Entry<MediaPlayer, Long> entry : STOPPED.entrySet()) {
                if (entry.getKey() != null && now - entry.getValue() > 300L) stale.add(entry.getKey());
            }
        }
        for (MediaPlayer p : stale) reap(p, "new channel first frame");
    }

    public static void onRelease(MediaPlayer player) {
        synchronized (STATES) { STATES.remove(player); STOPPED.remove(player); }
    }

    private SwitchGuard() {}

    /**
     * Decides whether a completion should be reported as an error: a live stream (unknown or
     * non-positive duration) never ends normally. A player with a deferred stop is ignored.
     */
    public static boolean completionIsError(MediaPlayer p) {
        // If getDuration() throws, dur stays 0 and the stream is treated as live.
        int dur = 0;   // 0 = unknown -> treat as live
        synchronized (STATES) {
            Integer gen = STATES.get(p);
            // A completion from a player whose stop was deferred is never reported.
            if (gen != null && gen == STOP_PENDING) return false;
        }
        try { dur = p.getDuration(); } catch (Throwable ignored) {}
        if (dur <= 0) {
            // A live stream should never complete: report it so recovery can take over.
            PlaybackRecovery.onLiveEof();
            Log.w(TAG, "live stream ended unexpectedly (EOF, duration=" + dur + ") -> reported as error for recovery");
            return true;
        }
        return false;
    }
}
