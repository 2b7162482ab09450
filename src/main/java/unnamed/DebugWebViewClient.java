/*
 * Hides the debug activity's loadingContainer whenever the X5 WebView reports a finished page;
 * neither the URL nor the id given at construction changes what happens.
 */
package unnamed;

import android.view.View;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import top.fenvevik.mytv.legacy.activities.TbsDebugActivity;

/** Ends the debug screen's loading state when its page has loaded. */
public final class DebugWebViewClient extends WebViewClient {
    private final TbsDebugActivity activity;
    private final int id;

    public DebugWebViewClient(TbsDebugActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.loadingContainer.setVisibility(View.GONE);
    }
}
