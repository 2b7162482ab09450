/*
 * Writes each load-progress step of the X5 WebView into the debug activity's title; for example,
 * progress 42 sets the title to "X5 42%".
 */
package unnamed;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import top.fenvevik.mytv.legacy.activities.TbsDebugActivity;

/** Shows the debug page's load progress in the screen title. */
public final class DebugWebChromeClient extends WebChromeClient {
    private final TbsDebugActivity activity;

    public DebugWebChromeClient(TbsDebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        activity.setTitle("X5 " + progress + "%");
    }
}
