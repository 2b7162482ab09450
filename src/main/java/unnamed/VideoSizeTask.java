/*
 * Runs one size report: it passes only the precomputed aspect ratio to the player's
 * sourceListener. It does nothing when no listener is set or when either dimension is zero or
 * negative.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/** Hands a new video aspect ratio to the app on the main thread. */
public final class VideoSizeTask implements Runnable {
    public final Player player;
    public final int width;
    public final int height;
    public final float aspectRatio;
    public final int id;

    public VideoSizeTask(Player player, int width, int height, float aspectRatio, int id) {
        this.player = player;
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatio;
        this.id = id;
    }

    @Override
    public void run() {
        Function1 cb = player.sourceListener;
        if (cb != null && width > 0 && height > 0) cb.invoke(aspectRatio);
    }
}
