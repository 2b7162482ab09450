/*
 * Opens a WebView page for checking the TBS X5 core, after configuring the TBS SDK and starting a
 * core download if none is initialized. onCreate applies the SDK settings, registers
 * TbsListenerImpl, starts a download if one is needed, and calls initX5Environment with
 * TbsInitCallback. Only then does it configure and load the WebView. initTbsCore is a separate
 * static entry point that resets the SDK and restarts the download at most once per activity
 * instance, guarded by tbsInitStarted. Back walks the web history before closing, and onDestroy
 * stops and destroys the WebView.
 */
package top.fenvevik.mytv.legacy.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import top.fenvevik.mytv.legacy.R;

import unnamed.BaseActivity;
import unnamed.DebugWebChromeClient;
import unnamed.DebugWebViewClient;
import unnamed.TbsInitCallback;
import unnamed.TbsListenerImpl;

/**
 * TBS X5内核 WebView 调试页面
 */
public final class TbsDebugActivity extends BaseActivity {

    public WebView webView;
    public LinearLayout loadingContainer;
    /**
     * Set on the first initTbsCore call and never cleared, so later calls on the same instance do
     * nothing.
     */
    public boolean tbsInitStarted;

    public static final void initTbsCore(TbsDebugActivity activity) {
        if (!activity.tbsInitStarted) {
            activity.tbsInitStarted = true;
            try {
                // reset clears the SDK state before the settings are reapplied. Downloads are then
                // allowed without Wi-Fi and are started only if none is already running. Any
                // exception is ignored, and the flag stays set, so it is not retried.
                QbSdk.reset(activity);
                Boolean boolT = Boolean.TRUE;
                Map params = MapsKt.linkedMapOf(
                        new Pair("use_speedy_classloader", boolT),
                        new Pair("use_dexloader_service", boolT));
                QbSdk.initTbsSettings(params);
                QbSdk.setDownloadWithoutWifi(true);
                if (!TbsDownloader.isDownloading()) {
                    TbsDownloader.startDownload(activity);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tbs_debug);

        webView = findViewById(R.id.tbs_debug_webview);
        loadingContainer = findViewById(R.id.loading_container);

        // ========== 使用 QbSdk 初始化 ==========
        try {
            Boolean boolT2 = Boolean.TRUE;
            Map params = MapsKt.linkedMapOf(
                    new Pair("use_speedy_classloader", boolT2),
                    new Pair("use_dexloader_service", boolT2));
            // Applies the same settings as initTbsCore, but without the reset first.
            QbSdk.initTbsSettings(params);
            QbSdk.setDownloadWithoutWifi(true);

            // 设置TBS监听器
            QbSdk.setTbsListener(new TbsListenerImpl(7, this));

            // 若TBS内核未初始化且需要下载，则开始下载
            boolean inited = QbSdk.isTbsCoreInited();
            // A download starts only when the core is not initialized, the downloader reports that
            // one is needed, and none is already in progress. SDK failures in this block are
            // swallowed, so the WebView setup below still runs.
            if (!inited) {
                boolean needDownload = TbsDownloader.needDownload(this, false);
                if (needDownload) {
                    boolean downloading = TbsDownloader.isDownloading();
                    if (!downloading) {
                        TbsDownloader.startDownload(this);
                    }
                }
            }

            // 初始化X5环境
            QbSdk.initX5Environment(this, new TbsInitCallback(this));
        } catch (Exception e) {
        }

        // ========== WebView 配置 ==========
        WebSettings settings = webView.getSettings();
        // Zoom works through gestures while the on-screen zoom buttons stay hidden; wide viewport
        // together with overview mode fits the page to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new DebugWebViewClient(this, 1));
        webView.setWebChromeClient(new DebugWebChromeClient(this));

        // 加载目标页面
        webView.loadUrl("https://debugtbs.qq.com");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Loading is stopped before the view is destroyed; any exception from either call is
        // ignored.
        try {
            webView.stopLoading();
            webView.destroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first steps through the page history and closes the screen only when there is
            // nothing to go back to; the key is consumed either way.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
