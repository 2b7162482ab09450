package top.fenvevik.mytv.legacy.activities;

import android.view.View;

import top.fenvevik.mytv.legacy.net.SwitchOverlay;

public final class AtvLoadingDelay implements Runnable
{
    private final MainActivity activity;
    private final long requestedAt;

    public AtvLoadingDelay(MainActivity activity) {
        this.activity = activity;
        // The time is taken when the delay is created, not when it runs.
        requestedAt = System.currentTimeMillis();
    }

    @Override
    public void run() {
        /*
         * Show the loading view if this is still the pending delay and either no
         * first frame arrived around the request, or the last first frame is older than 1.8s.
         */
        if (activity.loadingDelayRunnable == this && activity.autoHideEnabled) {
            long firstFrame = SwitchOverlay.lastFirstFrameAt;
            // For example, with the request at 10,000 ms and the last first frame at 9,500, the
            // frame is not before 9,000. The view then shows only if this runs after 11,300.
            if (firstFrame < requestedAt - 1000L || System.currentTimeMillis() - firstFrame > 1800L) {
                View view = activity.loadingLayout;
                if (view != null) view.setVisibility(View.VISIBLE);
            }
        }
    }
}
