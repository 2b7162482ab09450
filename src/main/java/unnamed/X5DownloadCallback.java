package unnamed;

import android.view.View;

import com.tencent.smtt.sdk.TbsListener;

import top.fenvevik.mytv.legacy.activities.SettingsActivity;

/** Shows the X5 kernel download on the settings screen's X5 row. */
public final class X5DownloadCallback implements TbsListener {
    private final SettingsActivity activity;

    public X5DownloadCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadProgress(int percent) {
        activity.x5DownloadProgress.setProgress(percent);
        activity.x5DownloadStatus.setText(percent + "%");
    }

    /** 100 is a finished download, which the install follows; any other code is a failure. */
    @Override
    public void onDownloadFinish(int code) {
        if (code == 100) return;
        activity.xWebDownloading = false;
        activity.x5DownloadProgress.setVisibility(View.GONE);
        activity.x5DownloadTitle.setText(LocaleStrings.localized("下载X5内核", "下載X5內核", "Download X5 Kernel"));
        activity.x5DownloadStatus.setText(LocaleStrings.localized("下载失败(" + code + ")", "下載失敗(" + code + ")", "Download failed (" + code + ")"));
    }

    @Override
    public void onInstallFinish(int code) {
        activity.xWebDownloading = false;
        AppConfig.x5Ready = code == 200;
        activity.refreshSettingValues();
    }
}
