/*
 * Turns ExoPlayer callbacks into Player's shared state: the buffering flag and stateListener, the
 * switch timeout, engine fallback on errors, and the display aspect ratio.
 */
package unnamed;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.video.VideoSize;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import top.fenvevik.mytv.legacy.net.ExoPlaybackState;

/** Player's listener on ExoPlayer: the same reports as PlayerListener, and the first rendered frame. */
public final class ExoListener implements com.google.android.exoplayer2.Player.Listener {
    public final Player player;

    public ExoListener(Player player) {
        this.player = player;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        boolean buffering = state == com.google.android.exoplayer2.Player.STATE_BUFFERING;
        // Buffering starts on BUFFERING and ends on READY only; IDLE and ENDED are no sign of either.
        if (!buffering && state != com.google.android.exoplayer2.Player.STATE_READY) return;
        // READY means playback can go on, so the pending switch timeout is cancelled; BUFFERING
        // leaves it running.
        if (!buffering) player.cancelSwitchTimeout();
        player.buffering = buffering;
        Function1 cb = player.stateListener;
        if (cb != null) cb.invoke(buffering);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        player.cancelSwitchTimeout();
        String url = player.lastUrl;
        // An error first tries the next engine with the last address. onError is called only when
        // there is no address or the switch is declined.
        if (url != null && player.switchToNextPlayer(url)) return;
        Function2 cb = player.onError;
        if (cb != null) cb.invoke(error.errorCode, 0);
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        // The ratio applies the pixel aspect: 1440x1080 with pixel ratio 1.333 gives
        // 1440*1.333/1080 ≈ 1.78. A zero height falls back to 1.
        float ratio = size.height > 0 ? size.width * size.pixelWidthHeightRatio / size.height : 1f;
        player.updateVideoSize(ratio, size.width, size.height);
    }

    @Override
    public void onRenderedFirstFrame() {
        ExoPlaybackState.onRendered(player.exoPlayer);
    }
}
