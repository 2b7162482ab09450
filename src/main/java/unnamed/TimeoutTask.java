package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * Fires when playback has not started within pref play_timeout_switch_line seconds: the next engine
 * in the order is tried, and with none left the error goes to the app, which moves to the next line.
 */
public final class TimeoutTask implements Runnable {
    public final Player player;
    public final int id;

    public TimeoutTask(Player player, int id) {
        this.player = player;
        this.id = id;
    }

    @Override
    public void run() {
        if (player.isPlaying()) return;
        player.switchPending = true;
        if (player.onPlayerError(-110)) return;
        Function2 cb = player.onError;
        if (cb != null) cb.invoke(-110, 0);
    }
}
