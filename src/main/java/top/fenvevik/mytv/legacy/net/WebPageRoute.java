package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import top.fenvevik.mytv.legacy.activities.MainActivity;

/** Routes webview://, video:// and webvideo:// addresses to the webpage player. */
public final class WebPageRoute {
    private WebPageRoute() {
    }

    public static boolean isWebAddress(String url) {
        return url != null && (url.startsWith("webview://") || url.startsWith("video://") || url.startsWith("webvideo://"));
    }

    public static boolean start(final MainActivity activity, String url, String name) {
        if (!isWebAddress(url)) return false;
        String webUrl = url.substring(url.indexOf("://") + 3).trim();
        Uri uri = Uri.parse(webUrl);
        String scheme = uri.getScheme();
        // An inner URL that is too long, has no host or is not http(s) shows an error, yet still
        // returns true so the address counts as handled.
        if (webUrl.length() > 16384 || uri.getHost() == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            activity.showError("网页播放地址格式错误");
            return true;
        }
        Log.i("MytvWebRoute", "webpage scheme -> original webpage player");
        activity.playUrl(webUrl, name);
        return true;
    }

    public static boolean dispatchResolved(Context context, Object player, final String value, final int generation) {
        if (!isWebAddress(value)) return false;
        if (!(context instanceof MainActivity)) return true;
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!activity.isFinishing() && activity.isWebRouteCurrent(player, generation)) {
                    Log.i("MytvWebRoute", "HTTP redirect -> original webpage player");
                    start(activity, value, null);
                }
            }
        });
        return true;
    }

    public static void onWebStart() {
        StallWatch.reset();
    }
}
