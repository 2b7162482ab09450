/*
 * Builds MainActivity with no prior setup. It checks that starting it initialises AppConfig's
 * preferences, loads a config whose backend_url is loopback port 8090, and yields a content view.
 */
package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsSettingsAndShowsMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(AppConfig.sp);
        assertEquals("http://127.0.0.1:8090", AppConfig.config.optString("backend_url"));
        assertNotNull(activity.findViewById(android.R.id.content));
    }
}
