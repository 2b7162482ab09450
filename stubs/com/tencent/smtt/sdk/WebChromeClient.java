package com.tencent.smtt.sdk;

/** Stand-in for Tencent TBS's browser callbacks (TBS is not served here). */
public class WebChromeClient {
    public void onProgressChanged(WebView view, int progress) {
    }
}
