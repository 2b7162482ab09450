package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.Window;

import java.io.BufferedReader;
import java.io.FileReader;

/** Network and screen helpers shared by the screens. */
public final class NetworkUtils {
    public static boolean hasInternet(NetworkCapabilities capabilities) {
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The wired, else the wireless, hardware address; "02:00:00:00:00:00" when neither can be read. */
    public static String getMacAddress(Context context) {
        for (String name : new String[]{"eth0", "wlan0"}) {
            try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/" + name + "/address"))) {
                String address = reader.readLine();
                if (address != null && address.trim().length() == 17) return address.trim().toUpperCase();
            } catch (Exception ignored) {
                // Try the next interface.
            }
        }
        return "02:00:00:00:00:00";
    }

    /** Sizes a dialog's content to half the screen width, so it reads the same on any TV. */
    public static void applyScale(View view, Resources resources) {
        view.setMinimumWidth(resources.getDisplayMetrics().widthPixels / 2);
    }

    public static void applyDialogScale(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(resources.getDisplayMetrics().widthPixels / 2, -2);
    }
}
