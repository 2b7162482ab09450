package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Tencent TBS's kernel downloader (TBS is not served here). There is no kernel server,
 * so a download ends at once and reports the failure to the listener.
 */
public final class TbsDownloader {
    /** TBS's code for a download that could not reach its server. */
    public static final int DOWNLOAD_NO_SERVER = 120;

    public static boolean isDownloading() {
        return false;
    }

    public static boolean needDownload(Context context, boolean force) {
        return true;
    }

    public static void startDownload(Context context) {
        final TbsListener listener = QbSdk.listener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDownloadFinish(DOWNLOAD_NO_SERVER));
    }
}
