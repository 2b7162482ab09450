package com.tencent.smtt.sdk;

/** Stand-in for Tencent TBS's kernel download listener (TBS is not served here). */
public interface TbsListener {
    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int percent);
}
