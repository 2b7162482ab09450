/*
 * Tests whether a URL plays in ExoPlayer by starting a separate, muted player that renders to an
 * offscreen SurfaceTexture, and reports the outcome through Callback. start builds a fresh
 * unnamed.Player by reflection, lets its tryExoPlayer accept the URL, takes the resulting
 * exoPlayer and attaches the texture's surface. tick then polls every 100 ms on the main looper.
 * ready fires once a frame has arrived, the state is 3 and audio is playing; failed fires after
 * close on end of stream, on the 8 second limit or on any reflection error.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;


/** Probes the URL with a separate ExoPlayer instance on an offscreen SurfaceTexture. */
final class ExoRaceProbe implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * After ready the probe stays open: ticks stop, but the player keeps running until the caller
     * calls close.
     */
    interface Callback {
        void ready();
        void failed(String reason);
    }

    private final Context context;
    private final String url;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Object clone;
    private Object player;
    private SurfaceTexture texture;
    private Surface surface;
    /**
     * Set from onFrameAvailable; it records only that some frame reached the texture.
     */
    private boolean frame;
    private boolean closed;
    private long started;

    ExoRaceProbe(Context context, String url, Callback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    static boolean supports(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    void start() {
        if (closed) return;
        started = System.currentTimeMillis();
        try {
            Class<?> playerClass = Class.forName("unnamed.Player");
            clone = playerClass.getConstructor(Context.class).newInstance(context);
            // These fields are set before tryExoPlayer(url) checks the URL. exoListener is cleared
            // right after, whatever the result.
            playerClass.getField("playerType").setInt(clone, 3);
            playerClass.getField("requestedUrl").set(clone, url);
            boolean accepted = (Boolean) playerClass.getMethod("tryExoPlayer", String.class).invoke(clone, url);
            playerClass.getField("exoListener").set(clone, null);
            if (!accepted) throw new IllegalStateException("Exo rejected URL");
            player = playerClass.getField("exoPlayer").get(clone);
            if (player == null) throw new IllegalStateException("Exo player missing");
            // Volume 0 keeps the probe silent while it runs beside the IMediaPlayer candidates.
            player.getClass().getMethod("setVolume", float.class).invoke(player, 0f);
            // Offscreen output: a frame arriving on this texture marks real video.
            texture = new SurfaceTexture(0);
            texture.setOnFrameAvailableListener(this);
            surface = new Surface(texture);
            player.getClass().getMethod("setVideoSurface", Surface.class).invoke(player, surface);
            Log.i(EngineRace.TAG, "Exo probe started beside IMediaPlayer candidates");
            // The first check runs 100 ms after start, and started anchors the 8 s limit.
            main.postDelayed(tick, 100L);
        } catch (Throwable t) {
            Log.w(EngineRace.TAG, "Exo probe unavailable", t);
            // Any failure here releases whatever was created so far before reporting.
            close();
            callback.failed(String.valueOf(t.getMessage()));
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || player == null) return;
            try {
                int state = (Integer) player.getClass().getMethod("getPlaybackState").invoke(player);
                if (state == 4) { // ended
                    close();
                    callback.failed("ended before video/audio");
                    return;
                }
                // All three conditions must hold in the same tick. A frame with state 3 but no
                // playing audio keeps polling. Example: a frame at 300 ms and audio playing from
                // 900 ms make ready fire on the tick near 900 ms.
                if (frame && state == 3 && audioRendererStarted()) {
                    Log.i(EngineRace.TAG, "Exo probe first frame + active audio renderer in "
                            + (System.currentTimeMillis() - started) + "ms");
                    callback.ready();
                    return;
                }
                // Measured from start, so a probe that has a frame but never gets playing audio
                // still fails after 8000 ms.
                if (System.currentTimeMillis() - started >= 8_000L) {
                    close();
                    callback.failed("no video/audio within 8s");
                    return;
                }
                main.postDelayed(this, 100L);
            } catch (Throwable t) {
                close();
                callback.failed(String.valueOf(t.getMessage()));
            }
        }
    };

    private boolean audioRendererStarted() throws Exception {
        // Started audio: the player has an audio format and is playing.
        return player.getClass().getMethod("getAudioFormat").invoke(player) != null
                && (Boolean) player.getClass().getMethod("isPlaying").invoke(player);
    }

    @Override public void onFrameAvailable(SurfaceTexture ignored) {
        frame = true;
    }

    void close() {
        if (closed) return;
        closed = true;
        // closed is set first, so a second close from an error path or from the caller does
        // nothing, and pending ticks are removed.
        main.removeCallbacks(tick);
        if (clone != null) {
            // The clone's exoListener is cleared before the player is released; each step swallows
            // its own error so the rest of the cleanup still runs.
            try { clone.getClass().getField("exoListener").set(clone, null); } catch (Throwable ignored) {}
        }
        if (player != null) {
            try { player.getClass().getMethod("release").invoke(player); } catch (Throwable ignored) {}
        }
        // The surface is released before its texture, and all references are dropped so that any
        // later tick stops at its null check.
        if (surface != null) surface.release();
        if (texture != null) texture.release();
        surface = null;
        texture = null;
        player = null;
        clone = null;
    }
}
