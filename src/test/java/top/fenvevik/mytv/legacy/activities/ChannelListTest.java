/*
 * Drives MainActivity's channel list against the local backend with the StandInTest helpers. In
 * LIST each #genre# line opens a group and each name,address line adds a channel. A repeated name
 * merges into one channel with several addresses, so LIST gives two groups and four channels. The
 * tests cover restoring the last channel, skipping a locked group, the cache, a failed source, the
 * source chooser, and list changes arriving while the app runs or while the panel is open.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;
import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.net.RemoteSourceRefresh;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest extends StandInTest {
    /**
     * CCTV-1 is listed twice and counts once with two addresses, so the total is 4, not 5.
     */
    private static final String LIST = "央视,#genre#\nCCTV-1,http://127.0.0.1/1\nCCTV-1,http://127.0.0.1/1b\n"
            + "CCTV-2,http://127.0.0.1/2\n卫视,#genre#\n湖南,http://127.0.0.1/h\n浙江,http://127.0.0.1/z\n";

    @Before
    public void serveList() throws Exception {
        serve("list.txt", LIST);
    }

    @Test
    public void loadsTheListAndRestoresTheLastChannel() throws Exception {
        // Group 1, channel 1 is 卫视's second channel, 浙江, which must be current and named on screen
        // after the load.
        prefs.edit().putInt("last_group", 1).putInt("last_channel", 1).commit();
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 4);
        assertEquals(2, activity.channelGroups().size());
        assertEquals("CCTV-1", activity.channelGroups().get(0).getChannels().get(0).getName());
        assertEquals(2, activity.channelGroups().get(0).getChannels().get(0).getUrlList().size());
        assertEquals("浙江", activity.currentChannel().getName());
        assertEquals("浙江", ((TextView) activity.findViewById(R.id.current_channel_name)).getText().toString());
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.channel_list))
                .getAdapter().getItemCount());
    }

    @Test
    public void rememberedLockedGroupFallsBackToTheFirstOpenOne() throws Exception {
        // A locked VIP group put first moves LIST's groups to indices 1 and 2 and the total to 5.
        // With no position saved, the first unlocked group, index 1, is expected.
        serve("list.txt", "VIP,#genre#,locked\nV1,http://127.0.0.1/v\n" + LIST);
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 5);
        assertEquals(1, activity.groupIndex);
        assertEquals("CCTV-1", activity.currentChannel().getName());
    }

    @Test
    public void secondStartIsServedFromTheCache() throws Exception {
        MainActivity first = start();
        waitFor(() -> first.channelList.getTotalCount() == 4);
        // The pause gives the first start time to store the list before the activity is torn down.
        Thread.sleep(500);
        controller.pause().stop().destroy();
        backend.stop();
        // A fresh backend whose list.txt is deleted leaves the cache as the only place the second
        // start can get its four channels from.
        backend = new BackendStandIn(folder.getRoot());
        backend.start(8090);
        Files.delete(new File(folder.getRoot(), "list.txt").toPath());
        MainActivity second = start();
        waitFor(() -> second.channelList.getTotalCount() == 4);
    }

    @Test
    public void unreachableSourceShowsTheError() throws Exception {
        // Nothing listens on port 1 of loopback, so the fetch fails and the empty-source error
        // shows.
        prefs.edit().putString("source_url", "http://127.0.0.1:1/none.txt").commit();
        MainActivity activity = start();
        TextView error = activity.findViewById(R.id.error_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().startsWith("直播源数据为空"));
    }

    @Test
    public void twoSavedSourcesOpenTheChooser() throws Exception {
        // An empty source_url with two saved sources makes the app ask which one to use.
        prefs.edit().putString("source_url", "")
                .putString("iptv_source_list", "[{\"name\":\"甲\",\"url\":\"" + backend.url("/list.txt")
                        + "\"},{\"name\":\"乙\",\"url\":\"" + backend.url("/other.txt") + "\"}]").commit();
        MainActivity activity = start();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The first clickable view in the dialog picks 甲. That source becomes source_url, and its
        // name prefixes the group names with a middle dot.
        firstClickable(dialog.getWindow().getDecorView()).performClick();
        waitFor(() -> activity.channelList.getTotalCount() == 4);
        assertEquals(backend.url("/list.txt"), prefs.getString("source_url", ""));
        assertEquals("甲·央视", activity.channelGroups().get(0).getName());
    }

    @Test
    public void changedListReachesTheScreenThroughTheSocket() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 4);
        // Only the served file changes; the app must pick it up by itself, adding 东方 as the third
        // channel of the second group.
        serve("list.txt", LIST + "东方,http://127.0.0.1/d\n");
        waitFor(() -> activity.channelList.getTotalCount() == 5);
        assertEquals("东方", activity.channelGroups().get(1).getChannels().get(2).getName());
    }

    @Test
    public void aListChangedWhileThePanelIsOpenShowsOnceItCloses() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 4);
        activity.autoHideEnabled = false;
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        serveWhileThePanelIsOpen(LIST + "东方,http://127.0.0.1/d\n");
        // While the panel is open the changed list is held back, so the count stays at 4 until
        // back closes the panel.
        assertEquals(4, activity.channelList.getTotalCount());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(5, activity.channelList.getTotalCount());
    }

    @Test
    public void aRowClickedWhileAChangedListWaitsPlaysThatChannel() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 4);
        activity.autoHideEnabled = false;
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // replace hits both genre lines, adding CCTV-0 at the top of each group for six channels.
        // The shown rows still follow the old list, where row 1 is CCTV-2, while in the new list
        // that position is CCTV-1. So CCTV-2 playing shows that the clicked row's channel counts,
        // not its position.
        serveWhileThePanelIsOpen(LIST.replace("#genre#\n", "#genre#\nCCTV-0,http://127.0.0.1/0\n"));
        RecyclerView rows = activity.findViewById(R.id.channel_list);
        rows.measure(0, 0);
        // Without a measure and layout pass the RecyclerView has no view holders to click.
        rows.layout(0, 0, 640, 1080);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(400);
        assertEquals(6, activity.channelList.getTotalCount());
        assertEquals("CCTV-2", activity.currentChannel().getName());
        assertEquals("http://127.0.0.1/2", activity.player.requestedUrl);
    }

    /** Serves a changed list and waits until it is held back for the open panel. */
    private void serveWhileThePanelIsOpen(String list) throws Exception {
        serve("list.txt", list);
        // pendingList is a private static field, read by reflection; a non-null value means a
        // changed list is waiting.
        Field pending = RemoteSourceRefresh.class.getDeclaredField("pendingList");
        pending.setAccessible(true);
        waitFor(() -> {
            try {
                return pending.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Depth-first search for the first view with a click listener, or null if none has one.
     */
    private static View firstClickable(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
