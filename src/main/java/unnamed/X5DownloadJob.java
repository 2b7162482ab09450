/*
 * Registers the settings screen's X5DownloadCallback as the SDK's listener before the kernel
 * download starts, so progress and result reach that screen. The download is also allowed without
 * Wi-Fi.
 */
package unnamed;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;

import top.fenvevik.mytv.legacy.activities.SettingsActivity;

/** Starts the X5 kernel download with the settings screen's callback as its listener. */
public final class X5DownloadJob implements Runnable {
    private final SettingsActivity activity;
    private final X5DownloadCallback callback;
    private final int id;

    public X5DownloadJob(SettingsActivity activity, X5DownloadCallback callback, int id) {
        this.activity = activity;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        QbSdk.setTbsListener(callback);
        QbSdk.setDownloadWithoutWifi(true);
        TbsDownloader.startDownload(activity);
    }
}
