/*
 * Tracks the one ExoPlayer delegate bound to an owner player and confirms its playback once. bind
 * records the owner, the delegate and the owner's requestId as a generation, and clears the
 * confirmed flag. onRendered then resets the stall watch and the switch overlay for that delegate
 * and starts confirmAudio, which polls on the main thread until the delegate is playing with an
 * audio format. Confirmation stores "exo" for the owner's channel and notifies PlayUrlCache and
 * NeighborProbe. All state is static, so a new bind replaces the previous delegate and makes its
 * pending polls stop.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Confirms the real mainline ExoPlayer rather than a losing background race candidate. */
public final class ExoPlaybackState {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Object owner;
    private static Object current;
    /**
     * The owner's requestId at bind time, or -1 when the owner has no readable field by that name.
     */
    private static int generation;
    private static boolean confirmed;

    public static void bind(Object ownerPlayer, Object delegate) {
        owner = ownerPlayer;
        current = delegate;
        confirmed = false;
        try {
            generation = ownerPlayer.getClass().getField("requestId").getInt(ownerPlayer);
        } catch (Throwable ignored) {
            generation = -1;
        }
    }

    public static void onRendered(Object delegate) {
        // A render from any delegate other than the bound one, such as a probe instance, is
        // ignored, and so is a render after confirmation.
        if (delegate != current || confirmed || !active()) return;
        StallWatch.reset();
        SwitchOverlay.onFirstFrame();
        SwitchOverlay.ensureCleared("Exo rendered first frame");
        Log.i(EngineRace.TAG, "formal Exo rendered first frame");
        confirmAudio(delegate, 0);
    }

    /**
     * The bound delegate counts only while the owner still holds it in exoPlayer, exoListener is set and the
     * generation is unchanged. Any reflection failure counts as inactive.
     */
    private static boolean active() {
        try {
            return owner != null
                    && owner.getClass().getField("exoPlayer").get(owner) == current
                    && owner.getClass().getField("exoListener").get(owner) != null
                    && owner.getClass().getField("requestId").getInt(owner) == generation;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void confirmAudio(Object delegate, int attempt) {
        if (delegate != current || confirmed || !active()) return;
        try {
            {
                // Active audio: the player has an audio format and is playing.
                if (delegate.getClass().getMethod("getAudioFormat").invoke(delegate) != null
                        && (Boolean) delegate.getClass().getMethod("isPlaying").invoke(delegate)) {
                    confirmed = true;
                    // Exo is remembered under the channel key only; EngineRace.create ignores it
                    // as a remembered engine because "exo" is never one of its candidates.
                    EngineRace.remember(EngineRace.channelKey(owner), "exo");
                    PlayUrlCache.onFirstFrame();
                    NeighborProbe.onPlaybackConfirmed((Context) owner.getClass().getField("context").get(owner));
                    Log.i(EngineRace.TAG, "formal Exo video + active audio confirmed");
                    return;
                }
            }
        } catch (Throwable t) {
            Log.w(EngineRace.TAG, "Exo audio state unavailable", t);
        }
        // Attempts 0 to 10 give eleven checks 100 ms apart, about one second in total; after that
        // the delegate stays unconfirmed. Each retry rechecks current, confirmed and active first.
        if (attempt < 10) {
            MAIN.postDelayed(new Runnable() {
                @Override public void run() { confirmAudio(delegate, attempt + 1); }
            }, 100L);
        }
    }
}
