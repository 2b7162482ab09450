package unnamed;

/**
 * Player's delayed starts by id: 0 starts the held address once the old player is released,
 * 5 and 7 play it on the engine just switched to, 6 retries it on the same engine.
 */
public final class PlayerTask implements Runnable {
    public final Player player;
    public final String url;
    public final int id;

    public PlayerTask(Player player, String url, int id) {
        this.player = player;
        this.url = url;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                player.retryRunnable = null;
                player.pendingResolve = null;
                player.startPlayback(url);
                return;
            case 6:
                player.play(url, true);
                return;
            default:
                player.engineSwitching = false;
                player.play(url, true);
        }
    }
}
