/*
 * Chooses which playback engines to start for a channel switch and remembers the engine that first
 * produced a picture. create reads the race switches, builds candidates with available, moves IJK
 * first when it is preferred, and either starts a remembered engine alone with the rest deferred
 * or races all candidates in a RacePlayer. Winners are stored in the app's shared preferences
 * under a channel key or a "host:" video key, both with the same prefix. The static pair lastKey
 * and lastFramed links consecutive create calls with remember, so a repeat attempt on a channel
 * whose previous attempt never framed drops the memory.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

/**
 * Engine race: builds the candidate engine list for a channel and remembers the engine that
 * reached a first frame, per channel and per final video host.
 */
public final class EngineRace {
    private EngineRace() {}

    static final String TAG = "MytvRace";
    static final String SYSTEM = "system";
    static final String DUP = "system#2";       // diagnostic: 第二个系统内核争跑
    static final String IJK = "ijk";            // 内嵌的 IjkMediaPlayer

    /**
     * Reaches the app's preferences by reflection through the public static field sp of
     * unnamed.AppConfig; a missing class or field or a null value gives null, which turns off
     * every memory read and write here.
     */
    static SharedPreferences prefs() {
        try {
            Class<?> c = Class.forName("unnamed.AppConfig");
            return (SharedPreferences) c.getField("sp").get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any read failure, such as a stored value of another type, falls back to def.
     */
    static boolean pref(String key, boolean def) {
        SharedPreferences p = prefs();
        if (p == null) return def;
        try {
            return p.getBoolean(key, def);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Written only under the class lock and read without it; volatile makes the result of the
     * one-time probe visible to every thread.
     */
    private static volatile int ijkState = 0;      // 0=未探测 1=可用 -1=排除
    private static volatile String ijkWhy = "";
    private static volatile boolean loggedEngines = false;
    // 上一次真正参与赛跑的频道，以及它是否成功起画。下一次若仍是同一频道，说明上一次候选
    // 全部失败；此时不再相信刚从持久层取到的历史赢家，必须走完整赛跑重新选择。
    private static String lastKey = null;
    private static boolean lastFramed = true;

    /** IjkMediaPlayer 能否实例化：native 库可加载。结果进 logcat 一次。 */
    public static boolean ijkAvailable() {
        // Double-checked: the outer test skips the lock once the probe has run, and the inner test
        // stops two threads from probing at once. A failed load leaves -1 for the life of the
        // process, so IJK is never retried.
        if (ijkState == 0) {
            synchronized (EngineRace.class) {
                if (ijkState == 0) {
                    long t0 = System.currentTimeMillis();
                    try {
                        // The libraries load in this order, and if one throws, the later ones are
                        // not attempted.
                        System.loadLibrary("ijkffmpeg");
                        System.loadLibrary("ijksdl");
                        System.loadLibrary("ijkplayer");
                        ijkState = 1;
                    } catch (Throwable t) {
                        ijkWhy = String.valueOf(t.getMessage());
                        ijkState = -1;
                    }
                    Log.i(TAG, "engine probe IJK: "
                            + (ijkState == 1 ? "available" : "UNAVAILABLE (" + ijkWhy + ")")
                            + " in " + (System.currentTimeMillis() - t0) + "ms");
                }
            }
        }
        return ijkState == 1;
    }

    /** 频道身份：优先用 requestedUrl 里的 id 参数，没有则用域名+路径。 */
    static String channelKey(Object c) {
        String url = null;
        try {
            // requestedUrl is read by reflection from whatever object is passed; an object without
            // it gives a null key, which turns off remembering and repair for this switch.
            url = (String) c.getClass().getField("requestedUrl").get(c);
        } catch (Throwable ignored) {
        }
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url);
            String id = u.getQueryParameter("id");
            if (id != null && id.length() > 0) return "id:" + id;
            return u.getHost() + u.getPath();
        } catch (Throwable ignored) {
            return url;
        }
    }

    static String remembered(String key) {
        if (key == null) return null;
        SharedPreferences p = prefs();
        if (p == null) return null;
        try {
            return p.getString("mytv_engine_mem_" + key, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Called when a first frame arrives. If the key is the one create last recorded, it marks that
     * attempt as framed even when engine is null, so the next create on this channel keeps its
     * memory. The write is skipped when the stored value already matches.
     */
    static void remember(String key, String engine) {
        synchronized (EngineRace.class) {
            if (key != null && key.equals(lastKey)) lastFramed = true;
        }
        if (key == null || engine == null) return;
        if (engine.equals(remembered(key))) return;
        SharedPreferences p = prefs();
        if (p == null) return;
        p.edit().putString("mytv_engine_mem_" + key, engine).apply();
        Log.i(TAG, "channel " + key + ": remember winner engine=" + engine);
    }

    /**
     * Removes only an existing entry, so the warning is logged only when something was actually
     * forgotten.
     */
    static void forget(String key, String reason) {
        if (key == null) return;
        SharedPreferences p = prefs();
        if (p == null || remembered(key) == null) return;
        p.edit().remove("mytv_engine_mem_" + key).apply();
        Log.w(TAG, "channel " + key + ": forget remembered engine (" + reason + ")");
    }

    /** 候选引擎列表；调试开关可追加第二个系统内核争跑。 */
    static List<String> available(boolean includeDup) {
        List<String> list = new ArrayList<>();
        boolean ijkOk = ijkAvailable();
        // The order is system, then IJK, then the duplicate. The list is never empty: without IJK,
        // system is always added, and with IJK, IJK is added. Example: a blocked release with IJK
        // loaded gives [ijk], while a blocked release without IJK still gives [system].
        boolean systemAllowed = !PlayerReaper.hasBlockedRelease() || !ijkOk;
        // 有系统播放器尚未完全释放且 IJK 可用时，不再创建系统内核。
        if (systemAllowed) list.add(SYSTEM);
        if (ijkOk) list.add(IJK);
        // The duplicate system candidate is added only while no system player release is blocked.
        if (includeDup && !PlayerReaper.hasBlockedRelease()) list.add(DUP);
        return list;
    }

    static AbstractMediaPlayer make(Object c, String engine) {
        if (IJK.equals(engine)) {
            try {
                // createIjkPlayer is invoked by reflection on the channel object; on any failure
                // make returns null and does not fall back to another engine.
                return (AbstractMediaPlayer) c.getClass().getMethod("createIjkPlayer").invoke(c);
            } catch (Throwable t) {
                Log.w(TAG, "IJK create failed: " + t);
                return null;
            }
        }
        // 系统内核（含 DUP）取自 LastFrame。
        return LastFrame.take();
    }

    /**
     * 竞发开：返回赛跑代理 RacePlayer。
     * 竞发关（开关=false 且非 dup）：返回 appDefault 给出的默认播放器。
     */
    public static AbstractMediaPlayer create(Object c) {
        // 无论是否赛跑，都先通知 SwitchOverlay 切台开始。
        SwitchOverlay.onSwitchStart(c);

        // A missing or unreadable playerType reads as 0, which means no IJK preference.
        int preferIjk = 0;
        try {
            preferIjk = c.getClass().getField("playerType").getInt(c);
        } catch (Throwable ignored) {
        }
        boolean race = pref("mytv_engine_race", true);
        boolean dupProbe = pref("mytv_debug_race_dup_system", false);
        // With both switches off, the single default player is returned, and lastKey, lastFramed
        // and the memory are left untouched.
        if (!race && !dupProbe) return appDefault(c, preferIjk);
        List<String> list = available(dupProbe);
        // The engine summary is logged on the first create that reaches the race path.
        if (!loggedEngines) {
            loggedEngines = true;
            Log.i(TAG, "engines: system=available, "
                    + IJK + "=" + (ijkAvailable() ? "available" : "excluded(" + ijkWhy + ")")
                    + ", vlc=" + (Build.VERSION.SDK_INT >= 21
                    ? "app path (not IMediaPlayer)" : "excluded(app requires API>=21)")
                    + ", exo=separate app path (not raced)");
        }
        // playerType 1 moves IJK to the front; list.remove returns false when IJK is not a
        // candidate, and the order then stays unchanged.
        if (preferIjk == 1 && list.remove(IJK)) list.add(0, IJK);

        // 「上一次失败后的重新选择」：若本次仍是同一频道且上次未起画，说明上次候选全黑，
        // 抛弃历史赢家并重新完整赛跑。
        String key = channelKey(c);
        boolean repairAfterFailure;
        synchronized (EngineRace.class) {
            // Example: create on channel A sets lastKey to A and lastFramed to false. If no
            // remember for A follows and create runs for A again, repairAfterFailure is true. A
            // null key never triggers repair.
            repairAfterFailure = key != null && key.equals(lastKey) && !lastFramed;
            lastKey = key;
            lastFramed = false;
        }
        String mem = remembered(key);
        if (mem != null && repairAfterFailure) {
            forget(key, "previous attempt on this channel reached no first frame");
            mem = null;
        }

        List<String> run = new ArrayList<>();
        List<String> deferred = new ArrayList<>();
        // A remembered engine that is not a current candidate is ignored and all candidates race.
        // Examples are "exo", as stored by ExoPlaybackState, or ijk after its libraries failed to
        // load.
        if (mem != null && list.contains(mem)) {
            run.add(mem);
            // deferred keeps the candidate order minus the remembered engine: with [system, ijk]
            // and memory ijk, run is [ijk] and deferred is [system].
            for (String e : list) if (!e.equals(mem)) deferred.add(e);
            Log.i(TAG, "channel " + key + ": remembered engine=" + mem
                    + " -> start directly (no race), fallback race=" + deferred);
        } else {
            run.addAll(list);
            Log.i(TAG, "channel " + key + ": no remembered engine -> race " + run);
        }
        return new RacePlayer(c, key, run, deferred);
    }

    /** 竞发关默认出口：要求 IJK 但 IJK 不可用时取 LastFrame，否则用 c 的 createPlayer() 创建。 */
    private static AbstractMediaPlayer appDefault(Object c, int preferIjk) {
        try {
            // Any nonzero playerType counts as wanting IJK here, while the race path checks for
            // exactly 1.
            if (preferIjk != 0 && !ijkAvailable()) return LastFrame.take();
            // A reflection failure, including a createPlayer that throws, falls back to
            // LastFrame.take().
            return (AbstractMediaPlayer) c.getClass().getMethod("createPlayer").invoke(c);
        } catch (Throwable t) {
            return LastFrame.take();
        }
    }

    // ------------------------------------------------------------------
    // Engine memory keyed by the final video host.
    // ------------------------------------------------------------------

    /** Forget the engine remembered for this video host. */
    static void forgetVideo(String videoUrl) {
        forget(videoKey(videoUrl), "cached engine failed for final video host");
    }

    /** Remember a successful engine for this video host. */
    static void rememberVideo(String videoUrl, String engine) {
        remember(videoKey(videoUrl), engine);
    }

    static String rememberedVideo(String videoUrl) {
        return remembered(videoKey(videoUrl));
    }

    static String videoKey(String url) {
        if (url == null) return null;
        try {
            String host = Uri.parse(Ipv4Proxy.unwrap(url)).getHost();
            if (host == null || "127.0.0.1".equals(host)) return null;
            return "host:" + host.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }

}
