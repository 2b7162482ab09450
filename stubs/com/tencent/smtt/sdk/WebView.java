package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for Tencent TBS's WebView (TBS is not served here): hands on to the system WebView it holds. */
public class WebView extends FrameLayout {
    private final android.webkit.WebView view;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new android.webkit.WebView(context);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebSettings getSettings() {
        return new WebSettings(view.getSettings());
    }

    public void setWebViewClient(final WebViewClient client) {
        // Only page-finished events reach the client through this wrapper, and only progress
        // events through the chrome wrapper below; the library's own view passes on the other
        // callbacks of its client classes as well.
        view.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView page, String url) {
                client.onPageFinished(WebView.this, url);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        view.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView page, int progress) {
                client.onProgressChanged(WebView.this, progress);
            }
        });
    }

    public void loadUrl(String url) { view.loadUrl(url); }
    public String getUrl() { return view.getUrl(); }
    public void stopLoading() { view.stopLoading(); }
    public void destroy() { view.destroy(); }
    public boolean canGoBack() { return view.canGoBack(); }
    public void goBack() { view.goBack(); }
}
