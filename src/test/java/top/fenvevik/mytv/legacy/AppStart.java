/*
 * Prints its result instead of asserting, so it passes unless something throws. Everything the app
 * reads at start, the device id and the preferences, is written before setup() creates, starts and
 * resumes MainActivity. Afterwards the wait loop lets loading finish, and the view tree is printed
 * depth first with two spaces per level.
 */
package top.fenvevik.mytv.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;
import top.fenvevik.mytv.legacy.activities.MainActivity;

/**
 * The README's start: the stand-in of stubs/ serves stubs/data on 127.0.0.1:8090, the settings point
 * at it, and MainActivity opens as the launcher opens it; then what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn(new File("stubs/data"));
        backend.start(8090);
        // A fixed ANDROID_ID, set before the activity starts, gives every run the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "start0001");
        // commit() writes before returning, so these values are in place when the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("mytv_legacy", 0).edit()
                .putString("source_url", backend.url("/channels.txt"))
                // libvlc ends the process when its native library is missing, as it is off a device.
                .putString("player_order", "ijk,exo,system").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Thirty rounds of 100 ms each. idleFor advances the paused main looper's clock, while the
        // real sleep gives network threads time to post results that the next round then runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== MainActivity screen");
        print(activity.getWindow().getDecorView(), "");
        backend.stop();
    }

    private static void print(View view, String indent) {
        // Only ids in the app's own resource package, top byte 0x7f, get a name; framework ids and
        // ids of zero or below print none.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hidden = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        // Views with neither a named id nor text are left out, but their children are still
        // walked.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + hidden);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
