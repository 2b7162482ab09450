package unnamed;

import android.net.Uri;
import android.util.Base64;

import java.util.LinkedHashMap;

/** Plays an address that carries its User-Agent base64-encoded in the ua parameter: the playlist is fetched with it. */
public final class UaHlsTask implements Runnable {
    public final PlayRequest request;
    public final Player player;

    public UaHlsTask(PlayRequest request, Player player) {
        this.request = request;
        this.player = player;
    }

    @Override
    public void run() {
        LinkedHashMap headers = new LinkedHashMap();
        try {
            String ua = Uri.parse((String) request.url).getQueryParameter("ua");
            if (ua != null && !ua.isEmpty()) headers.put("User-Agent", new String(Base64.decode(ua, 0), "UTF-8").trim());
        } catch (Exception e) {
            headers.clear();
        }
        new ResolveTask(request, player, headers, 0).run();
    }
}
