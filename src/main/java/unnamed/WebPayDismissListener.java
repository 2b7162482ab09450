package unnamed;

import android.content.DialogInterface;
import android.webkit.WebView;

import top.fenvevik.mytv.legacy.activities.PackageSelectActivity;

/** A closed web pay dialog stops as the QR one does, and frees its page. */
public final class WebPayDismissListener implements DialogInterface.OnDismissListener {
    private final PackageSelectActivity activity;
    private final WebView webView;

    public WebPayDismissListener(PackageSelectActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        new QrDismissListener(activity).onDismiss(dialog);
        webView.destroy();
    }
}
