/*
 * Decides whether to open MainActivity when the app gets one of a fixed set of boot, power,
 * unlock, media or connectivity broadcasts. The launch happens only if the user turned on
 * "boot_launch", no launch has been made yet in this process, and an active network is reported as
 * usable. The static flag is shared by all broadcasts, so at most one launch is made per process.
 */
package top.fenvevik.mytv.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import top.fenvevik.mytv.legacy.activities.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import unnamed.NetworkUtils;
import unnamed.AppConfig;

/**
 * 广播接收器，监听开机等系统广播
 */
public final class BootReceiver extends BroadcastReceiver {
    /**
     * Static, so it lasts only as long as the process: once set, later broadcasts return early
     * until the process is restarted.
     */
    public static boolean launchedOnBoot = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        
        try {
            // A failure here is ignored. If AppConfig.sp is still null afterwards, the check below
            // throws UninitializedPropertyAccessException out of onReceive.
            AppConfig.init(context);
        } catch (Exception e) {
        }
        
        // The constant string is the receiver of equals, so a null action matches nothing and the
        // broadcast is ignored.
        if ("android.intent.action.BOOT_COMPLETED".equals(action) ||
            "android.net.conn.CONNECTIVITY_CHANGE".equals(action) ||
            "com.dangbei.action.BOOT_COMPLETED".equals(action) ||
            "android.intent.action.USER_PRESENT".equals(action) ||
            "android.intent.action.MEDIA_MOUNTED".equals(action) ||
            "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(action) ||
            "com.htc.intent.action.QUICKBOOT_POWERON".equals(action) ||
            "android.intent.action.ACTION_POWER_CONNECTED".equals(action) ||
            "android.intent.action.REBOOT".equals(action) ||
            "android.intent.action.ACTION_SHUTDOWN".equals(action) ||
            "com.amlogic.action.BOOT_COMPLETED".equals(action) ||
            "com.realtek.action.BOOT_COMPLETED".equals(action) ||
            "com.rockchip.action.BOOT_COMPLETED".equals(action)) {
            
            SharedPreferences prefs = AppConfig.sp;
            if (prefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            // The preference defaults to false, so with no stored value nothing is launched.
            if (!prefs.getBoolean("boot_launch", false)) {
                return;
            }
            
            if (launchedOnBoot) {
                return;
            }
            
            // Each way of finding no network (no ConnectivityManager, no active network, no
            // capabilities, not connected) returns before the flag is set. A later broadcast from
            // the list, such as a connectivity change, can then try again.
            try {
                ConnectivityManager connectivityManager = null;
                Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (service instanceof ConnectivityManager) {
                    connectivityManager = (ConnectivityManager) service;
                }

                if (connectivityManager != null) {
                    // API 23 added getActiveNetwork. Older releases fall back to the deprecated
                    // NetworkInfo check.
                    if (Build.VERSION.SDK_INT >= 23) {
                        Network network = connectivityManager.getActiveNetwork();
                        if (network != null) {
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                            if (capabilities != null && NetworkUtils.hasInternet(capabilities)) {
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                        } else {
                            return;
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                // An exception during the check counts as no network, so nothing is launched and
                // the flag stays false.
                return;
            }
            
            try {
                Intent launchIntent = new Intent(context, MainActivity.class);
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
                // context such as a receiver. REORDER_TO_FRONT brings an existing MainActivity
                // forward instead of stacking a new one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchIntent.putExtra("top.fenvevik.mytv.legacy.BOOT_START", true);
                context.startActivity(launchIntent);
            } catch (Exception e) {
            }
            
            // This is set even when startActivity threw, so a failed launch is not retried in this
            // process.
            launchedOnBoot = true;
        }
    }
}
