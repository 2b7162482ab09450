/*
 * Checks how MainActivity's player requests stream addresses from a local MockWebServer and how it
 * moves between engines, lines and channels when those requests fail. The server's dispatcher
 * picks a reply by path prefix: /dead answers 404, /hang never answers, /moved redirects to
 * /live/final.m3u8, and any other path gets a short playlist. setUp serves a list whose first
 * channel has a dead line followed by a live one, and sets the custom header and player User-Agent
 * prefs. Each test sets its engine prefs before start() and reads the recorded requests through
 * next() or by draining the server's queue.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.net.NeighborProbe;
import top.fenvevik.mytv.legacy.net.PlayUrlCache;


@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends StandInTest {
    /**
     * A playlist of one 2-second segment is enough for a player to accept the stream after
     * fetching it.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n";

    private MockWebServer streams;

    @Before
    public void setUp() throws Exception {
        streams = new MockWebServer();
        // The prefixes are checked in order and matched at the start of the path, so /live and any
        // unmatched path both get the playlist.
        streams.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/dead")) return new MockResponse().setResponseCode(404);
                if (request.getPath().startsWith("/hang")) return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                if (request.getPath().startsWith("/moved")) return new MockResponse().setResponseCode(302).setHeader("Location", "/live/final.m3u8");
                return new MockResponse().setBody(PLAYLIST);
            }
        });
        streams.start();
        serve("list.txt", "直播,#genre#\n"
                + "一台," + streams.url("/dead/one.m3u8") + "\n"
                + "一台," + streams.url("/live/one.m3u8") + "\n"
                + "二台," + streams.url("/live/two.m3u8") + "\n");
        // These prefs set the headers the tests expect on stream requests: X-Token abc and
        // User-Agent TestPlayer/1.0.
        prefs.edit().putString("custom_headers", "X-Token: abc")
                .putString("current_source_player_ua", "TestPlayer/1.0").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down frees its port for the next test's server.
        streams.shutdown();
    }

    /**
     * Each round advances the main looper 100 ms, then waits up to 50 ms of real time for a
     * request. Requests on other paths are consumed and dropped. After 100 rounds without a match
     * it returns null, which the callers assert against.
     */
    private RecordedRequest next(String path) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(100);
            RecordedRequest request = streams.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request != null && request.getPath().startsWith(path)) return request;
        }
        return null;
    }

    @Test
    public void exoPlayerFetchesTheChannelPlaylistWithItsHeaders() throws Exception {
        // last_url 1 starts on the channel's second line, so the first request goes to
        // /live/one.m3u8 and not to the dead line.
        prefs.edit().putInt("player_type", 3).putInt("last_url", 1).commit();
        MainActivity activity = start();
        RecordedRequest request = next("/live/one.m3u8");
        assertNotNull(request);
        assertEquals("TestPlayer/1.0", request.getHeader("User-Agent"));
        assertEquals("abc", request.getHeader("X-Token"));
        // With player_type 3, the engine that fetched the playlist remains the active player type.
        assertEquals(3, activity.player.playerType);
    }

    @Test
    public void systemEngineGetsTheUrlAndAFailedEngineHandsOverInOrder() throws Exception {
        // With player type 0 and the order "system,exo", the system engine gets the URL first and
        // ExoPlayer is next in line.
        prefs.edit().putInt("player_type", 0).putString("player_order", "system,exo").putInt("last_url", 1).commit();
        MainActivity activity = start();
        RecordedRequest probe = next("/live/one.m3u8");
        assertNotNull(probe);
        assertEquals("TestPlayer/1.0", probe.getHeader("User-Agent"));
        // The system player gets no video here, so the line timeout hands over to ExoPlayer.
        waitFor(() -> activity.player.playerType == 3 && activity.player.exoPlayer != null);
        // triedEngines keeps the engines already used, so the handover skipped over engine 0.
        assertTrue(activity.player.triedEngines.contains(0));
    }

    @Test
    public void afterTheLastLineFailsTheNextChannelPlaysOnlyWithItsSetting() throws Exception {
        // Both of 死台's lines answer 404, so every line of the starting channel fails before any
        // other channel is tried.
        serve("list.txt", "直播,#genre#\n死台," + streams.url("/dead/one.m3u8") + "\n死台," + streams.url("/dead/two.m3u8")
                + "\n二台," + streams.url("/live/two.m3u8") + "\n");
        // Listing only exo rules out falling back to another engine, which keeps the failure on
        // the line level.
        prefs.edit().putInt("player_type", 3).putString("player_order", "exo").commit();
        MainActivity activity = start();
        TextView error = activity.findViewById(R.id.error_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // One more second with the error still shown proves the activity does not move to the next
        // channel on its own while play_timeout_switch_channel is unset.
        idle(1000);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("播放失败", error.getText().toString());
        assertEquals("死台", activity.currentChannel().getName());

        // Once the pref is set, replaying the same failing channel ends on the next channel, 二台.
        prefs.edit().putBoolean("play_timeout_switch_channel", true).commit();
        activity.playCurrentChannel();
        waitFor(() -> "二台".equals(activity.currentChannel().getName()));
    }

    @Test
    public void aNeighboursPrefetchedAddressIsWhatThePlayerRequests() throws Exception {
        // In a group of its own index, so that the probe looks both ways from the first channel.
        serve("list.txt", "前组,#genre#\n零台," + streams.url("/live/zero.m3u8") + "\n邻台,#genre#\n甲台,"
                + streams.url("/live/one.m3u8") + "\n乙台," + streams.url("/moved/two.m3u8") + "\n");
        // last_group 1 starts in the 邻台 group, on 甲台.
        prefs.edit().putInt("player_type", 3).putString("player_order", "exo").putInt("last_group", 1).commit();
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 3);
        // The probe runs only once playback is confirmed. It follows 乙台's 302 and caches the final
        // address under the original /moved URL.
        NeighborProbe.onPlaybackConfirmed(activity);
        waitFor(() -> PlayUrlCache.get(streams.url("/moved/two.m3u8").toString()) != null);
        // Channel up from 甲台 lands on 乙台, the neighbour whose address is already cached.
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        idle(400);
        // The player asks for the redirect target straight away, so the cached address was used
        // instead of the /moved one.
        assertEquals(streams.url("/live/final.m3u8").toString(), activity.player.requestedUrl);
    }

    @Test
    public void neighboursWaitUntilTheNewChannelPlays() throws Exception {
        // 甲台 and 乙台 point at /hang, so neither ever starts playing. Their neighbours 丙台 and 丁台
        // point at /live, so any neighbour probe would show up as a /live request.
        serve("list.txt", "前组,#genre#\n甲台," + streams.url("/hang/a.m3u8") + "\n邻台,#genre#\n丙台,"
                + streams.url("/live/c.m3u8") + "\n乙台," + streams.url("/hang/b.m3u8") + "\n丁台," + streams.url("/live/d.m3u8") + "\n");
        prefs.edit().putInt("player_type", 3).putString("player_order", "exo").commit();
        MainActivity activity = start();
        // The first channel's request reaches the server and then hangs.
        assertNotNull(next("/hang/a.m3u8"));
        // Group 1, index 1 is 乙台.
        assertTrue(activity.selectChannel(1, 1));
        activity.onChannelSelected();
        idle(400);
        // Real time passes so that any probe requests from server threads have time to be
        // recorded.
        Thread.sleep(1000);
        // Releasing the first channel's player is no sign that the second one plays.
        for (RecordedRequest request; (request = streams.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(request.getPath(), request.getPath().startsWith("/live"));
        }
        assertEquals(streams.url("/hang/b.m3u8").toString(), activity.player.requestedUrl);
    }

    @Test
    public void aYspChannelWithoutItsServiceShowsTheError() throws Exception {
        // This address has no port and only its /ysp path, so the service it needs does not
        // answer, and playing fails.
        serve("list.txt", "央视,#genre#\nCCTV-1,http://127.0.0.1/ysp?id=CCTV-1\n");
        MainActivity activity = start();
        TextView error = activity.findViewById(R.id.error_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("播放失败", error.getText().toString());
    }

    @Test
    public void aDeadLineMovesToTheNextLine() throws Exception {
        prefs.edit().putInt("player_type", 3).putString("player_order", "exo").commit();
        MainActivity activity = start();
        assertNotNull(next("/dead/one.m3u8"));
        waitFor(() -> activity.sourceIndex == 1);
        assertNotNull(next("/live/one.m3u8"));
        assertEquals("一台", activity.currentChannel().getName());
    }
}
