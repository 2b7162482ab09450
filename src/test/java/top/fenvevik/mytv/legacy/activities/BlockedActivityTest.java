/*
 * Checks the blocked screen's text and how it handles back. The layout's first two text views are
 * the title and the message. The message comes from the blocked_message extra; without one, a
 * default in the configured language shows.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class BlockedActivityTest {
    @Test
    public void showsTheMessageAndHoldsBack() {
        // init sets up AppConfig.sp, so it runs before any preference is written.
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.sp.edit().putString("app_language", "en").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockedActivity.class)
                .putExtra("blocked_message", "Device banned");
        BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class, intent).setup().get();
        // The screen's root is the content frame's first child, with the title before the message.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Unauthorized", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("Device banned", ((TextView) layout.getChildAt(1)).getText().toString());
        // onKeyDown returns true while isFinishing stays false, which shows back is swallowed
        // instead of closing the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAMessageTheLanguagesDefaultShows() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        // default_language zh-TW picks the traditional Chinese title and the default message.
        AppConfig.sp.edit().putString("default_language", "zh-TW").commit();
        BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("未授權", ((TextView) layout.getChildAt(0)).getText().toString());
        assertTrue(((TextView) layout.getChildAt(1)).getText().toString().startsWith("賬戶已被禁用"));
    }
}
