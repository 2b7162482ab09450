/*
 * Races several media engines against one another behind one AbstractMediaPlayer and gives the app
 * the first engine that shows a video frame with active audio. App calls go out to every live
 * engine through all(). The listeners installed by wire() send each engine's callbacks to
 * onEnginePrepared, onEngineError and onFirstFrameCandidate. During the race only the engine at
 * surfaceOwner holds the app's output and starts on prepare, while the others prepare in the
 * background. When choose() picks a winner, it drops the rest and from then on forwards only the
 * winner's callbacks. An Exo probe can run beside the engines and take over the host reflectively;
 * when everything fails, a fallback list is raced once before a single error reaches the app.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Race state lives in parallel lists indexed by slot. Slots are never removed, only marked dead
 * and nulled, so the index each listener captured stays valid for the life of the player.
 */
public final class RacePlayer extends AbstractMediaPlayer {
    private static final String TAG = "MytvRace";
    /**
     * Most recently constructed race, held weakly so the static isCurrentEngine and
     * reattachCurrent can reach it without keeping it alive; each constructor call replaces it.
     */
    private static WeakReference<RacePlayer> CURRENT = null;

    /**
     * Opaque host object; startExo and onExoReady read its public fields and call its
     * startPlayback method through reflection.
     */
    private final Object host;
    /**
     * Arguments of a deferred setDataSource, saved by defer() and handed to the resolution thread
     * started by prepareAsync.
     */
    private Context pCtx;
    private String pUrl;
    private Map<String, String> pHdr;
    /**
     * Channel key under which EngineRace remembers or forgets the winning engine.
     */
    private final String key;
    /**
     * True when exo was requested; exo never gets a slot and is instead raced as an ExoRaceProbe
     * once prepare starts.
     */
    private boolean exoPlanned;
    /**
     * eng, name, dead, prepared and audioStarted always grow together in add(), so the same index
     * addresses one engine in all five lists.
     */
    private final List<AbstractMediaPlayer> eng = new ArrayList<AbstractMediaPlayer>();
    private final List<String> name = new ArrayList<String>();
    private final List<Boolean> dead = new ArrayList<Boolean>();
    private final List<Boolean> prepared = new ArrayList<Boolean>();
    private final List<Boolean> audioStarted = new ArrayList<Boolean>();
    /**
     * Main-thread handler used for the delayed checks and for returning from the resolution
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExoRaceProbe exo;
    /**
     * -1 while racing, a slot index once an engine wins, -2 when Exo wins; listeners forward
     * events only when winner equals their slot.
     */
    private int winner = -1;
    /**
     * Slot holding the app's output. During the race it is the only engine started on prepare,
     * because it alone can render.
     */
    private int surfaceOwner = 0;
    private SurfaceHolder holder;
    private Surface surface;
    /**
     * -1 until setAudioStreamType is called; kept so engines added later get the same stream type.
     */
    private int streamType = -1;
    /**
     * Set when setDataSource was deferred; the next prepareAsync then resolves the URL instead of
     * preparing.
     */
    private boolean pending;
    /**
     * Generation counter advanced by defer, reset and release; a resolution result is applied only
     * if gen has not moved since it started.
     */
    private int gen;
    private boolean released = false;
    /**
     * Ensures a failed race reports one error to the app, not one per engine.
     */
    private boolean errorSent = false;
    /**
     * Tells startFallback whether newly added engines must be prepared right away.
     */
    private boolean prepareCalled = false;
    /**
     * Set together with winner in choose and cleared by reset; the delayed overlay clearing checks
     * it.
     */
    private boolean framed = false;
    /**
     * Start time for the logged time-to-winner; restarted by prepareAsync and startFallback.
     */
    private long t0 = System.currentTimeMillis();

    /**
     * Set when the cache says this final URL last played with exo; prepareAsync then starts only
     * the probe.
     */
    private boolean directExo;
    /**
     * Last data-source operation, replayed on fallback engines added later.
     */
    private Op dataSource;
    /**
     * URL passed to the Exo probe and to the host's startPlayback.
     */
    private String dataSourceUrl;
    /**
     * True once the Exo probe can no longer win, because it was excluded, failed or closed;
     * onEngineError waits for the probe while this is false.
     */
    private boolean exoDone;
    /**
     * Engine names raced after all engines failed; nulled when consumed, so one list runs only
     * once.
     */
    private List<String> fallback;
    /**
     * Cache key for DomainEngineCache, set by selectForFinalUrl.
     */
    private String finalUrl;

    /**
     * Splits the engine names into real slots and the exo marker; add() skips a name that
     * EngineRace.make cannot build without any error.
     */
    RacePlayer(Object host, String channelKey, List<String> engines,
            List<String> fb) {
        this.host = host;
        this.key = channelKey;
        // Registers this instance as the current race for the static helpers.
        CURRENT = new WeakReference<RacePlayer>(this);
        this.fallback = fb;
        boolean wantExo = false;
        for (String e : engines) {
            if ("exo".equals(e)) {
                wantExo = true;
            } else {
                add(e);
            }
        }
        this.exoPlanned = wantExo;
        Log.i(TAG, "race created: " + this.name
                + (wantExo ? " + exo" : "") + (fb.isEmpty() ? "" : " fallback=" + fb));
    }

    /**
     * Appends a slot with every flag false and wires its listeners to the new index; returns false
     * and adds nothing when EngineRace.make returns null.
     */
    private boolean add(String engine) {
        AbstractMediaPlayer mp = EngineRace.make(host, engine);
        if (mp == null)
            return false;
        eng.add(mp);
        name.add(engine);
        dead.add(Boolean.FALSE);
        prepared.add(Boolean.FALSE);
        audioStarted.add(Boolean.FALSE);
        wire(eng.size() - 1, mp);
        return true;
    }

    /**
     * A slot stays alive until drop() marks it dead and nulls its engine.
     */
    private boolean alive(int ix) {
        return !dead.get(ix) && eng.get(ix) != null;
    }

    private int aliveCount() {
        int c = 0;
        for (int i = 0; i < eng.size(); i++) {
            if (alive(i)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Each listener captures its slot index, so a callback maps back to its slot even after other
     * slots die. Before a winner only prepare, error, audio-start and first-frame events matter;
     * afterwards only the winner's events reach the app.
     */
    private void wire(final int ix, final AbstractMediaPlayer mp) {
        mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer p) {
                onEnginePrepared(ix);
            }
        });
        mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer p, int w, int e) {
                return onEngineError(ix, w, e);
            }
        });

        mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            public boolean onInfo(IMediaPlayer p, int w, int e) {
                // Swallows events from dropped engines and events after release.
                if (released || !alive(ix)) {
                    return true;
                }
                if (w == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
                    audioStarted.set(ix, Boolean.TRUE);
                }
                // The first video frame during the race is consumed, not forwarded; choose() later
                // sends its own rendering-start info to the app.
                if (winner < 0 && w == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    onFirstFrameCandidate(ix);
                    return true;
                }
                // After a winner exists, its info events pass through and info from any other slot
                // is left unhandled.
                if (winner == ix) {
                    return notifyOnInfo(w, e);
                }
                return false;
            }
        });

        mp.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(IMediaPlayer p, int pct) {
                if (winner == ix)
                    notifyOnBufferingUpdate(pct);
            }
        });
        mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer p) {
                if (winner == ix)
                    notifyOnCompletion();
            }
        });
        mp.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(IMediaPlayer p) {
                if (winner == ix)
                    notifyOnSeekComplete();
            }
        });
        mp.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(IMediaPlayer p, int w, int h, int sn, int sd) {
                if (winner == ix)
                    notifyOnVideoSizeChanged(w, h, sn, sd);
            }
        });
        mp.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
            public void onTimedText(IMediaPlayer p, IjkTimedText t) {
                if (winner == ix)
                    notifyOnTimedText(t);
            }
        });
    }

    /**
     * A prepare that arrives from a loser after a winner is chosen drops that loser at once.
     * During the race only the surface owner is started; the others stay prepared and idle until
     * promoteSurface or choose gives them the output. A start that throws is treated as an engine
     * error.
     */
    private void onEnginePrepared(int ix) {
        if (released || !alive(ix))
            return;
        if (winner >= 0) {
            if (winner != ix) {
                Log.i(TAG, "engine " + name.get(ix) + " prepared after winner "
                        + name.get(winner) + " -> released");
                drop(ix);
            }
            return;
        }

        prepared.set(ix, Boolean.TRUE);
        if (ix == surfaceOwner) {
            try {
                eng.get(ix).start();
            } catch (Throwable t) {
                onEngineError(ix, -1, 0);
            }
        }
        Log.i(TAG, "engine " + name.get(ix) + " prepared; waiting for video frame + audio track");
    }

    /**
     * A null track array, a throwing call and no audio entry all count as no audio.
     */
    private boolean hasAudioTrack(AbstractMediaPlayer mp) {
        try {
            ITrackInfo[] tracks = mp.getTrackInfo();
            if (tracks != null) {
                for (ITrackInfo track : tracks) {
                    if (track != null && track.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "audio track inspection failed: " + t);
        }
        return false;
    }

    /**
     * Chooses the engine at once when audio has started and an audio track exists. Otherwise it
     * checks again after 800 ms. The engine must then have an audio track and either have reported
     * audio start or, if its name begins with system, be playing. For example, a system engine
     * with an audio track that never sent audio-start but reports isPlaying true wins, while any
     * engine without an audio track is failed.
     */
    private void onFirstFrameCandidate(final int ix) {
        if (released || winner != -1 || !alive(ix))
            return;
        if (audioStarted.get(ix) && hasAudioTrack(eng.get(ix))) {
            choose(ix);
        } else {
            main.postDelayed(new Runnable() {
                public void run() {
                    // Rechecked because another engine may have won, or this one died, during the
                    // delay.
                    if (released || winner != -1 || !alive(ix))
                        return;
                    AbstractMediaPlayer mp = eng.get(ix);
                    boolean system = name.get(ix).startsWith("system");
                    if (!hasAudioTrack(mp)
                            || (!audioStarted.get(ix) && !(system && mp.isPlaying()))) {
                        onEngineError(ix, -1, 0);
                        return;
                    }
                    Log.i(TAG, "audio active after video frame: " + name.get(ix));
                    choose(ix);
                }
            }, 800);
        }
    }

    /**
     * Order matters. winner is set first so later loser callbacks are ignored, and Exo and the
     * losers are removed before the app hears anything. The output then moves to the winner, and
     * only after that are prepared, rendering start and video size reported.
     */
    private void choose(int ix) {
        if (released || winner != -1 || !alive(ix))
            return;
        winner = ix;
        framed = true;
        // Number of losers about to be dropped, used only in the log.
        int extra = aliveCount() - 1;
        Log.i(TAG, "winner=" + name.get(ix) + " video+audio in "
                + (System.currentTimeMillis() - t0) + "ms"
                + (extra > 0 ? ", releasing " + extra + " other engine(s)" : ""));
        closeExo();
        for (int i = 0; i < eng.size(); i++) {
            if (i != ix && alive(i)) {
                drop(i);
            }
        }
        // When a slot other than the surface owner wins, the output is moved to it; a failure here
        // is only logged and the win still completes.
        if (surfaceOwner != ix && (holder != null || surface != null)) {
            try {
                attachOutput(eng.get(ix));
                surfaceOwner = ix;
            } catch (Throwable t) {
                Log.w(TAG, "setDisplay on winner failed: " + t);
            }
        }
        notifyOnPrepared();
        notifyOnInfo(IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        reportVideoSize();
        // Records the winner under the channel key and under the final URL, so a later play can go
        // straight to it.
        EngineRace.remember(key, name.get(ix));
        rememberDomainEngine(name.get(ix));
        PlayUrlCache.onFirstFrame();
        SwitchOverlay.onFirstFrame();
        NeighborProbe.onPlaybackConfirmed(pCtx);
        // Clears the switch overlay after 800 ms unless the player was released or reset in
        // between.
        main.postDelayed(new Runnable() {
            public void run() {
                if (!released && framed) {
                    SwitchOverlay.ensureCleared("confirmed video/audio");
                }
            }
        }, 800);
    }

    /**
     * Returns true to mark the error handled. A winner's error goes straight to the app. A loser's
     * error drops its slot and moves the output if it held it. Only when nothing can still win
     * does it start the fallback list, and failing that it sends one error.
     */
    private boolean onEngineError(int ix, int w, int e) {
        if (released)
            return true;
        if (winner == ix) {
            if (!framed) {
                // A winner that never framed makes EngineRace forget this channel's remembered
                // engine.
                EngineRace.forget(key, "winner " + name.get(ix) + " failed before first frame");
            }
            PlayUrlCache.onPlayError();
            return notifyOnError(w, e);
        }
        // Errors after another engine won, or from an already dropped slot, are swallowed.
        if (winner != -1 || !alive(ix)) {
            return true;
        }
        Log.w(TAG, "engine " + name.get(ix) + " failed (" + w + "," + e + ")");
        // Any engine failure during the race discards the engine cached for this final URL.
        DomainEngineCache.remove(pCtx, finalUrl);
        boolean hadSurface = (ix == surfaceOwner);
        drop(ix);
        if (hadSurface) {
            promoteSurface();
        }
        if (aliveCount() > 0) {
            return true;
        }
        // The Exo probe may still win; its failed callback sends the error if it fails too.
        if (exo != null && !exoDone) {
            return true;
        }
        if (fallback != null && !fallback.isEmpty()) {
            EngineRace.forget(key, "remembered engine " + name.get(ix) + " failed");
            // The list is nulled before starting, so a failure inside the fallback race cannot
            // start it again.
            List<String> fb = fallback;
            fallback = null;
            startFallback(fb);
            // When the fallback produced a live engine or a running probe, the error waits for
            // them.
            if (aliveCount() > 0 || (exo != null && !exoDone)) {
                return true;
            }
        }
        if (!errorSent) {
            errorSent = true;
            Log.w(TAG, "all " + eng.size() + " engine(s) failed -> ONE error to app ("
                    + w + "," + e + ")");
            PlayUrlCache.onPlayError();
            return notifyOnError(w, e);
        }
        return true;
    }

    /**
     * New engines are appended after the existing slots. Each one replays, in order, stream type,
     * output (first new engine that can take it), data source and prepare. Each step runs only if
     * the app already made that call. t0 restarts, so the logged time covers the fallback race
     * only.
     */
    private void startFallback(List<String> fb) {
        Log.i(TAG, "fallback: full race " + fb);
        t0 = System.currentTimeMillis();
        // First new slot; only slots from here on are replayed.
        int start = eng.size();
        for (String engine : fb) {
            if ("exo".equals(engine))
                exoPlanned = true;
            else
                add(engine);
        }
        // A probe is started only when exo was requested and no probe object exists; closeExo
        // nulls exo, so a closed probe can be started again here.
        if (exoPlanned && exo == null) {
            startExo();
        }
        for (int i = start; i < eng.size(); i++) {
            AbstractMediaPlayer mp = eng.get(i);
            try {
                if (streamType >= 0)
                    mp.setAudioStreamType(streamType);
                // The first new engine that can still take the output gets it, with or without a
                // holder, so the engine that starts on prepare exists.
                if (i == surfaceOwner || !alive(surfaceOwner)) {
                    surfaceOwner = i;
                    attachOutput(mp);
                }
                if (dataSource != null)
                    dataSource.run(mp);
                if (prepareCalled)
                    mp.prepareAsync();
            } catch (Throwable t) {
                // A throwing engine is dropped; if it held the output, the next new engine takes
                // it because its owner is no longer alive.
                Log.w(TAG, "fallback engine " + name.get(i) + " start failed: " + t);
                drop(i);
            }
        }
    }

    /**
     * Gives the output to the first live slot and starts it if it already prepared. If that fails,
     * the error path drops the slot and can call back here for the next one; with no live slot,
     * surfaceOwner keeps its old value.
     */
    private void promoteSurface() {
        for (int i = 0; i < eng.size(); i++) {
            if (!alive(i))
                continue;
            surfaceOwner = i;
            try {
                attachOutput(eng.get(i));
                if (prepared.get(i)) {
                    eng.get(i).start();
                }
            } catch (Throwable t) {
                Log.w(TAG, "promoting engine failed: " + t);
                onEngineError(i, -1, 0);
            }
            return;
        }
    }

    /**
     * The probe runs only for URLs that ExoRaceProbe.supports accepts and a host with a readable
     * public context field; otherwise exoDone is set so the race stops waiting for it.
     */
    private void startExo() {
        if (!ExoRaceProbe.supports(dataSourceUrl)) {
            exoDone = true;
            Log.i(TAG, "Exo probe excluded for URL " + dataSourceUrl);
            return;
        }
        final Object c;
        try {
            c = host.getClass().getField("context").get(host);
        } catch (Throwable t) {
            exoDone = true;
            return;
        }
        exoDone = false;
        exo = new ExoRaceProbe((Context) c, dataSourceUrl, new ExoRaceProbe.Callback() {
            public void ready() {
                onExoReady();
            }

            // With no engine left and no winner, the fallback list starts once; if even that
            // leaves nothing alive, one error reaches the app.
            public void failed(String w) {
                Log.w(TAG, "Exo probe failed: " + w);
                exoDone = true;
                if (!released && aliveCount() == 0 && winner == -1
                        && fallback != null && !fallback.isEmpty()) {
                    DomainEngineCache.remove(pCtx, finalUrl);
                    List<String> fb = fallback;
                    fallback = null;
                    startFallback(fb);
                }
                if (!released && aliveCount() == 0 && winner == -1 && !errorSent) {
                    errorSent = true;
                    PlayUrlCache.onPlayError();
                    notifyOnError(-1, 0);
                }
            }
        });
        exo.start();
    }

    /**
     * Marks the probe done before closing it, so onEngineError stops waiting for it; with no probe
     * it only sets the flag.
     */
    private void closeExo() {
        exoDone = true;
        if (exo != null)
            exo.close();
        exo = null;
    }

    /**
     * Exo wins by taking over the host: every engine is dropped, host fields playerType and
     * triedEngines are set reflectively, and the host's startPlayback is called with the resolved
     * URL. If any step fails, the app gets an error.
     */
    private void onExoReady() {
        if (released || winner != -1)
            return;
        Log.i(TAG, "winner=exo video+audio in "
                + (System.currentTimeMillis() - t0) + "ms");
        closeExo();
        // -2 marks an Exo win without a slot, so every winner-gated listener and the winner-based
        // getters ignore it.
        winner = -2;
        for (int i = 0; i < eng.size(); i++) {
            if (alive(i))
                drop(i);
        }
        try {
            EngineRace.remember(key, "exo");
            host.getClass().getField("playerType").setInt(host, 3);
            Object t = host.getClass().getField("triedEngines").get(host);
            if (t instanceof Set) {
                Set s = (Set) t;
                s.clear();
                s.add(3);
            }
            host.getClass().getMethod("startPlayback", String.class).invoke(host, dataSourceUrl);
            EngineRace.remember(key, "exo");
            rememberDomainEngine("exo");
            NeighborProbe.onPlaybackConfirmed(pCtx);
        } catch (Throwable t) {
            Log.e(TAG, "activate Exo winner failed", t);
            notifyOnError(-1, 0);
        }
    }

    /**
     * The slot is marked dead and nulled first, so callbacks arriving afterwards are ignored.
     * Listeners and the display are cleared on the caller's thread, while reset and release run on
     * a daemon thread so a slow engine does not hold up the caller. If reset throws, stop is tried
     * before release.
     */
    private void drop(int ix) {
        final AbstractMediaPlayer p = eng.get(ix);
        dead.set(ix, Boolean.TRUE);
        eng.set(ix, null);
        if (p == null)
            return;
        try {
            p.resetListeners();
            if (ix == surfaceOwner) {
                p.setDisplay(null);
            }
        } catch (Throwable ignored) {
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    p.reset();
                } catch (Throwable t1) {
                    try {
                        p.stop();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    p.release();
                } catch (Throwable ignored) {
                }
            }
        }, "mytv-race-release");
        t.setDaemon(true);
        t.start();
    }

    /**
     * True when mp is the platform player inside any non-null engine of the current race, found by
     * calling getInternalMediaPlayer reflectively; engines without that method are skipped.
     */
    static boolean isCurrentEngine(MediaPlayer mp) {
        RacePlayer r = CURRENT == null ? null : CURRENT.get();
        if (r == null || r.released || mp == null)
            return false;
        for (AbstractMediaPlayer e : r.eng) {
            if (e == null)
                continue;
            try {
                Method gi = e.getClass().getMethod("getInternalMediaPlayer");
                if (gi.invoke(e) == mp) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Detaches and re-attaches the winner to the saved holder. It does nothing unless a slot has
     * won and a holder exists, so an Exo win or an output set only through setSurface is left
     * alone.
     */
    static void reattachCurrent(String why) {
        RacePlayer r = CURRENT == null ? null : CURRENT.get();
        if (r == null || r.released || r.winner < 0 || r.holder == null)
            return;
        AbstractMediaPlayer p = r.eng.get(r.winner);
        if (p == null)
            return;
        try {
            p.setDisplay(null);
            p.setDisplay(r.holder);
            r.surfaceOwner = r.winner;
            Log.i(TAG, "current winner " + r.name.get(r.winner)
                    + " re-attached to surface (" + why + ")");
        } catch (Throwable t) {
            Log.w(TAG, "re-attach current failed: " + t);
        }
    }

    /**
     * Nothing is sent while either dimension is zero or less, and a missing aspect ratio becomes
     * 1:1; for example, 1920x1080 with SAR 0/0 is reported as 1920, 1080, 1, 1.
     */
    public final void reportVideoSize() {
        try {
            int w = getVideoWidth();
            int h = getVideoHeight();
            if (w <= 0 || h <= 0)
                return;
            int sn = getVideoSarNum();
            int sd = getVideoSarDen();
            if (sn <= 0 || sd <= 0) {
                sn = 1;
                sd = 1;
            }
            notifyOnVideoSizeChanged(w, h, sn, sd);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the trimmed first line of a debug file only when the property equals 1; a read error
     * or an empty file yields null.
     */
    static String testUrl() {
        if (!"1".equals(StallWatch.prop("debug.mytv.testurl", "")))
            return null;
        try {
            BufferedReader r = new BufferedReader(new FileReader(
                    "/data/data/top.fenvevik.mytv.legacy/files/mytv_testurl.txt"));
            try {
                String l = r.readLine();
                return l == null ? null : l.trim();
            } finally {
                r.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "testurl file unreadable: " + t);
            return null;
        }
    }

    /**
     * For an http or https URL, substitutes the debug URL when one longer than 8 characters is
     * set. Returns false when TlsFix rejects the URL, and the caller then sets the data source at
     * once. Otherwise it saves the arguments, sets pending and advances gen so any older
     * resolution is discarded.
     */
    private boolean defer(final Context c, String url,
            final Map<String, String> hdr) {
        final String test = testUrl();
        if (test != null && test.length() > 8 && url != null
                && (url.startsWith("http://") || url.startsWith("https://"))) {
            Log.w(TAG, "DEBUG debug.mytv.testurl set -> playing test URL instead of channel URL");
            url = test;
        }
        if (!TlsFix.candidate(url))
            return false;
        pCtx = c;
        pUrl = url;
        pHdr = hdr;
        pending = true;
        gen++;
        return true;
    }

    public final Context getProbeContext() {
        return pCtx;
    }

    public void rememberDomainEngine(String engine) {
        DomainEngineCache.put(pCtx, finalUrl, engine);
    }

    /**
     * Uses the engine cached for this final URL to skip the race. For exo, every slot is dropped,
     * directExo makes prepareAsync start only the probe, and the other available engines become
     * the fallback. For another engine, its slot is reused or added, every other live slot is
     * dropped and queued as fallback, and a planned exo joins the fallback. With nothing cached,
     * or an engine that cannot be built, the race is left unchanged.
     */
    public void selectForFinalUrl(String host, String url) {
        finalUrl = url;
        String remembered = DomainEngineCache.get(pCtx, finalUrl);
        if (remembered == null) {
            return;
        }
        if ("exo".equals(remembered)) {
            directExo = true;
            exoPlanned = false;
            fallback = EngineRace.available(false);
            // Exo is taken out of the fallback because it is the direct choice.
            fallback.remove("exo");
            for (int i = 0; i < eng.size(); i++) {
                if (alive(i)) {
                    drop(i);
                }
            }
        } else {
            int ix = name.indexOf(remembered);
            if (ix < 0 || !alive(ix)) {
                if (!EngineRace.available(false).contains(remembered) || !add(remembered)) {
                    return;
                }
                ix = eng.size() - 1;
                // A newly added slot missed earlier setAudioStreamType calls, so the stored type
                // is applied.
                if (streamType >= 0) {
                    eng.get(ix).setAudioStreamType(streamType);
                }
            }
            if (fallback == null) {
                fallback = new ArrayList<String>();
            }
            if (exoPlanned && !fallback.contains("exo")) {
                fallback.add("exo");
            }
            exoPlanned = false;
            for (int i = 0; i < eng.size(); i++) {
                if (i != ix && alive(i)) {
                    if (!fallback.contains(name.get(i))) {
                        fallback.add(name.get(i));
                    }
                    drop(i);
                }
            }
            // Given this player, the overridden setDisplay or setSurface attaches the output to
            // surfaceOwner, because no winner exists yet.
            surfaceOwner = ix;
            attachOutput(this);
        }
        Log.i(TAG, "same final video host -> direct engine=" + remembered);
    }

    /**
     * Without a context the string form is used, and headers are passed only when present; ds()
     * stores the operation so fallback engines get the same call.
     */
    private void applyUrl(final Context c, final String u,
            final Map<String, String> m) {
        dataSourceUrl = u;
        final android.net.Uri uri = android.net.Uri.parse(u);
        ds(new Op() {
            public void run(AbstractMediaPlayer mp) throws Exception {
                if (c == null)
                    mp.setDataSource(u);
                else if (m != null)
                    mp.setDataSource(c, uri, m);
                else
                    mp.setDataSource(c, uri);
            }
        });
    }

    /**
     * One call on one engine; all() applies it to every slot, and startFallback replays the stored
     * data-source operation.
     */
    interface Op {
        void run(AbstractMediaPlayer mp) throws Exception;
    }

    /**
     * A failure on one engine is logged and neither stops the loop nor marks that engine dead.
     */
    private void all(Op op) {
        for (int i = 0; i < eng.size(); i++) {
            AbstractMediaPlayer mp = eng.get(i);
            if (mp == null)
                continue;
            try {
                op.run(mp);
            } catch (Throwable t) {
                Log.w(TAG, "engine op failed on " + name.get(i) + ": " + t);
            }
        }
    }

    /**
     * Before a winner, calls go to the first non-null slot, which may not be the surface owner;
     * after an Exo win every slot is null, so null is returned.
     */
    private AbstractMediaPlayer live() {
        if (winner >= 0)
            return eng.get(winner);
        for (AbstractMediaPlayer mp : eng) {
            if (mp != null)
                return mp;
        }
        return null;
    }

    /** Gives the app's output to mp: the holder, else a surface set through setSurface. */
    private void attachOutput(AbstractMediaPlayer mp) {
        if (holder != null)
            mp.setDisplay(holder);
        else if (surface != null)
            mp.setSurface(surface);
    }

    /**
     * Null when surfaceOwner is past the last slot, for example 0 with no engines, or when that
     * slot was dropped.
     */
    private AbstractMediaPlayer surfaceEngine() {
        return surfaceOwner < eng.size() ? eng.get(surfaceOwner) : null;
    }

    @Override
    public void setDisplay(SurfaceHolder h) {
        // With a LastFrame mode active, a null display is ignored while a holder
        // is attached, so the engine keeps its surface.
        if (h == null && LastFrame.mode() >= 1 && holder != null) {
            return;
        }
        holder = h;
        // Once a slot has won, the output always goes to the winner.
        if (winner >= 0)
            surfaceOwner = winner;
        AbstractMediaPlayer t = surfaceEngine();
        // When the owner slot is gone, the first non-null slot becomes the owner for a non-null
        // holder.
        if (t == null && h != null) {
            for (int i = 0; i < eng.size(); i++) {
                if (eng.get(i) != null) {
                    surfaceOwner = i;
                    t = eng.get(i);
                    break;
                }
            }
        }
        if (t != null)
            t.setDisplay(h);
    }

    @Override
    public void setSurface(Surface s) {
        // Kept so an engine that takes the output later gets it too.
        surface = s;
        AbstractMediaPlayer t = surfaceEngine();
        if (t != null)
            t.setSurface(s);
    }

    private void ds(final Op op) {
        // Let LastFrame act on every engine before the new data source is set.
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                LastFrame.apply(mp, "before setDataSource");
            }
        });
        // Stored before it runs so startFallback can replay it on engines added later.
        dataSource = op;
        all(op);
    }

    @Override
    public void setDataSource(Context c, android.net.Uri u) {
        // dataSourceUrl is set even when the call is deferred; applyUrl later replaces it with the
        // resolved URL.
        dataSourceUrl = u.toString();
        if (defer(c, dataSourceUrl, null))
            return;
        ds(new Op() {
            public void run(AbstractMediaPlayer mp) throws Exception {
                mp.setDataSource(c, u);
            }
        });
    }

    @Override
    public void setDataSource(Context c, android.net.Uri u,
            final java.util.Map<String, String> m) {
        dataSourceUrl = u.toString();
        if (defer(c, dataSourceUrl, m))
            return;
        ds(new Op() {
            public void run(AbstractMediaPlayer mp) throws Exception {
                mp.setDataSource(c, u, m);
            }
        });
    }

    /**
     * A file descriptor is never deferred and leaves dataSourceUrl unchanged.
     */
    @Override
    public void setDataSource(final FileDescriptor f) {
        ds(new Op() {
            public void run(AbstractMediaPlayer mp) throws Exception {
                mp.setDataSource(f);
            }
        });
    }

    @Override
    public void setDataSource(final String s) {
        dataSourceUrl = s;
        if (defer(null, s, null))
            return;
        ds(new Op() {
            public void run(AbstractMediaPlayer mp) throws Exception {
                mp.setDataSource(s);
            }
        });
    }

    /**
     * A deferred source takes two passes. The first resolves the URL on a daemon thread and
     * returns. Back on the main thread, if the player is not released and gen is unchanged, it
     * picks a cached engine, applies the resolved URL and calls prepareAsync again, which races
     * because pending is now false.
     */
    @Override
    public void prepareAsync() {
        if (pending) {
            pending = false;
            final int generation = gen;
            final Context c = pCtx;
            final String u = pUrl;
            final Map<String, String> headers = pHdr;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    final String resolved = TlsFix.resolve(u, headers);
                    final String cacheUrl =
                            DomainEngineCache.resolveKeyUrl(u, resolved, headers);
                    main.post(new Runnable() {
                        public void run() {
                            if (released || generation != gen)
                                return;
                            selectForFinalUrl(resolved, cacheUrl);
                            applyUrl(c, resolved, headers);
                            prepareAsync();
                        }
                    });
                }
            }, "mytv-tlsfix");
            t.setDaemon(true);
            t.start();
            return;
        }
        prepareCalled = true;
        t0 = System.currentTimeMillis();
        // A direct Exo choice prepares no engine; the probe alone plays.
        if (directExo) {
            startExo();
            return;
        }
        if (exoPlanned) {
            startExo();
        }
        if (aliveCount() > 1) {
            Log.i(TAG, "race start: " + aliveCount() + " engines prepareAsync concurrently " + name);
        }
        // Every live slot prepares at once; onEnginePrepared decides which of them may start.
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.prepareAsync();
            }
        });
    }

    @Override
    public void start() {
        // Before a winner this starts only the first non-null slot.
        AbstractMediaPlayer t = live();
        if (t != null)
            t.start();
    }

    @Override
    public void pause() {
        AbstractMediaPlayer t = live();
        if (t != null)
            t.pause();
    }

    @Override
    public void stop() {
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.stop();
            }
        });
    }

    @Override
    public void reset() {
        pending = false;
        // Invalidates any pending resolution. Unlike release, the player stays usable: the engines
        // still in the race are reset in place, and the next prepareAsync races them again.
        gen++;
        closeExo();
        winner = -1;
        errorSent = false;
        prepareCalled = false;
        framed = false;
        // Dropped slots stay dead; only live slots are reset in place and lose their prepared and
        // audio flags.
        for (int i = 0; i < eng.size(); i++) {
            if (alive(i)) {
                prepared.set(i, Boolean.FALSE);
                audioStarted.set(i, Boolean.FALSE);
                eng.get(i).reset();
            }
        }
    }

    @Override
    public void release() {
        // released is set first so callbacks from engines still shutting down are ignored, and gen
        // advances to discard a pending resolution.
        released = true;
        pending = false;
        gen++;
        closeExo();
        for (int i = 0; i < eng.size(); i++) {
            if (alive(i))
                drop(i);
        }
        resetListeners();
    }

    @Override
    public void seekTo(long msec) {
        AbstractMediaPlayer t = live();
        if (t != null)
            t.seekTo(msec);
    }

    @Override
    public void setAudioStreamType(final int t) {
        // Remembered so startFallback and selectForFinalUrl can apply it to slots added later.
        streamType = t;
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.setAudioStreamType(t);
            }
        });
    }

    @Override
    public void setKeepInBackground(final boolean v) {
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.setKeepInBackground(v);
            }
        });
    }

    @Override
    public void setLogEnabled(final boolean v) {
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.setLogEnabled(v);
            }
        });
    }

    @Override
    public void setLooping(final boolean v) {
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.setLooping(v);
            }
        });
    }

    @Override
    public void setScreenOnWhilePlaying(boolean v) {
        // Only the engine holding the output receives this flag.
        AbstractMediaPlayer t = surfaceEngine();
        if (t != null)
            t.setScreenOnWhilePlaying(v);
    }

    @Override
    public void setVolume(final float l, final float r) {
        all(new Op() {
            public void run(AbstractMediaPlayer mp) {
                mp.setVolume(l, r);
            }
        });
    }

    @Override
    public void setWakeMode(Context c, int mode) {
        AbstractMediaPlayer t = live();
        if (t != null)
            t.setWakeMode(c, mode);
    }

    @Override
    public int getAudioSessionId() {
        AbstractMediaPlayer t = live();
        return t == null ? 0 : t.getAudioSessionId();
    }

    @Override
    public long getCurrentPosition() {
        AbstractMediaPlayer t = live();
        return t == null ? 0 : t.getCurrentPosition();
    }

    @Override
    public String getDataSource() {
        AbstractMediaPlayer t = live();
        return t == null ? null : t.getDataSource();
    }

    @Override
    public long getDuration() {
        AbstractMediaPlayer t = live();
        return t == null ? 0 : t.getDuration();
    }

    @Override
    public MediaInfo getMediaInfo() {
        AbstractMediaPlayer t = live();
        return t == null ? null : t.getMediaInfo();
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        AbstractMediaPlayer t = live();
        return t == null ? null : t.getTrackInfo();
    }

    @Override
    public int getVideoHeight() {
        AbstractMediaPlayer t = live();
        return t == null ? 0 : t.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        AbstractMediaPlayer t = live();
        return t == null ? 0 : t.getVideoWidth();
    }

    @Override
    public int getVideoSarDen() {
        AbstractMediaPlayer t = live();
        // With no engine, a SAR of 1 is reported.
        return t == null ? 1 : t.getVideoSarDen();
    }

    @Override
    public int getVideoSarNum() {
        AbstractMediaPlayer t = live();
        return t == null ? 1 : t.getVideoSarNum();
    }

    @Override
    public boolean isLooping() {
        AbstractMediaPlayer t = live();
        return t != null && t.isLooping();
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Unlike the other getters, this reads only a slot winner, so it stays false during the
        // race and after an Exo win.
        AbstractMediaPlayer t = winner >= 0 ? eng.get(winner) : null;
        return t != null && t.isPlaying();
    }
}
