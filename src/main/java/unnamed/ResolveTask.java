package unnamed;

import java.util.LinkedHashMap;

/**
 * Resolves a play address off the main thread, then plays it if the request is still current.
 * By id: 0 and 3 (relay pages) fetch the playlist and rewrite it to absolute addresses, 2 fetches it
 * with the request headers, 1 plays the address as it is.
 */
public final class ResolveTask implements Runnable {
    public final PlayRequest request;
    public final Player player;
    public final LinkedHashMap headers;
    public final int id;

    public ResolveTask(PlayRequest request, Player player, LinkedHashMap headers, int id) {
        this.request = request;
        this.player = player;
        this.headers = headers;
        this.id = id;
    }

    @Override
    public void run() {
        String url = (String) request.url;
        String local = null;
        try {
            if (id == 0 || id == 3) local = player.proxyHlsPlaylist(url, headers);
            else if (id == 2) local = player.prefetchHlsPlaylist(url, headers);
        } catch (Exception e) {
            local = null;
        }
        final String target = local != null ? local : url;
        player.mainHandler.post(() -> {
            if (request.requestId != player.requestId) return;
            player.resolveAndPlay(target);
            // Releasing the old player cancelled the switch timeout, so it starts again with the engine.
            player.startSwitchTimeout();
        });
    }
}
