package unnamed;

import android.net.NetworkCapabilities;

/** Network and screen helpers shared by the screens. */
public final class NetworkUtils {
    public static boolean hasInternet(NetworkCapabilities capabilities) {
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
