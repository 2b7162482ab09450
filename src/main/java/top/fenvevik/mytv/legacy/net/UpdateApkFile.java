/*
 * Builds the local file name for a downloaded update from the update version held by the given
 * Activity.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;

import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.activities.SettingsActivity;

public final class UpdateApkFile {
    public static String filename(Context context) {
        String name = null;
        if (context instanceof MainActivity) {
            name = ((MainActivity) context).updateVersion;
        } else if (context instanceof SettingsActivity) {
            name = ((SettingsActivity) context).updateVersion;
        }
        // No version gives "unknown"; characters other than letters, digits, dot, underscore and
        // hyphen become "_", so "1.2 beta/3" yields mytv_update_1.2_beta_3.apk.
        String k = (name == null || name.length() == 0) ? "unknown" : name;
        k = k.replaceAll("[^0-9A-Za-z._-]", "_");
        return "mytv_update_" + k + ".apk";
    }
}
