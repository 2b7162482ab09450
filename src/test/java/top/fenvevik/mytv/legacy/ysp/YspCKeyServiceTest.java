package top.fenvevik.mytv.legacy.ysp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.activities.StandInTest;
import top.fenvevik.mytv.legacy.data.HttpClient;

@RunWith(RobolectricTestRunner.class)
public class YspCKeyServiceTest extends StandInTest {
    @Test
    public void aLocalYspChannelPlaysThroughTheService() throws Exception {
        for (String dir : new String[]{"ysp/play", "live/cctv1"}) new File(folder.getRoot(), dir).mkdirs();
        serve("list.txt", "央视,#genre#\nCCTV-1,http://127.0.0.1/ysp?id=CCTV-1\n");
        // The channel named CCTV-1 is keyed cctv1 here with two ids, and a play answer is served
        // only for the second, so the test passes only if the service looks that one up.
        serve("ysp/channels.json", "{\"cctv1\": [\"600001859\", \"2000210103\"]}");
        serve("ysp/play/2000210103", "{\"url\": \"" + backend.url("/live/cctv1/index.m3u8") + "\"}");
        serve("live/cctv1/index.m3u8", "#EXTM3U\n#EXTINF:2,\nseg1.ts\n");
        // Robolectric does not run services by itself, so this one is built, created and started
        // before the app launches.
        ServiceController<YspCKeyService> service = Robolectric.buildService(YspCKeyService.class).create().startCommand(0, 1);
        try {
            MainActivity activity = start();
            // The port is read from the running service rather than fixed.
            String local = "http://127.0.0.1:" + YspCKeyService.Companion.getActivePort() + "/live.m3u8?id=CCTV-1";
            // Waits until the player was handed the local address, which shows the ysp link was
            // swapped out.
            waitFor(() -> local.equals(activity.player.requestedUrl));
            String playlist = HttpClient.INSTANCE.get(local);
            assertTrue(playlist.startsWith("#EXTM3U"));
            // Segment URIs come back resolved to absolute upstream addresses, not relayed through
            // the service.
            assertEquals(backend.url("/live/cctv1/seg1.ts"), playlist.trim().substring(playlist.trim().lastIndexOf('\n') + 1));
        } finally {
            service.destroy();
        }
    }
}
