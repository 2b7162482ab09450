package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hides the loading view once the page has loaded. */
public final class LoadingWebViewClient extends WebViewClient {
    private final View loading;

    public LoadingWebViewClient(View loading) {
        this.loading = loading;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        loading.setVisibility(View.GONE);
    }
}
