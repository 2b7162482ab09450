package unnamed;

import android.view.View;

import com.tencent.smtt.sdk.QbSdk;

import top.fenvevik.mytv.legacy.activities.TbsDebugActivity;

/** Records whether the X5 core came up, and ends the debug screen's loading state. */
public final class TbsInitCallback implements QbSdk.PreInitCallback {
    private final TbsDebugActivity activity;

    public TbsInitCallback(TbsDebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCoreInitFinished() {
    }

    @Override
    public void onViewInitFinished(boolean x5Ready) {
        AppConfig.x5Ready = x5Ready;
        activity.loadingContainer.setVisibility(View.GONE);
    }
}
