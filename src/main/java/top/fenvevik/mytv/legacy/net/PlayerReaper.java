package top.fenvevik.mytv.legacy.net;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlayerReaper {
    private static final int WAIT_MS = 1500;
    private static final String TAG = "MytvReaper";
    private static final AtomicInteger BLOCKED = new AtomicInteger();
    private static final int DONE = 1;
    private static final int PENDING = 0;
    private static final int ABANDONED = 2;

    private PlayerReaper() {
    }

    public static void release(final IMediaPlayer player) {
        if (player == null) {
            return;
        }
        final AtomicInteger state = new AtomicInteger(0);
        final CountDownLatch done = new CountDownLatch(1);
        final long start = SystemClock.uptimeMillis();
        Thread reaper = new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    // stop() is attempted only if reset() throws; release() is always attempted.
                    player.reset();
                } catch (Throwable t) {
                    try {
                        player.stop();
                    } catch (Throwable throwable) {
                    }
                }
                try {
                    player.release();
                } catch (Throwable throwable) {
                }
                // Exactly one of this compareAndSet and the caller's wins. BLOCKED is incremented
                // only by an abandoning caller and decremented only by a late finish, so it counts
                // releases still running.
                boolean onTime = state.compareAndSet(0, 1);
                done.countDown();
                if (!onTime) {
                    Log.w(PlayerReaper.TAG, "late release finished after " + (SystemClock.uptimeMillis() - start) + " ms, still blocked=" + PlayerReaper.BLOCKED.decrementAndGet());
                }
            }
        }, "mytv-player-reaper");
        reaper.setDaemon(true);
        reaper.start();
        // A negative override means no wait at all.
        long wait = Math.max(0L, StallWatch.propInt("debug.mytv.reap_wait", 1500));
        try {
            done.await(wait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the state check below then treats the release as still
            // pending.
            Thread.currentThread().interrupt();
        }
        long took = SystemClock.uptimeMillis() - start;
        if (state.compareAndSet(0, 2)) {
            Log.w(TAG, "player release still blocked after " + took + " ms -> continue switching, release in background (blocked=" + BLOCKED.incrementAndGet() + ")");
        } else if (took > 300L) {
            Log.i(TAG, "player released in " + took + " ms");
        }
    }

    public static boolean hasBlockedRelease() {
        // True while any abandoned release is still running.
        return BLOCKED.get() > 0;
    }
}
