package top.fenvevik.mytv.legacy.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BackendStandIn;
import top.fenvevik.mytv.legacy.net.RemoteSourceRefresh;

/** Starts MainActivity as the launcher does, on a channel list served by the stand-in backend. */
public abstract class StandInTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected BackendStandIn backend;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn(folder.getRoot());
        backend.start(8090);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test0001");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mytv_legacy", 0);
        // libvlc ends the process when its native library is missing, as it is off a device.
        prefs.edit().putString("source_url", backend.url("/list.txt")).putString("player_order", "ijk,exo,system").commit();
    }

    @After
    public void stopBackend() throws Exception {
        try {
            // Robolectric drops what is still queued on the main looper when a test ends, so a source
            // refresh still running would never finish and would block refreshes in later tests.
            Field running = RemoteSourceRefresh.class.getDeclaredField("running");
            running.setAccessible(true);
            for (int i = 0; i < 100 && running.getBoolean(null); i++) {
                idle(100);
                Thread.sleep(20);
            }
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    protected void serve(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper in 100 ms steps of its clock until the condition holds, 30 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
