/*
 * Drives the main playback screen by key presses against the local backend with the StandInTest
 * helpers. loaded() serves LIST and waits for its six channels. The tests then step through
 * switching, the group panel, the clock and overlays, ads, VOD resume, guide names, web page
 * channels, a stale timeout and DLNA pushes. Times passed to idle advance the main looper's clock,
 * so auto-hide delays and countdowns run without real waiting.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTrafficStats;

import top.fenvevik.mytv.legacy.R;
import unnamed.TimeoutTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTest {
    /**
     * 湖南 is listed twice and merges into one channel with two addresses, so the count is six. The
     * three 央视 channels are numbers 1 to 3 and 湖南 is 4, so typing 9 lands past the end. Every
     * address uses loopback port 1, where nothing answers.
     */
    private static final String LIST = "央视,#genre#\nCCTV-1,http://127.0.0.1:1/1\nCCTV-2,http://127.0.0.1:1/2\n"
            + "CCTV-3,http://127.0.0.1:1/3\n卫视,#genre#\n湖南,http://127.0.0.1:1/h\n湖南,http://127.0.0.1:1/h2\n"
            + "网页,webview://http://127.0.0.1:1/page\nVIP,#genre#,locked\nV1,http://127.0.0.1:1/v\n";

    private MainActivity loaded() throws Exception {
        serve("list.txt", LIST);
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 6);
        return activity;
    }

    /**
     * Calls onKeyDown directly with a down event; no key-up is sent.
     */
    private static void press(MainActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void upDownAndTypedNumbersSwitchChannels() throws Exception {
        MainActivity activity = loaded();
        // Pref channel_flip is on until set: up is the next channel.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("CCTV-2", text(activity, R.id.current_channel_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channel_info).getVisibility());
        // Down steps back and wraps inside the group: from CCTV-2 to CCTV-1, then to CCTV-3.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("CCTV-3", activity.currentChannel().getName());
        // The looper is advanced before requestedUrl is read, so the switch's queued play request
        // has run.
        idle(400);
        assertEquals("http://127.0.0.1:1/3", activity.player.requestedUrl);

        // With channel_flip off the directions swap, so down from CCTV-3 wraps forward to CCTV-1.
        prefs.edit().putBoolean("channel_flip", false).commit();
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("CCTV-1", activity.currentChannel().getName());

        // A digit first shows in the number box. About two seconds without another digit apply the
        // number and hide the box.
        press(activity, KeyEvent.KEYCODE_4);
        assertEquals("4", text(activity, R.id.number_input));
        idle(2100);
        assertEquals("湖南", activity.currentChannel().getName());
        // Numbering runs across groups, so 湖南, after the three 央视 channels, is number 4.
        assertEquals("4", text(activity, R.id.channel_no));
        assertEquals(View.GONE, activity.findViewById(R.id.number_input).getVisibility());

        // 9 is past the last channel, so a toast reports it and 湖南 stays.
        press(activity, KeyEvent.KEYCODE_9);
        idle(2100);
        assertEquals("频道号无效", ShadowToast.getTextOfLatestToast());
        assertEquals("湖南", activity.currentChannel().getName());
        // The overlays hide again by themselves.
        idle(6000);
        assertEquals(View.GONE, activity.findViewById(R.id.channel_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.quick_panel).getVisibility());
    }

    @Test
    public void okOpensThePanelAndLeftRightStepGroups() throws Exception {
        MainActivity activity = loaded();
        RecyclerView list = activity.findViewById(R.id.channel_list);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channel_panel).getVisibility());
        // The panel opens on the current group, 央视, with its three channels.
        assertEquals(3, list.getAdapter().getItemCount());
        // Left from the first group wraps past the locked last one.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        idle(300);
        assertEquals(1, activity.groupIndex);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        // A measure and layout pass creates the row view holders read below.
        list.layout(0, 0, 640, 1080);
        // Each row shows the channel number, two spaces and the name.
        assertEquals("4  湖南", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_name)).getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.channel_panel).getVisibility());
        assertEquals("湖南", activity.currentChannel().getName());

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // With auto-hide at its default, an open panel closes by itself within about ten seconds.
        idle(10100);
        assertEquals(View.GONE, activity.findViewById(R.id.channel_panel).getVisibility());
    }

    @Test
    public void clockMarqueeAndSplashShow() throws Exception {
        // splash_seconds 20 sets a countdown that the later idle(20000) runs to its end.
        prefs.edit().putBoolean("marquee_enabled", true).putString("marquee_content", "欢迎收看").putInt("splash_seconds", 20).commit();
        // Total received bytes start at 1000 and rise by 2048 one second later. The speed text,
        // shown in both the top bar and the quick panel, is expected to report this as a rate
        // ending in B/s.
        ShadowTrafficStats.setTotalRxBytes(1000);
        MainActivity activity = loaded();
        assertTrue(text(activity, R.id.top_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        idle(1000);
        ShadowTrafficStats.setTotalRxBytes(1000 + 2048);
        idle(1000);
        assertTrue(text(activity, R.id.net_speed).endsWith("B/s"));
        assertEquals(text(activity, R.id.net_speed), text(activity, R.id.quick_net_speed));
        assertEquals("欢迎收看", text(activity, R.id.marquee_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.marquee_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
        assertTrue(text(activity, R.id.splash_skip).matches("跳过 1?\\d+s"));
        idle(20000);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_layout).getVisibility());
    }

    @Test
    public void cornerAdShowsItsImage() throws Exception {
        // The body is not a valid PNG; only the ad view showing is checked.
        serve("ad.png", "not really a png");
        prefs.edit().putBoolean("corner_ad_enabled", true)
                .putString("corner_ad_images", "[\"" + backend.url("/ad.png") + "\"]").commit();
        MainActivity activity = loaded();
        waitFor(() -> activity.isCornerAdShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.corner_ad_image).getVisibility());
    }

    @Test
    public void aSavedVodPositionIsResumed() throws Exception {
        String vod = "http://127.0.0.1:1/movie.mp4";
        // Registers a 600000 ms duration with no preparation delay for this address, so the shadow
        // system player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(vod), new ShadowMediaPlayer.MediaInfo(600000, 0));
        serve("list.txt", "点播,#genre#\n电影," + vod + "\n");
        // mytv_engine_race off and player_type 0 fix which engine plays. The saved progress of
        // 300000 ms, stored under vod_progress_ plus the address, is what should resume.
        prefs.edit().putBoolean("mytv_engine_race", false).putInt("player_type", 0)
                .putLong("vod_progress_" + vod, 300000L).commit();
        MainActivity activity = start();
        // The resume toast writes the position as mm:ss, so 300000 ms reads 05:00.
        waitFor(() -> "继续播放 05:00".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.player.getCurrentPosition() >= 300000L);
    }

    @Test
    public void programmeNamesFromTheGuideShowInTheChannelRows() throws Exception {
        // XMLTV times with a zone offset. The programme runs from ten minutes before now to ten
        // minutes after, so it is current whenever the test runs.
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US);
        long now = System.currentTimeMillis();
        serve("epg.xml", "<tv><channel id=\"c1\"><display-name>CCTV-1</display-name></channel>"
                + "<programme channel=\"c1\" start=\"" + time.format(new java.util.Date(now - 600000)) + "\" stop=\""
                + time.format(new java.util.Date(now + 600000)) + "\"><title>新闻联播</title></programme></tv>");
        prefs.edit().putString("epg_source_url", backend.url("/epg.xml")).commit();
        MainActivity activity = loaded();
        // Waits until the guide has parsed and matched CCTV-1 by display name before the panel
        // opens.
        waitFor(() -> top.fenvevik.mytv.legacy.data.EpgRepository.INSTANCE.programmeFor("CCTV-1").equals("新闻联播"));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        RecyclerView list = activity.findViewById(R.id.channel_list);
        list.measure(0, 0);
        list.layout(0, 0, 640, 1080);
        TextView programme = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_programme);
        assertEquals("新闻联播", programme.getText().toString());

        // With epg_enabled off, update() must blank the programme text at the next layout.
        prefs.edit().putBoolean("epg_enabled", false).commit();
        activity.update();
        list.measure(0, 0);
        list.layout(0, 0, 640, 1080);
        assertEquals("", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_programme)).getText().toString());
    }

    @Test
    public void aWebPageChannelShowsInThePageView() throws Exception {
        MainActivity activity = loaded();
        assertTrue(activity.selectChannel(1, 1));
        activity.onChannelSelected();
        waitFor(() -> activity.findViewById(R.id.web_view).getVisibility() == View.VISIBLE);
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:1/page", shadowOf(web).getLastLoadedUrl());
        // Images stay off here because webview_load_images is not set.
        assertFalse(web.getSettings().getLoadsImagesAutomatically());
        assertEquals("网页", text(activity, R.id.current_channel_name));

        // With pref webview_type 1 the page shows in TBS's view, here the stand-in's.
        prefs.edit().putInt("webview_type", 1).putBoolean("webview_load_images", true).commit();
        // Selecting the same channel again reloads it under the new preferences.
        activity.onChannelSelected();
        ViewGroup x5 = activity.findViewById(R.id.x5_web_view);
        waitFor(() -> x5.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web.getVisibility());
        // The X5 container holds the loaded WebView as its first child.
        WebView inner = (WebView) x5.getChildAt(0);
        assertEquals("http://127.0.0.1:1/page", shadowOf(inner).getLastLoadedUrl());
        assertTrue(inner.getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void aGoodPageAfterABadOneShowsNoError() throws Exception {
        // ftp is not accepted as a page scheme, so the first channel, which plays at start, fails
        // with the address-format error.
        serve("list.txt", "网页,#genre#\n坏页,webview://ftp://bad\n好页,webview://http://127.0.0.1:1/page\n");
        MainActivity activity = start();
        TextView error = activity.findViewById(R.id.error_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("网页播放地址格式错误", error.getText().toString());
        // Up is the next channel while channel_flip is at its default, so it moves to 好页.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> activity.findViewById(R.id.web_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aFailureOfThePreviousStreamLeavesATypedChoiceAlone() throws Exception {
        // With exo as the only engine, a timeout has no other engine to try and passes its error
        // to the app.
        prefs.edit().putString("player_order", "exo").putInt("player_type", 3).commit();
        MainActivity activity = loaded();
        press(activity, KeyEvent.KEYCODE_4);
        idle(2100);
        // The line timeout of the stream still playing fires while the choice waits to play.
        new TimeoutTask(activity.player, 0).run();
        // The error must not move the typed choice to another line or channel: 湖南 stays, with its
        // first address /h requested.
        idle(400);
        assertEquals("湖南", activity.currentChannel().getName());
        assertEquals("http://127.0.0.1:1/h", activity.player.requestedUrl);
    }

    @Test
    public void aChannelChangeReachesTheDlnaRenderer() throws Exception {
        MockWebServer renderer = new MockWebServer();
        // Two empty responses answer the two SOAP calls expected: setting the transport address,
        // then play.
        renderer.enqueue(new MockResponse());
        renderer.enqueue(new MockResponse());
        renderer.start();
        try {
            // With dlna_control_url set, a channel change is also pushed to that renderer.
            prefs.edit().putString("dlna_control_url", renderer.url("/control").toString()).commit();
            MainActivity activity = loaded();
            press(activity, KeyEvent.KEYCODE_DPAD_UP);
            idle(400);
            // The first request must carry the new channel's address, CCTV-2 after one up press.
            RecordedRequest uri = renderer.takeRequest(5, TimeUnit.SECONDS);
            assertTrue(uri.getHeader("SOAPAction").endsWith("#SetAVTransportURI\""));
            assertTrue(uri.getBody().readUtf8().contains("<CurrentURI>http://127.0.0.1:1/2</CurrentURI>"));
            assertTrue(renderer.takeRequest(5, TimeUnit.SECONDS).getHeader("SOAPAction").endsWith("#Play\""));
        } finally {
            // The renderer is shut down even when an assertion fails.
            renderer.shutdown();
        }
    }
}
