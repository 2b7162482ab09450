/*
 * Holds one listener per player event, set through the final setters, and each notify method calls
 * its listener only when one is set. The error and info notifications return false when no
 * listener is registered, and resetListeners clears all eight listeners.
 */
package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's listener-holding base player (ijkplayer is not served here). */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnTimedTextListener onTimedText;

    public final void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    public final void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBufferingUpdate = l; }
    public final void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekComplete = l; }
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChanged = l; }
    public final void setOnErrorListener(OnErrorListener l) { onError = l; }
    public final void setOnInfoListener(OnInfoListener l) { onInfo = l; }
    public final void setOnTimedTextListener(OnTimedTextListener l) { onTimedText = l; }

    public void resetListeners() {
        onPrepared = null;
        onCompletion = null;
        onBufferingUpdate = null;
        onSeekComplete = null;
        onVideoSizeChanged = null;
        onError = null;
        onInfo = null;
        onTimedText = null;
    }

    protected final void notifyOnPrepared() { if (onPrepared != null) onPrepared.onPrepared(this); }
    protected final void notifyOnCompletion() { if (onCompletion != null) onCompletion.onCompletion(this); }
    protected final void notifyOnBufferingUpdate(int percent) { if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(this, percent); }
    protected final void notifyOnSeekComplete() { if (onSeekComplete != null) onSeekComplete.onSeekComplete(this); }
    protected final void notifyOnVideoSizeChanged(int w, int h, int sarNum, int sarDen) {
        if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(this, w, h, sarNum, sarDen);
    }
    protected final boolean notifyOnError(int what, int extra) { return onError != null && onError.onError(this, what, extra); }
    protected final boolean notifyOnInfo(int what, int extra) { return onInfo != null && onInfo.onInfo(this, what, extra); }
    protected final void notifyOnTimedText(IjkTimedText text) { if (onTimedText != null) onTimedText.onTimedText(this, text); }
}
