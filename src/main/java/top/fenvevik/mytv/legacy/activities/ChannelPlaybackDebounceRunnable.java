package top.fenvevik.mytv.legacy.activities;

import top.fenvevik.mytv.legacy.cast.DlnaCastController;

public final class ChannelPlaybackDebounceRunnable implements Runnable
{
    public ChannelPlaybackDebounceRunnable(MainActivity activity) {
        super();
        this.activity = activity;
    }
    private final MainActivity activity;

    @Override
    public final void run() {
        // Cleared before playback so the activity sees no pending debounce. DLNA renderers are
        // told only after playCurrentChannel returns.
        activity.channelPlaybackDebounceRunnable = null;
        activity.playCurrentChannel();
        // Notify DLNA renderers of the channel change
        DlnaCastController.onChannelChanged(this.activity);
    }
}
