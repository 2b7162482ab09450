package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Tencent TBS's entry point (TBS is not served here). No X5 kernel exists here, so the
 * core never initialises and pages run in the system WebView that this stand-in's WebView wraps.
 */
public final class QbSdk {
    static TbsListener listener;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean x5Ready);
    }

    public static void setTbsListener(TbsListener tbsListener) {
        listener = tbsListener;
    }

    public static void initTbsSettings(Map settings) {
    }

    public static void setDownloadWithoutWifi(boolean allowed) {
    }

    public static void reset(Context context) {
    }

    public static boolean isTbsCoreInited() {
        return false;
    }

    /** Reports at once that the system WebView is in use: there is no X5 core. */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
