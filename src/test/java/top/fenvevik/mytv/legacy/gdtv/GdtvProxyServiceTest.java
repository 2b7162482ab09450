/*
 * Plays a channel whose listed address is the proxy's own local d0000 path. The test checks that
 * this starts GdtvProxyService and that the service then answers a health check. It also checks
 * that the service serves the upstream playlist with its key and segment URIs rewritten to local
 * d0001 relay links, and that it passes a segment's bytes through unchanged.
 */
package top.fenvevik.mytv.legacy.gdtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.activities.StandInTest;
import top.fenvevik.mytv.legacy.data.HttpClient;

@RunWith(RobolectricTestRunner.class)
public class GdtvProxyServiceTest extends StandInTest {
    private static final String LOCAL = "http://127.0.0.1:19090/gdtv/";

    /**
     * Polls up to 50 times, 100 ms apart, about 5 s in all, because the proxy's socket may not be
     * listening yet when the service starts. A null body counts as not ready, and the method
     * returns null once the attempts run out.
     */
    private static String fetch(String path) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            String body = HttpClient.INSTANCE.get(LOCAL + path);
            if (body != null) return body;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void playingAGdtvChannelStartsTheProxyWhichRelaysItsSegmentsAndKeys() throws Exception {
        // The list points the channel at the proxy path itself, so playing it is what has to start
        // the service.
        serve("list.txt", "广东,#genre#\n广东新闻," + LOCAL + "d0000?id=gdxw\n");
        new java.io.File(folder.getRoot(), "gdtv").mkdirs();
        // The lookup for id gdxw answers with JSON whose url is the upstream playlist; the
        // expected output below shows the proxy followed it.
        serve("gdtv/gdxw", "{\"url\":\"" + backend.url("/live/gdxw/index.m3u8") + "\"}");
        new java.io.File(folder.getRoot(), "live/gdxw").mkdirs();
        // The key and segment URIs are relative, so the expected links also check that they are
        // resolved against the playlist's address before wrapping.
        serve("live/gdxw/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:2,\nseg1.ts\n");
        serve("live/gdxw/seg1.ts", "segment");
        MainActivity activity = start();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GdtvProxyService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records started services, so the recorded intent is fed to a service
        // built by hand, then created and started.
        ServiceController<GdtvProxyService> service = Robolectric.buildService(GdtvProxyService.class, started).create().startCommand(0, 1);
        try {
            assertEquals("ok", fetch("health"));
            String playlist = fetch("d0000?id=gdxw");
            String relay = LOCAL + "d0001?url=";
            // Each relay link is the d0001 path with the absolute upstream address URL-encoded
            // into its url parameter.
            assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + relay + URLEncoder.encode(backend.url("/live/gdxw/key.bin"), "UTF-8")
                    + "\"\n#EXTINF:2,\n" + relay + URLEncoder.encode(backend.url("/live/gdxw/seg1.ts"), "UTF-8"), playlist.trim());
            // Takes the last playlist line, the relayed segment, strips the local prefix and
            // fetches it.
            assertEquals("segment", fetch(playlist.trim().substring(playlist.trim().lastIndexOf('\n') + 1).substring(LOCAL.length())));
        } finally {
            // Destroying the service in finally tears it down even when an assertion fails.
            service.destroy();
        }
    }
}
