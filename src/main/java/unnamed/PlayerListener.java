/*
 * Adapts the IMediaPlayer and VLC callbacks to one Player, so either engine drives the same
 * buffering flag, stateListener, switch timeout and error fallback.
 */
package unnamed;

import org.videolan.libvlc.MediaPlayer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Player's listener on the IMediaPlayer engines and on VLC: starts the prepared player, reports
 * buffering to stateListener and the video size, and hands errors to the next engine or, with none
 * left, to onError.
 */
public final class PlayerListener implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, MediaPlayer.EventListener {
    public final Player player;

    public PlayerListener(Player player) {
        this.player = player;
    }

    private void buffering(boolean on) {
        player.buffering = on;
        Function1 cb = player.stateListener;
        if (cb != null) cb.invoke(on);
    }

    private void failed(int what, int extra) {
        player.cancelSwitchTimeout();
        // True means Player handled the error itself, so onError is not invoked.
        if (player.onPlayerError(what)) return;
        Function2 cb = player.onError;
        if (cb != null) cb.invoke(what, extra);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        player.cancelSwitchTimeout();
        // The prepared engine starts only when called here. Being ready also ends buffering and
        // the switch timeout.
        mp.start();
        buffering(false);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
        // The sample aspect ratio scales the width: 720x576 with SAR 16/15 gives 720*1.067/576 ≈
        // 1.33. A missing SAR counts as 1, and a zero height gives ratio 1.
        float sar = sarNum > 0 && sarDen > 0 ? sarNum / (float) sarDen : 1f;
        player.updateVideoSize(height > 0 ? width * sar / height : 1f, width, height);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        failed(what, extra);
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // 701 and 702 are the buffering start and end info codes, and the first rendered frame
        // also ends buffering. Returning false leaves the info unhandled.
        if (what == 701) buffering(true);
        else if (what == 702 || what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) buffering(false);
        return false;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                player.cancelSwitchTimeout();
                buffering(false);
                return;
            case MediaPlayer.Event.Buffering:
                // VLC reports buffering as a percentage, so anything below 100 still counts as
                // buffering.
                buffering(event.getBuffering() < 100f);
                return;
            case MediaPlayer.Event.EncounteredError:
                failed(-1, 0);
                return;
            default:
        }
    }
}
