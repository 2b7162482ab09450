/*
 * Performs blocking GET requests through one shared OkHttp client. execute derives a per-call
 * client with the caller's timeouts, adds default and caller headers, and returns the open
 * Response, which the caller must close. getText builds on execute, turning a failed status or
 * missing body into IllegalStateException and closing the response in every path. Exceptions pass
 * through both unwrapped via sneakyThrow.
 */
package top.fenvevik.mytv.legacy.ysp;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import top.fenvevik.mytv.legacy.net.FastDns;

public final class YspHttpClient {
    public static final YspHttpClient INSTANCE = new YspHttpClient();

    /**
     * HTTP/1.1 only, resolved through FastDns, following redirects across HTTP and HTTPS; clients
     * made with newBuilder share its connection pool.
     */
    private static final OkHttpClient baseClient = new OkHttpClient.Builder().dns(FastDns.INSTANCE).protocols(CollectionsKt.listOf(Protocol.HTTP_1_1)).followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true).build();

    private YspHttpClient() {
    }

    public final Response execute(String url, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs, long callTimeoutMs) {
        try {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(headers, "headers");
            // Since header() replaces earlier values, a caller entry for User-Agent or
            // Accept-Encoding overrides these defaults; null or blank keys or values are skipped.
            Request.Builder builder = new Request.Builder().url(url).get().header("User-Agent", "qqlive").header("Accept-Encoding", "identity");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && !StringsKt.isBlank(key) && value != null && !StringsKt.isBlank(value)) {
                    builder.header(key, value);
                }
            }
            OkHttpClient.Builder clientBuilder = baseClient.newBuilder();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            // The call timeout is raised to at least 500 ms, e.g. 200 becomes 500 while 3000
            // stays.
            OkHttpClient okHttpClient = clientBuilder.connectTimeout(connectTimeoutMs, timeUnit).readTimeout(readTimeoutMs, timeUnit).callTimeout(RangesKt.coerceAtLeast(callTimeoutMs, 500L), timeUnit).build();
            Call call = okHttpClient.newCall(builder.build());
            Response response = call.execute();
            Intrinsics.checkNotNullExpressionValue(response, "execute(...)");
            return response;
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so an IOException reaches callers as itself rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public final String getText(String url, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs, long callTimeoutMs) {
        try {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(headers, "headers");
            Response response = execute(url, headers, connectTimeoutMs, readTimeoutMs, callTimeoutMs);
            String text;
            try {
                // Checked inside the try so a failing status still closes the response before
                // propagating.
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("upstream http " + response.code());
                }
                ResponseBody body = response.body();
                String string = body != null ? body.string() : null;
                if (string == null) {
                    throw new IllegalStateException("upstream body missing");
                }

                text = string;
            } catch (Throwable th) {
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            return text;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is to an erased type, so nothing is checked at run time and the original
        // throwable is thrown.
        throw (T) thrown;
    }
}
