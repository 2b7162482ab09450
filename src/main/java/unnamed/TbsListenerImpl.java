/*
 * Listens to the X5 kernel download started from the debug screen. A finished download shows a
 * short toast with its result code, and a finished install sets the shared AppConfig.x5Ready flag,
 * which is true only for code 200.
 */
package unnamed;

import android.widget.Toast;

import com.tencent.smtt.sdk.TbsListener;

import top.fenvevik.mytv.legacy.activities.TbsDebugActivity;

/** Reports the X5 kernel download on the debug screen. */
public final class TbsListenerImpl implements TbsListener {
    private final int id;
    private final TbsDebugActivity activity;

    public TbsListenerImpl(int id, TbsDebugActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void onDownloadFinish(int code) {
        Toast.makeText(activity, "X5 download finished: " + code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInstallFinish(int code) {
        AppConfig.x5Ready = code == 200;
    }

    @Override
    public void onDownloadProgress(int percent) {
    }
}
