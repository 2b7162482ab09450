package com.tencent.smtt.sdk;

/** Stand-in for Tencent TBS's page callbacks (TBS is not served here). */
public class WebViewClient {
    public void onPageFinished(WebView view, String url) {
    }
}
