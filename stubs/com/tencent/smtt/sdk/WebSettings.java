package com.tencent.smtt.sdk;

/** Stand-in for Tencent TBS's settings (TBS is not served here): hands on to the system WebView's. */
public final class WebSettings {
    private final android.webkit.WebSettings settings;

    WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean on) { settings.setJavaScriptEnabled(on); }
    public void setDomStorageEnabled(boolean on) { settings.setDomStorageEnabled(on); }
    public void setDatabaseEnabled(boolean on) { settings.setDatabaseEnabled(on); }
    public void setAllowFileAccess(boolean on) { settings.setAllowFileAccess(on); }
    public void setUseWideViewPort(boolean on) { settings.setUseWideViewPort(on); }
    public void setLoadWithOverviewMode(boolean on) { settings.setLoadWithOverviewMode(on); }
    public void setSupportZoom(boolean on) { settings.setSupportZoom(on); }
    public void setBuiltInZoomControls(boolean on) { settings.setBuiltInZoomControls(on); }
    public void setDisplayZoomControls(boolean on) { settings.setDisplayZoomControls(on); }
    public void setLoadsImagesAutomatically(boolean on) { settings.setLoadsImagesAutomatically(on); }
}
