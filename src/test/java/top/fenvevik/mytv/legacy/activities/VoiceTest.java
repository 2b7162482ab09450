/*
 * Sends the two kinds of voice broadcasts to a MainActivity loaded with two groups, and checks the
 * current channel, line index, requested URL and open screens after each command. loaded() enables
 * both voice prefs and waits until all three channels are listed. The iflytek and sharjeck helpers
 * send one broadcast each and then run the main looper, so the receiver has already acted when the
 * next assertion runs.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.fenvevik.mytv.legacy.R;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends StandInTest {
    private MainActivity loaded() throws Exception {
        // CCTV-1 is listed twice, which gives it two lines but counts it as one channel, so the
        // total is 3.
        serve("list.txt", "央视,#genre#\nCCTV-1,http://127.0.0.1:1/1\nCCTV-1,http://127.0.0.1:1/1b\nCCTV-2,http://127.0.0.1:1/2\n卫视,#genre#\n湖南卫视,http://127.0.0.1:1/h\n");
        prefs.edit().putBoolean("iflytek_voice_enabled", true).putBoolean("sharjeck_voice_enabled", true).commit();
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 3);
        return activity;
    }

    private static void iflytek(String command, String extra, Object value) {
        // A null value sends only the command. Integer and String values go in as an extra of the
        // matching type.
        Intent intent = new Intent("top.example.mytv.legacy.IFLYTEK_SWITCH_CHANNEL").putExtra("command", command);
        if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
        else if (value != null) intent.putExtra(extra, (String) value);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // idle(0) runs the tasks already due without moving the looper clock.
        idle(0);
    }

    @Test
    public void iflytekCommandsSwitchChannels() throws Exception {
        MainActivity activity = loaded();
        iflytek("next", null, null);
        assertEquals("CCTV-2", activity.currentChannel().getName());
        iflytek("prev", null, null);
        assertEquals("CCTV-1", activity.currentChannel().getName());
        // Number 3 counts channels across both groups, so it lands on 湖南卫视 in the second group.
        iflytek("channel_num", "channel_num", 3);
        assertEquals("湖南卫视", activity.currentChannel().getName());
        // The lower-case name still finds CCTV-2.
        iflytek("channel_name", "channel_name", "cctv-2");
        assertEquals("CCTV-2", activity.currentChannel().getName());
    }

    private static void sharjeck(String keyword) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.peasun.aispeech.action.live").putExtra("channel_keyword", keyword));
        idle(0);
    }

    @Test
    public void sharjeckPhrasesDoWhatTheySay() throws Exception {
        MainActivity activity = loaded();
        // A partial name is enough to find 湖南卫视.
        sharjeck("湖南");
        assertEquals("湖南卫视", activity.currentChannel().getName());
        sharjeck("切换到1台");
        assertEquals("CCTV-1", activity.currentChannel().getName());
        sharjeck("下一个台");
        assertEquals("CCTV-2", activity.currentChannel().getName());
        // "CCTV1" without the dash still finds CCTV-1.
        sharjeck("播放CCTV1");
        assertEquals("CCTV-1", activity.currentChannel().getName());
        sharjeck("切换到99台");
        sharjeck("线路3");
        assertEquals("CCTV-1", activity.currentChannel().getName());
        assertEquals(0, activity.sourceIndex);
        sharjeck("下一条线路");
        assertEquals(1, activity.sourceIndex);
        // Spoken line numbers start at 1, so "线路1" picks index 0 and the player requests that
        // line's URL again.
        sharjeck("线路1");
        assertEquals(0, activity.sourceIndex);
        assertEquals("http://127.0.0.1:1/1", activity.player.requestedUrl);

        // Phrases for opening the list, going back and opening settings show and hide the channel
        // panel, then start SettingsActivity.
        sharjeck("打开频道列表");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channel_panel).getVisibility());
        sharjeck("返回");
        assertEquals(View.GONE, activity.findViewById(R.id.channel_panel).getVisibility());
        sharjeck("打开设置");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
