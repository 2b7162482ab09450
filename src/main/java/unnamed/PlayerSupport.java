package unnamed;

import java.util.concurrent.ExecutorService;

/** Player's shared helpers. */
public final class PlayerSupport {
    public static final String BROWSER_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    public static ExecutorService executor() {
        return (ExecutorService) Player.lazyHolder.getValue();
    }

    /** The player User-Agent of the current subscription, else a desktop browser's. */
    public static String defaultUserAgent(String url) {
        String ua = AppConfig.sp.getString("current_source_player_ua", "");
        return ua == null || ua.isEmpty() ? BROWSER_UA : ua;
    }
}
