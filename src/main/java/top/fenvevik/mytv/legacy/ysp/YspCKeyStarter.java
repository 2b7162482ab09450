/*
 * Decides whether a playback URL targets the local YSP endpoint and, once YspCKeyService is ready
 * with a positive port, rewrites it to that port's playlist path. start launches the service, and
 * prepareUrlIfReady returns null until then so callers can keep the original URL. Parse errors
 * never escape: they become false or the unchanged URL.
 */
package top.fenvevik.mytv.legacy.ysp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class YspCKeyStarter {
    public static final YspCKeyStarter INSTANCE = new YspCKeyStarter();

    private static final String TAG = "YspCKeyStarter";

    private static final String STANDARD_PLAYLIST_PATH = "/live.m3u8";

    private YspCKeyStarter() {
    }

    public final boolean isReady() {
        return YspCKeyService.Companion.isReady();
    }

    public final String prepareUrlIfReady(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        YspCKeyService.Companion companion = YspCKeyService.Companion;
        int activePort = companion.getActivePort();
        // Readiness and port must both hold; a port of zero or below yields null even when ready.
        if (companion.isReady() && activePort > 0) {
            return rewriteLocalPlaybackUrl(url, activePort);
        }
        return null;
    }

    public final boolean isLocalYspUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Object result;
        try {
            Uri original = Uri.parse(url);
            String host = original.getHost();
            if (host == null) {
                host = "";
            }
            String path = original.getPath();
            if (path == null) {
                path = "";
            }
            result = (host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost"))
                    && (path.equalsIgnoreCase("/ysp") || path.equalsIgnoreCase("/play") || path.equalsIgnoreCase(STANDARD_PLAYLIST_PATH));
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (result instanceof Result.Failure) {
            result = Boolean.FALSE;
        }
        return (Boolean) result;
    }

    public final void start(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // The application context ties the service start to the app rather than the caller;
            // any start failure is silently ignored.
            Context appContext = context.getApplicationContext();
            appContext.startService(new Intent(appContext, YspCKeyService.class));
        } catch (Throwable e) {
        }
    }

    private final String rewriteLocalPlaybackUrl(String url, int port) {
        if (!isLocalYspUrl(url)) {
            return url;
        }
        Object result;
        try {
            Uri original = Uri.parse(url);
            Uri.Builder builder = original.buildUpon();
            builder.encodedAuthority("127.0.0.1:" + port);
            builder.encodedPath(STANDARD_PLAYLIST_PATH);
            Uri build = builder.build();
            result = build.toString();
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        return (String) (result instanceof Result.Failure ? url : result);
    }
}
