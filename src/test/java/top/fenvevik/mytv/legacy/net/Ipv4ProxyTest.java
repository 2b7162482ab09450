/*
 * Checks that Ipv4Proxy fetches an HLS playlist through its wrapped address and rewrites each
 * segment line with wrap. It also checks that the response carries exactly one Content-Length
 * header.
 */
package top.fenvevik.mytv.legacy.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ipv4ProxyTest {
    @Test
    public void aPlaylistKnownOnlyByItsTypeComesWithOneLengthForItsRewrittenLinks() throws Exception {
        // The path /play?id=1 has no .m3u8 ending, so only the Content-Type marks the body as a
        // playlist; the socket policy closes the connection after the body.
        MockWebServer upstream = new MockWebServer();
        // The body sets the length header before the type is added.
        upstream.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:2,\nhttp://example.com/seg1.ts\n")
                .addHeader("Content-Type", "application/vnd.apple.mpegurl").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        upstream.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Ipv4Proxy.wrap(upstream.url("/play?id=1").toString())).openConnection();
            // Exactly one value is expected, since the rewritten body's length differs from the
            // upstream length header.
            assertEquals(1, connection.getHeaderFields().get("Content-Length").size());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            // The expected body ends in a blank line after the wrapped segment address.
            assertEquals("#EXTM3U\n#EXTINF:2,\n" + Ipv4Proxy.wrap("http://example.com/seg1.ts") + "\n\n", body.toString("UTF-8"));
        } finally {
            upstream.shutdown();
        }
    }
}
