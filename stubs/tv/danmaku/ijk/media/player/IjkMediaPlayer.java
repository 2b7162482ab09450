/*
 * Options of other categories are dropped, and format options other than headers, user_agent and
 * referer do nothing, while ijkplayer hands every option to its native player.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for ijkplayer's native player (ijkplayer is not served here). It plays through the system
 * player; of its options, the request headers, user_agent and referer reach the stream request.
 */
public final class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    private final Map<String, String> options = new LinkedHashMap<>();

    public void setOption(int category, String name, String value) {
        if (category == OPT_CATEGORY_FORMAT) options.put(name, value);
    }

    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_FORMAT) options.put(name, String.valueOf(value));
    }

    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        Map<String, String> all = new LinkedHashMap<>();
        String lines = options.get("headers");
        if (lines != null) {
            for (String line : lines.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) all.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if (options.containsKey("user_agent")) all.put("User-Agent", options.get("user_agent"));
        if (options.containsKey("referer")) all.put("Referer", options.get("referer"));
        if (headers != null) all.putAll(headers);
        setDataSource(null, Uri.parse(path), all);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        setDataSource(path, null);
    }
}
