package unnamed;

import android.webkit.WebSettings;

/** Web pay pages may load http parts inside https. */
public final class WebViewCompat21 {
    public static void configure(WebSettings settings) {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}
