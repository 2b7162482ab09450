package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends StandInTest {
    private MainActivity loaded() throws Exception {
        serve("list.txt", "央视,#genre#\nCCTV-1,http://127.0.0.1:1/1\nCCTV-2,http://127.0.0.1:1/2\n卫视,#genre#\n湖南卫视,http://127.0.0.1:1/h\n");
        prefs.edit().putBoolean("iflytek_voice_enabled", true).putBoolean("sharjeck_voice_enabled", true).commit();
        MainActivity activity = start();
        waitFor(() -> activity.channelList.getTotalCount() == 3);
        return activity;
    }

    private static void iflytek(String command, String extra, Object value) {
        Intent intent = new Intent("top.example.mytv.legacy.IFLYTEK_SWITCH_CHANNEL").putExtra("command", command);
        if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
        else if (value != null) intent.putExtra(extra, (String) value);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(0);
    }

    @Test
    public void iflytekCommandsSwitchChannels() throws Exception {
        MainActivity activity = loaded();
        iflytek("next", null, null);
        assertEquals("CCTV-2", activity.currentChannel().getName());
        iflytek("prev", null, null);
        assertEquals("CCTV-1", activity.currentChannel().getName());
        iflytek("channel_num", "channel_num", 3);
        assertEquals("湖南卫视", activity.currentChannel().getName());
        iflytek("channel_name", "channel_name", "cctv-2");
        assertEquals("CCTV-2", activity.currentChannel().getName());
    }

    @Test
    public void aSharjeckBroadcastSwitchesTheChannel() throws Exception {
        MainActivity activity = loaded();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.peasun.aispeech.action.live").putExtra("channel_keyword", "湖南"));
        idle(0);
        assertEquals("湖南卫视", activity.currentChannel().getName());
    }
}
