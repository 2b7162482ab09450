/*
 * Checks the boot receiver's launch rules. With pref boot_launch on and an internet-capable
 * network, a boot broadcast starts MainActivity with the BOOT_START extra, and a later broadcast
 * in the same process starts nothing. The static BootReceiver.launchedOnBoot flag records that
 * launch. setUp clears the flag and gives the active network internet capability, so each test
 * begins online and unlaunched.
 */
package top.fenvevik.mytv.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import top.fenvevik.mytv.legacy.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and outlives a single test, so it is cleared first.
        BootReceiver.launchedOnBoot = false;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The shadow ConnectivityManager now reports internet capability for the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private void bootLaunch(boolean on) {
        app.getSharedPreferences("mytv_legacy", 0).edit().putBoolean("boot_launch", on).commit();
    }

    @Test
    public void bootStartsMainActivityOncePerProcess() {
        bootLaunch(true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("top.fenvevik.mytv.legacy.BOOT_START", false));

        // A connectivity-change broadcast after the launch must start nothing, since the app
        // already came up once in this process.
        new BootReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingStartsWhenOffOrOffline() {
        // With boot_launch off nothing starts, even though the network is up.
        bootLaunch(false);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());

        bootLaunch(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities without an internet entry make the network count as offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Offline leaves the flag unset, so a later broadcast may still launch.
        assertEquals(false, BootReceiver.launchedOnBoot);
    }
}
