/*
 * Drives playback of one channel URL across four engines, numbered as getPlayerOrder maps them: 0
 * Android MediaPlayer, 1 IJK, 2 VLC, 3 ExoPlayer. play() normalises the URL, resets per-channel
 * state on a fresh request, submits a ResolveTask or UaHlsTask to PlayerSupport.executor() and
 * arms the switch timeout. resolveAndPlay() frees the previous engines and reaches
 * startPlayback(), which picks an engine, tries VLC or ExoPlayer, or builds an IMediaPlayer with
 * per-site headers. Errors go through onPlayerError() into switchToNextPlayer(), which walks the
 * user's engine order, skips entries in triedEngines and posts a delayed PlayerTask. requestId,
 * pendingTask, lastUrl and the engine fields hold the state these steps share.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import top.fenvevik.mytv.legacy.data.HttpClient;
import top.fenvevik.mytv.legacy.net.EngineRace;
import top.fenvevik.mytv.legacy.net.ExoPlaybackState;
import top.fenvevik.mytv.legacy.net.PlayerReaper;
import top.fenvevik.mytv.legacy.net.SwitchGuard;
import top.fenvevik.mytv.legacy.net.SwitchOverlay;
import top.fenvevik.mytv.legacy.net.WebPageRoute;
import top.fenvevik.mytv.legacy.ui.VideoResolutionTag;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放器引擎管理器
 *
 * 负责多引擎播放、自动切换、视频大小调整、
 * 直播源分流处理等播放器核心逻辑。
 */
public final class Player {

    /**
     * Process-wide flag set by the catch in tryVlcPlayer. Once it is true, startPlayback no longer
     * calls tryVlcPlayer. It marks VLC as tried and falls through to the IJK/system path. Nothing
     * in this class clears it.
     */
    public static boolean vlcFailed;
    /**
     * Assigned once in the static initializer from a LazyInitializer, so its value is built on
     * first access, not at class load.
     */
    public static final Lazy lazyHolder;

    public final Context context;
    public final Handler mainHandler;
    /**
     * Gates retryPlayback. startPlayback sets it for some hosts and play() clears it for each new
     * channel, so retries never carry over from one channel to the next.
     */
    public boolean retryEnabled;
    /**
     * Delayed PlayerTask that resolveAndPlay posts on mainHandler. resolveAndPlay and
     * releasePlayers remove it first, so a stale start cannot run after a newer request.
     */
    public PlayerTask retryRunnable;
    /**
     * Delay before the deferred start in resolveAndPlay, giving the just-released IJK or system
     * player 100 ms before the next one is created.
     */
    public final long retryDelayMs;
    /**
     * Counts retries scheduled by retryPlayback. At 50 it resets to 0 and that call refuses, so
     * each burst is capped at 50 retries.
     */
    public int retryAttempts;
    /**
     * Wall-clock time of the last scheduled retry, used to keep retries at least 500 ms apart.
     */
    public long lastRetryTime;

    /**
     * Engine types already used for the current channel, in insertion order. play() clears it for
     * a fresh request and adds the current type. switchToNextPlayer picks the first engine in the
     * user order that is not in this set.
     */
    public final LinkedHashSet triedEngines;
    /**
     * playerType captured when the channel started. switchToNextPlayer restores it once every
     * engine in the order has been tried.
     */
    public int initialEngine;
    public final int defaultPlayerType;
    public final int fallbackType;
    /**
     * Engine currently selected: 0 system, 1 IJK, 2 VLC, 3 ExoPlayer. Other values reach the
     * URL-based choice at the end of startPlayback's engine selection.
     */
    public int playerType;
    /**
     * IJK or Android MediaPlayer created in startPlayback. It is null while ExoPlayer or VLC
     * plays, which is why the position, duration and seek methods check exoPlayer and playerType
     * == 2 first.
     */
    public AbstractMediaPlayer mediaPlayer;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    /**
     * Set by startSwitchTimeout to whether ExoPlayer was buffering (state 2) when the timeout was
     * armed.
     */
    public boolean buffering;
    /**
     * One-shot UA override. startPlayback uses customUa only when this is true and the string is
     * non-empty, then clears both, so the override applies to a single start.
     */
    public boolean useCustomUa;
    public String customUa;
    /**
     * Guard meaning a switch is already scheduled. While it is set, switchToNextPlayer and
     * onPlayerError return true without doing anything. play() clears it only on a fresh request.
     */
    public boolean engineSwitching;
    /**
     * User agent last chosen for a request. tryExoPlayer sets it on every attempt, and
     * startPlayback sets it on only some of its header branches.
     */
    public String userAgent;
    /**
     * Last size passed to setFixedSize, cached so updateVideoSize skips the call when the size has
     * not changed.
     */
    public int videoSurfaceWidth;
    public int videoSurfaceHeight;

    public LibVLC vlc;
    public MediaPlayer vlcPlayer;

    public ExoPlayer exoPlayer;
    public ExoListener exoListener;

    /**
     * Future of the background resolve submitted by play(). resetForNewChannel cancels it with
     * interruption.
     */
    public Future pendingTask;
    /**
     * Incremented for each new channel and copied into every PlayRequest, and passed to
     * WebPageRoute.dispatchResolved.
     */
    public int requestId;
    /**
     * URL last handed to resolveAndPlay. retryPlayback replays this value.
     */
    public String pendingUrl;
    /**
     * URL whose start resolveAndPlay deferred. Non-null only while that deferred PlayerTask is
     * pending; releasePlayers and the immediate path clear it.
     */
    public String pendingResolve;
    public String requestedUrl;
    /**
     * URL submitted for resolution after rewriting. onPlayerError switches engines with this
     * value, and does nothing while it is null.
     */
    public String lastUrl;
    public int switchCount;

    /**
     * Main-looper handler holding the pending TimeoutTask. It is replaced on each arm and set to
     * null on cancel.
     */
    public Handler timeoutHandler;
    public boolean switchPending;

    /**
     * Called with (-1, -1) when startPlayback cannot create or prepare an IJK or system player.
     */
    public Function2 onError;
    public Function1 stateListener;
    public Function0 retryTimer;
    public Function1 sourceListener;
    public Function2 onStatus;
    /**
     * Receives (engine type, display label) whenever a switch to another engine is scheduled.
     */
    public Function2 onPlayerSwitch;
    public int errorCount;

    static {
        // The lazy value is only computed on first access through lazyHolder.
        lazyHolder = LazyKt.lazy(new LazyInitializer());
    }

    /**
     * Only context is required. The start and fallback engines default to 1 (IJK) until play()
     * reads the stored player_type setting.
     */
    public Player(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // Both UA strings start empty, not null, so the length checks in startPlayback need no
        // null guard.
        userAgent = "";
        customUa = "";
        // All delayed starts and retries go through the main looper, so player creation runs on
        // the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        retryDelayMs = 100L;
        triedEngines = new LinkedHashSet<>();
        initialEngine = 1;
        defaultPlayerType = 1;
        fallbackType = 1;
    }

    /**
     * 切换到 IJK 播放引擎
     */
    public static final void switchToIjk(Player player, String url) {
        // Ignored while another switch is pending. Otherwise it cancels the timeout so it cannot
        // trigger a second switch, marks IJK tried, and posts a PlayerTask in mode 7 after 300 ms.
        if (!player.engineSwitching) {
            player.cancelSwitchTimeout();
            player.engineSwitching = true;
            player.triedEngines.add(1);
            player.playerType = 1;
            Function2 cb = player.onPlayerSwitch;
            if (cb != null) {
                cb.invoke(1, "IJK");
            }
            new Handler(Looper.getMainLooper()).postDelayed(new PlayerTask(player, url, 7), 300L);
        }
    }

    /**
     * 构建 ExoPlayer 媒体项，央视频源使用直播低延迟配置
     */
    public static MediaItem buildMediaItem(String url) {
        // A null URL yields a null Uri instead of throwing at Uri.parse.
        MediaItem.Builder item = new MediaItem.Builder().setUri(url == null ? null : Uri.parse(url));
        if (isYangshipinUrl(url)) {
            // For isYangshipinUrl sources, ExoPlayer is asked to hold the live edge at 5000 ms. It
            // may vary speed between 0.98x and 1.08x to drift back to that target without seeking.
            item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(5000L)
                    .setMinPlaybackSpeed(0.98F).setMaxPlaybackSpeed(1.08F).build());
        }
        return item.build();
    }

    /**
     * 构建 ExoPlayer 请求头（不含 User-Agent），央视频源补全 Referer/Origin
     */
    public static LinkedHashMap buildHeaders(String url) {
        // Copies custom headers except User-Agent, matched in any case. tryExoPlayer sends the UA
        // through setUserAgent, and repeating it here would send it twice.
        LinkedHashMap headers = new LinkedHashMap<>();
        LinkedHashMap configured = parseHeaderLines(AppConfig.customHeaders);
        AbstractMap withoutUa = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) configured.entrySet()) {
            if (!StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                withoutUa.put(entry.getKey(), entry.getValue());
            }
        }
        headers.putAll(withoutUa);
        // Referer and Origin are added only when no configured header of that name exists in any
        // letter case. A configured "referer: x" therefore suppresses the default Referer.
        if (isYangshipinUrl(url)) {
            boolean hasReferer = false;
            for (Object key : headers.keySet()) {
                if (StringsKt.equals((String) key, "Referer", true)) {
                    hasReferer = true;
                    break;
                }
            }
            if (!hasReferer) {
                headers.put("Referer", "https://yangshipin.cn/");
            }
            boolean hasOrigin = false;
            for (Object key : headers.keySet()) {
                if (StringsKt.equals((String) key, "Origin", true)) {
                    hasOrigin = true;
                    break;
                }
            }
            if (!hasOrigin) {
                headers.put("Origin", "https://yangshipin.cn");
            }
        }
        return headers;
    }

    /**
     * 读取用户设置的播放引擎顺序
     */
    public static List getPlayerOrder() {
        // The stored order is a comma-separated list of engine names. A missing preference falls
        // back to the same default text.
        String order = "ijk,exo,system,vlc";
        String stored = AppConfig.sp.getString("player_order", "ijk,exo,system,vlc");
        if (stored != null) {
            order = stored;
        }
        if (StringsKt.isBlank(order)) {
            // A blank preference returns the full list [1, 3, 2, 0] with no API-level filtering.
            return CollectionsKt.listOf(new Integer[]{1, 3, 2, 0});
        }
        boolean modernApi = Build.VERSION.SDK_INT >= 21;
        // Split keeps empty parts. These become "" after trimming and match no case, so "ijk,,exo"
        // yields [1, 3].
        Iterable parts = StringsKt.split(order, new String[]{","}, false, 0);
        ArrayList list = new ArrayList<>();
        for (String part : (Iterable<String>) parts) {
            String name = StringsKt.trim(part).toString().toLowerCase(Locale.ROOT);
            Integer engine;
            // 新系统跳过系统播放器，旧系统跳过 VLC
            if ((!modernApi || !name.equals("system")) && (modernApi || !name.equals("vlc"))) {
                switch (name) {
                    case "system":
                        engine = 0;
                        break;
                    case "exo":
                        engine = 3;
                        break;
                    case "ijk":
                        engine = 1;
                        break;
                    case "vlc":
                        engine = 2;
                        break;
                    default:
                        engine = null;
                        break;
                }
            } else {
                engine = null;
            }
            if (engine != null) {
                list.add(engine);
            }
        }
        return list;
    }

    public static boolean isM3u8Playlist(String content) {
        // The loop drops leading whitespace only; an all-whitespace or empty body becomes "" and
        // returns false.
        int length = content.length();
        int i = 0;
        CharSequence sequence;
        while (true) {
            if (i >= length) {
                sequence = "";
                break;
            }
            if (!CharsKt.isWhitespace(content.charAt(i))) {
                sequence = content.subSequence(i, content.length());
                break;
            }
            i++;
        }
        String trimmed = sequence.toString();
        // The start-of-file tag must open the text, but a media or variant tag anywhere also
        // counts. A body lacking "#EXTM3U" still passes when it contains segment entries.
        return trimmed.startsWith("#EXTM3U") || trimmed.contains("#EXTINF")
                || trimmed.contains("#EXT-X-STREAM-INF");
    }

    public static boolean isYangshipinUrl(String url) {
        // A configured source type of "ysp" (any case) makes every URL count, before the URL is
        // inspected.
        if (AppConfig.sourceType.equalsIgnoreCase("ysp")) {
            return true;
        }
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // Substring test on the lower-cased URL, so the markers match anywhere in host, path or
        // query.
        if (lowerUrl.contains("yangshipin") || lowerUrl.contains("livepid=")
                || lowerUrl.contains("cnlid=")) {
            return true;
        }
        // As a last check, the configured Referer or Origin header, found case-insensitively and
        // lower-cased, decides. A missing header is treated as "".
        LinkedHashMap headers = parseHeaderLines(AppConfig.customHeaders);
        Map.Entry refererEntry = null;
        for (Object item : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (StringsKt.equals((String) entry.getKey(), "Referer", true)) {
                refererEntry = entry;
                break;
            }
        }
        String referer = null;
        if (refererEntry != null) {
            String value = (String) refererEntry.getValue();
            if (value != null) {
                referer = value.toLowerCase(Locale.ROOT);
            }
        }
        if (referer == null) {
            referer = "";
        }
        Map.Entry originEntry = null;
        for (Object item : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (StringsKt.equals((String) entry.getKey(), "Origin", true)) {
                originEntry = entry;
                break;
            }
        }
        String origin = null;
        if (originEntry != null) {
            String value = (String) originEntry.getValue();
            if (value != null) {
                origin = value.toLowerCase(Locale.ROOT);
            }
        }
        if (origin == null) {
            origin = "";
        }
        return referer.contains("yangshipin.cn") || origin.contains("yangshipin.cn");
    }

    /**
     * 解析 "名称: 值" 形式的多行请求头
     */
    public static LinkedHashMap parseHeaderLines(String text) {
        LinkedHashMap headers = new LinkedHashMap<>();
        // Splitting on '\n' and then trimming also strips the '\r' of CRLF input, so both line
        // endings parse the same way.
        Iterable lines = StringsKt.split(text, new char[]{'\n'}, false, 0);
        ArrayList trimmedLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : (Iterable<String>) lines) {
            trimmedLines.add(StringsKt.trim(line).toString());
        }
        ArrayList nonEmptyLines = new ArrayList<>();
        for (Object line : trimmedLines) {
            if (((String) line).length() > 0) {
                nonEmptyLines.add(line);
            }
        }
        for (String line : (ArrayList<String>) nonEmptyLines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = StringsKt.trim(line.substring(0, colon)).toString();
                String value = StringsKt.trim(line.substring(colon + 1)).toString();
                if (name.length() > 0 && value.length() > 0) {
                    // Keys are case-sensitive. A later duplicate with identical case overwrites
                    // the value but keeps the first position in iteration order.
                    headers.put(name, value);
                }
            }
        }
        return headers;
    }

    /**
     * 将播放列表中的相对地址解析为绝对地址，PHP 中转地址取其 url 参数
     */
    public static String resolvePlaylistUri(String uri, URL base) {
        String trimmed = StringsKt.trim(uri).toString();
        // A blank input is returned as given, untrimmed, rather than resolved to the base URL.
        if (trimmed.length() == 0) {
            return uri;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Absolute http(s), data: and file: entries pass through trimmed. Everything else is
        // resolved against the playlist URL.
        if (!lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("data:")
                && !lower.startsWith("file:")) {
            // For a relative PHP relay whose url parameter is itself an absolute http(s) address,
            // that inner address replaces the entry. Any other parameter value falls back to
            // normal resolution.
            if (lower.contains(".php") && lower.contains("url=")) {
                String inner;
                try {
                    String absolute = new URL(base, trimmed).toString();
                    String queryParameter = Uri.parse(absolute).getQueryParameter("url");
                    if (queryParameter == null) {
                        queryParameter = "";
                    }
                    if (StringsKt.startsWith(queryParameter, "http://", true) || StringsKt.startsWith(queryParameter, "https://", true)) {
                        inner = queryParameter;
                    } else {
                        inner = null;
                    }
                } catch (Throwable t) {
                    inner = null;
                }
                if (inner != null) {
                    return inner;
                }
            }
            try {
                trimmed = new URL(base, trimmed).toString();
            } catch (Throwable t) {
            }
        }
        return trimmed;
    }

    public final boolean seekTo(long position) {
        // canSeek already requires a positive duration, so dur is above zero below.
        boolean can = canSeek();
        if (can) {
            long dur = getDuration();
            // The target is clamped to the duration, so seeking to 90000 in a 60000 ms item lands
            // at 60000.
            long targetMs = dur > 0 ? RangesKt.coerceAtMost(position, dur) : RangesKt.coerceAtLeast(position, 0L);
            try {
                // Dispatch order matters: an existing ExoPlayer wins, then VLC when playerType is
                // 2, otherwise the IJK/system player.
                ExoPlayer exo = exoPlayer;
                if (exo != null) {
                    exo.seekTo(exo.getCurrentMediaItemIndex(), targetMs);
                } else if (playerType == 2) {
                    MediaPlayer vlcInstance = vlcPlayer;
                    if (vlcInstance != null) {
                        vlcInstance.setTime(targetMs);
                    }
                } else {
                    IMediaPlayer ijk = mediaPlayer;
                    if (ijk != null) {
                        ijk.seekTo(targetMs);
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * IJK 播放 jdshipin/163189 的 PHP 中转地址时需先拉取播放列表
     */
    public final boolean isJdshipinRelay(String url) {
        // Only IJK needs the playlist prefetch, so every other engine returns false at once.
        if (playerType != 1) {
            return false;
        }
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            return false;
        }
        // Both ".php" and "url=" must appear. The relay markers are then looked for in the whole
        // URL and in the decoded url parameter, so an encoded inner address is matched too.
        if (lowerUrl.contains(".php") && lowerUrl.contains("url=")) {
            String innerLower;
            try {
                String queryParameter = Uri.parse(url).getQueryParameter("url");
                innerLower = (queryParameter == null ? "" : queryParameter).toLowerCase(Locale.ROOT);
            } catch (Throwable t) {
                innerLower = "";
            }
            return lowerUrl.contains("163189") || lowerUrl.contains("jdshipin")
                    || innerLower.contains("163189") || innerLower.contains("jdshipin");
        }
        return false;
    }

    public final void startSwitchTimeout() {
        // The setting is in seconds, 5 by default. 0 disables automatic line switching entirely,
        // and any previously armed timeout is left as it was.
        int rf = AppConfig.sp.getInt("play_timeout_switch_line", 5);
        if (rf == 0)
            return;
        long maxMs = rf * 1000L;
        System.currentTimeMillis();
        switchPending = false;
        ExoPlayer exo = exoPlayer;
        // Records whether ExoPlayer was buffering (state 2) at arm time. It is false when another
        // engine is active.
        buffering = exo != null && exo.getPlaybackState() == 2;
        Handler oldHandler = timeoutHandler;
        // Callbacks already queued on the old handler are removed first, so only one TimeoutTask
        // is ever pending per Player.
        if (oldHandler != null) {
            oldHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Example: a setting of 5 posts TimeoutTask mode 0 after 5000 ms.
        timeoutHandler.postDelayed(new TimeoutTask(this, 0), maxMs);
    }

    public final void stopPlayback() {
        // Cancelling first keeps a pending timeout from switching engines after playback was
        // stopped on purpose.
        cancelSwitchTimeout();
        // Each engine is stopped in its own try, so a failure in one does not leave the others
        // running. The players are stopped but not released.
        try {
            IMediaPlayer ijk = mediaPlayer;
            if (ijk != null) {
                ijk.stop();
            }
        } catch (Throwable t) {
        }
        try {
            ExoPlayer exo = exoPlayer;
            if (exo != null) {
                exo.stop();
            }
        } catch (Throwable t) {
        }
        try {
            MediaPlayer vlcInstance = vlcPlayer;
            if (vlcInstance != null) {
                vlcInstance.stop();
            }
        } catch (Throwable t) {
        }
    }

    public final void cancelSwitchTimeout() {
        // Removing every callback and message also drops a TimeoutTask that has not fired yet.
        Handler h = timeoutHandler;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        timeoutHandler = null;
    }

    /**
     * 重试播放
     */
    public final boolean retryPlayback() {
        if (!retryEnabled)
            return false;
        long currentTime = System.currentTimeMillis();
        // After 50 scheduled attempts this call refuses and resets the counter, so a later call
        // can start a new series.
        if (retryAttempts >= 50) {
            retryAttempts = 0;
            return false;
        }
        // Calls within 500 ms of the last scheduled retry are refused. A call at 1300 ms after one
        // at 1000 ms returns false.
        if (currentTime - lastRetryTime < 500)
            return false;
        String targetUrl = pendingUrl;
        if (targetUrl == null)
            return false;
        retryAttempts++;
        lastRetryTime = currentTime;
        // The retry replays pendingUrl through PlayerTask mode 6 after one second, and reports
        // true only because it was scheduled.
        new Handler(Looper.getMainLooper()).postDelayed(new PlayerTask(this, targetUrl, 6), 1000);
        return true;
    }

    /**
     * 切换到下一个播放引擎
     */
    public final boolean switchToNextPlayer(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // With auto switching turned off, errors are never turned into engine changes.
        if (!AppConfig.sp.getBoolean("player_auto_switch_enabled", true)) {
            return false;
        }
        // Reporting true while a switch is pending tells callers the error is already handled, so
        // they do not start a second switch.
        if (engineSwitching) {
            return true;
        }
        List order = getPlayerOrder();
        Integer nextEngine = null;
        Iterator iterator = order.iterator();
        // Example: order [1, 3, 2, 0] with tried {1} selects 3. With tried {1, 3, 2, 0} nothing is
        // left.
        while (iterator.hasNext()) {
            int engine = ((Number) iterator.next()).intValue();
            if (!triedEngines.contains(engine)) {
                nextEngine = engine;
                break;
            }
        }
        if (nextEngine == null) {
            String.valueOf(triedEngines);
            // All engines are exhausted: playerType goes back to the one the channel started with
            // and false tells the caller no switch happened.
            playerType = initialEngine;
            return false;
        }

        String engineName;
        // The label is only passed to onPlayerSwitch. Types outside 0 to 3 get a generic label.
        if (nextEngine == 1)
            engineName = "IJK";
        else if (nextEngine == 3)
            engineName = "ExoPlayer";
        else if (nextEngine == 2)
            engineName = "VLC";
        else
            engineName = nextEngine == 0 ? "\u7cfb\u7edf\u64ad\u653e\u5668" : "\u672a\u77e5";
        // The guard and tried set are updated before the delayed task is posted, so errors raised
        // in the next 300 ms are absorbed.
        engineSwitching = true;
        triedEngines.add(nextEngine);
        playerType = nextEngine.intValue();
        Function2 cb = onPlayerSwitch;
        if (cb != null) {
            cb.invoke(nextEngine, engineName);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new PlayerTask(this, url, 5), 300);
        return true;
    }

    /**
     * 创建 IjkMediaPlayer 实例
     */
    public final IjkMediaPlayer createIjkPlayer() {
        // decoder_type 0 (default) is MediaCodec for all videos, 1 adds HEVC hardware decoding,
        // and 2 is software decoding with frame and filter skipping.
        int hwAccelMode = AppConfig.sp.getInt("decoder_type", 0);
        boolean isLowApi = Build.VERSION.SDK_INT < 21;
        MemoryInfo meminfo = getMemoryInfo();
        long maxHeapMb = meminfo.maxMemoryMb;
        // Below API 21 this is always false. From API 21 it is true for a low-RAM device, a heap
        // of 192 MB or less, or a memory class from 1 to 192. A 256 MB heap with memory class 192
        // counts as low.
        boolean veryLowMem = !isLowApi && (meminfo.lowRamDevice || maxHeapMb <= 192
                || (meminfo.memoryClass >= 1 && meminfo.memoryClass < 193));
        IjkMediaPlayer player = new IjkMediaPlayer();
        // Pre-Lollipop devices are forced to software decoding at capped frame rate. Several of
        // these values are set again further down, and the later call's value is the one in
        // effect.
        if (isLowApi) {
            player.setOption(4, "mediacodec", 0);
            player.setOption(4, "mediacodec-hevc", 0);
            player.setOption(4, "framedrop", 10);
            player.setOption(2, "skip_loop_filter", 48);
            player.setOption(2, "skip_frame", 4);
            player.setOption(2, "skip_idct", 4);
            player.setOption(2, "threads", 4);
            player.setOption(4, "sync-av-start", 1);
            player.setOption(4, "max-fps", 25);
            player.setOption(1, "http-detect-range-support", 0);
            player.setOption(1, "multiple_requests", 1);
            player.setOption(1, "buffer_size", 524288);
            player.setOption(1, "tls_verify", 0);
            player.setOption(1, "safe", 0);
            player.setOption(1, "headers",
                    "User-Agent: Mozilla/5.0 (Linux; Android 4.4; Nexus 5) AppleWebKit/537.36\r\n");
        } else {
            switch (hwAccelMode) {
                case 1:
                    player.setOption(4, "mediacodec", 1);
                    player.setOption(4, "mediacodec-all-videos", 1);
                    player.setOption(4, "mediacodec-auto-rotate", 1);
                    player.setOption(4, "mediacodec-handle-resolution-change", 1);
                    player.setOption(4, "mediacodec-hevc", 1);
                    break;
                case 2:
                    player.setOption(4, "mediacodec", 0);
                    player.setOption(4, "framedrop", 5);
                    player.setOption(2, "skip_loop_filter", 48);
                    player.setOption(2, "skip_frame", 8);
                    player.setOption(2, "skip_idct", 8);
                    player.setOption(2, "threads", 0);
                    break;
                default:
                    player.setOption(4, "mediacodec", 1);
                    player.setOption(4, "mediacodec-all-videos", 1);
                    player.setOption(4, "mediacodec-auto-rotate", 1);
                    player.setOption(4, "mediacodec-handle-resolution-change", 1);
                    break;
            }
        }
        player.setOption(4, "fast", 1);
        player.setOption(4, "opensles", 0);
        player.setOption(4, "soundtouch", 0);
        player.setOption(4, "mediacodec-aac", 0);
        // Probe limits: 1 MiB of input and 1.5 s of analysis, both in bytes and microseconds as
        // ffmpeg expects.
        player.setOption(1, "probesize", 1024 * 1024);
        player.setOption(1, "analyzeduration", 1500000);
        player.setOption(2, "downmix", 1);
        // Units are 1.25 MiB. From API 21 any heap of 192 MB or less is already veryLowMem and
        // gets 4, so the 2 and 3 tiers only apply below API 21. There a 100 MB heap gives 3, i.e.
        // 3932160 bytes.
        int maxBufSize = veryLowMem ? 4 : maxHeapMb < 64 ? 2 : maxHeapMb < 128 ? 3 : 4;
        player.setOption(4, "max-buffer-size", maxBufSize * 1280 * 1024);
        // Minimum frames before playback: 3 for heaps under 64 MB, 4 for low-memory devices,
        // otherwise 5.
        player.setOption(4, "min-frames", maxHeapMb < 64 ? 3 : veryLowMem ? 4 : 5);
        player.setOption(4, "infbuf", 0);
        // Network timeouts are in microseconds: 12 s read on old devices, 10 s otherwise, and 6 s
        // to connect.
        player.setOption(1, "timeout", isLowApi ? 12000000 : 10000000);
        player.setOption(1, "connect_timeout", 6000000);
        player.setOption(1, "allowed_extensions", "ALL");
        player.setOption(1, "rtsp_transport", "tcp");
        player.setOption(1, "rtsp_flags", "prefer_tcp");
        player.setOption(1, "user_agent",
                new StringBuilder("Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE).append(") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36").toString());
        player.setOption(1, "flush_packets", 1);
        player.setOption(1, "genpts", 1);
        player.setOption(1, "fflags", "ignidx+igndts");
        // Undoes the skip_frame 8 of the software branch for modes 0 and 1 only, so software mode
        // keeps skipping frames.
        if (!isLowApi && hwAccelMode != 2) player.setOption(2, "skip_frame", 0);
        player.setOption(1, "err_detect", "ignore_err");
        player.setOption(1, "max_interleave_delta", 10000000);
        player.setOption(1, "http-detect-range-support", 0);
        player.setOption(4, "start-on-prepared", 1);
        // Overrides the framedrop values set above: 3 in software mode, 1 in every other mode.
        player.setOption(4, "framedrop", hwAccelMode == 2 ? 3 : 1);
        player.setOption(4, "packet-buffering", 0);
        player.setOption(4, "sync-av-start", 1);
        player.setOption(4, "enable-accurate-seek", 0);
        player.setOption(1, "reconnect", 1);
        player.setOption(1, "reconnect_streamed", 1);
        player.setOption(1, "reconnect_delay_max", 2);
        player.setOption(1, "reconnect_at_eof", 0);
        player.setOption(4, "find_stream_info", 1);
        // Lets the decoder choose its thread count from API 21. Old devices keep the fixed 4
        // threads set earlier.
        if (!isLowApi) player.setOption(2, "threads", 0);
        player.setOption(4, "video-pictq-size", 3);
        player.setOption(4, "max_cached_duration", 3000);
        player.setOption(4, "overlay-format", 842225234);
        player.setOption(1, "tls_verify", 0);
        player.setOption(1, "protocol_whitelist",
                "crypto,file,http,https,tls,rtp,rtmp,rtsp,tcp,udp");
        // These disable the connection reuse the low-API block turned on, so every HTTP request
        // uses a fresh connection unless startPlayback re-enables it.
        player.setOption(1, "multiple_requests", 0);
        player.setOption(1, "http_persistent", 0);
        player.setOption(1, "http_seekable", 0);
        return player;
    }

    /**
     * 创建播放器实例（根据 playerType）
     */
    public final AbstractMediaPlayer createPlayer() {
        AbstractMediaPlayer player;
        // A missing IJK native library (UnsatisfiedLinkError) or any exception falls back to
        // Android's MediaPlayer. With auto switching on, playerType also becomes 0 so later checks
        // treat the session as the system player.
        switch (playerType) {
            case 1:
                try {
                    player = createIjkPlayer();
                } catch (UnsatisfiedLinkError e) {
                    if (AppConfig.sp.getBoolean("player_auto_switch_enabled", true)) {
                        playerType = 0;
                        player = new AndroidMediaPlayer();
                        break;
                    }
                    player = new AndroidMediaPlayer();
                    break;
                } catch (Exception e) {
                    if (AppConfig.sp.getBoolean("player_auto_switch_enabled", true)) {
                        playerType = 0;
                        player = new AndroidMediaPlayer();
                        break;
                    } else {
                        player = new AndroidMediaPlayer();
                        break;
                    }
                }
                break;
            // Types other than 0 and 1 also try IJK, but here only an Exception falls back; a link
            // error propagates.
            default:
                try {
                    player = createIjkPlayer();
                } catch (Exception e) {
                    player = new AndroidMediaPlayer();
                }
                break;
            case 0:
                player = new AndroidMediaPlayer();
                break;
        }
        return player;
    }

    /**
     * 更新视频尺寸，调整 surface 大小并通知宽高比
     */
    public final void updateVideoSize(float aspectRatio, int width, int height) {
        // Zero or negative sizes skip the resize. play() uses (0, 0) to reset the tag without
        // touching the surface.
        if (width > 0 && height > 0) {
            SurfaceHolder holder = surfaceHolder;
            // setFixedSize is only called when the size changed, which keeps repeated size events
            // from re-laying out the surface.
            if (holder != null && (width != videoSurfaceWidth || height != videoSurfaceHeight)) {
                holder.setFixedSize(width, height);
                videoSurfaceWidth = width;
                videoSurfaceHeight = height;
            }
        }

        VideoResolutionTag.update(context, width, height);

        // The aspect-ratio notification is posted to the main thread so callers on player threads
        // can use this method.
        new Handler(Looper.getMainLooper()).post(new VideoSizeTask(this, width, height, aspectRatio, 1));
    }

    public final long getCurrentPosition() {
        try {
            ExoPlayer exo = exoPlayer;
            long pos;
            if (exo != null) {
                pos = exo.getCurrentPosition();
            } else if (playerType == 2) {
                MediaPlayer vlcInstance = vlcPlayer;
                pos = vlcInstance != null ? vlcInstance.getTime() : 0;
            } else {
                IMediaPlayer ijk = mediaPlayer;
                pos = ijk != null ? ijk.getCurrentPosition() : 0;
            }
            // Negative positions reported by an engine are clamped to 0, and any engine exception
            // also reads as 0.
            return RangesKt.coerceAtLeast(pos, 0L);
        } catch (Exception e) {
            return 0;
        }
    }

    public final MemoryInfo getMemoryInfo() {
        // Heap limit in whole MiB by integer division: 201326592 bytes gives 192.
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager manager;
        if (systemService instanceof ActivityManager) {
            manager = (ActivityManager) systemService;
        } else {
            manager = null;
        }
        // Without an ActivityManager the memory class is 0, which the callers' range checks (1 to
        // 192) ignore.
        int memoryClass = manager != null ? manager.getMemoryClass() : 0;
        // isLowRamDevice exists from API 19 only. Older devices report false.
        boolean lowRam = Build.VERSION.SDK_INT >= 19 && manager != null ? manager.isLowRamDevice() : false;
        return new MemoryInfo(memoryClass, maxMemoryMb, lowRam);
    }

    public final long getDuration() {
        try {
            ExoPlayer exo = exoPlayer;
            long dur;
            if (exo != null) {
                dur = exo.getDuration();
            } else if (playerType == 2) {
                MediaPlayer vlcInstance = vlcPlayer;
                dur = vlcInstance != null ? vlcInstance.getLength() : 0;
            } else {
                IMediaPlayer ijk = mediaPlayer;
                dur = ijk != null ? ijk.getDuration() : 0;
            }
            // Negative values, including ExoPlayer's unset-time marker, become 0. Live streams
            // therefore report 0, which makes canSeek false.
            return dur >= 0 && dur != -9223372036854775807L ? dur : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public final boolean onPlayerError(int errorCode) {
        if (!AppConfig.sp.getBoolean("player_auto_switch_enabled", true)) {
            return false;
        }
        if (engineSwitching) {
            return true;
        }
        // Only the listed error codes start an engine switch, and unlisted codes return false. A
        // listed code with no lastUrl also returns false.
        switch (errorCode) {
            case -10000:
            case -1010:
            case -1007:
            case -1005:
            case -1004:
            case -1002:
            case -110:
            case -38:
            case -1:
            case 1:
            case 100:
                if (lastUrl != null) {
                    // The timeout is cancelled first so it cannot start a second switch for the
                    // same failure.
                    cancelSwitchTimeout();
                    String lastUrl = this.lastUrl;
                    Intrinsics.checkNotNull(lastUrl);
                    return switchToNextPlayer(lastUrl);
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public final boolean isPlaying() {
        try {
            ExoPlayer exo = exoPlayer;
            if (exo != null) {
                // ExoPlayer counts as playing only in STATE_READY (3) with playWhenReady set and
                // no suppression reason such as lost audio focus.
                if (exo.getPlaybackState() != 3 || !exo.getPlayWhenReady()) {
                    return false;
                }
                if (exo.getPlaybackSuppressionReason() != 0) {
                    return false;
                }
            } else if (playerType == 2) {
                MediaPlayer vlcInstance = vlcPlayer;
                if (vlcInstance == null || !vlcInstance.isPlaying()) {
                    return false;
                }
            } else {
                IMediaPlayer ijk = mediaPlayer;
                if (ijk == null || !ijk.isPlaying()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean canSeek() {
        try {
            ExoPlayer exo = exoPlayer;
            if (exo != null) {
                // ExoPlayer also needs a seekable, non-live item. The other engines only need a
                // positive duration.
                if (exo.isCurrentMediaItemSeekable() && !exo.isCurrentMediaItemLive() && getDuration() > 0)
                    return true;
            } else if (playerType == 2) {
                if (getDuration() > 0)
                    return true;
            } else if (getDuration() > 0)
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final void play(String url, boolean skipResolve) {
        Intrinsics.checkNotNullParameter(url, "url");

        // A fresh request (skipResolve false) re-reads the stored engine. With skipResolve true
        // the current playerType is kept.
        if (!skipResolve) {
            int type = AppConfig.sp.getInt("player_type", 0);
            if (type != playerType)
                playerType = type;
        }

        String inputUrl = StringsKt.trim(url).toString();
        String lowerUrl = inputUrl.toLowerCase(Locale.ROOT);
        boolean isRtspScheme = lowerUrl.startsWith("rtsp://")
                || lowerUrl.startsWith("rtsps://");
        // Spaces are escaped only for RTSP URLs. Other schemes keep the text as entered.
        if (isRtspScheme && inputUrl.indexOf(' ') >= 0) {
            inputUrl = inputUrl.replace(" ", "%20");
        }

        if (!skipResolve) {
            // requestId is incremented here, before it is copied into the PlayRequest below, so
            // results carrying the previous id belong to the old channel.
            resetForNewChannel();
            requestedUrl = inputUrl;
        }

        AppConfig.sp.getInt("player_type", 0);
        Set tried = triedEngines;
        if (!skipResolve) {
            // Per-channel counters and the tried set are cleared only for fresh requests. Calls
            // with skipResolve true keep them and just add the current engine.
            tried.clear();
            initialEngine = playerType;
            engineSwitching = false;
            updateVideoSize(1.0F, 0, 0);
            retryEnabled = false;
            retryAttempts = 0;
            errorCount = 0;
            switchCount = 0;
        }
        // The active engine is always recorded, so switchToNextPlayer never picks it again for
        // this channel.
        tried.add(playerType);

        PlayRequest urlHolder = new PlayRequest();
        urlHolder.requestId = requestId;
        urlHolder.url = inputUrl;

        // jdshipin/163189 主机改走 https
        String lowerInput = inputUrl.toLowerCase(Locale.ROOT);
        boolean relayHost;
        try {
            String host = Uri.parse(inputUrl).getHost();
            String hostLower = (host == null ? "" : host).toLowerCase(Locale.ROOT);
            relayHost = hostLower.contains("jdshipin") || hostLower.contains("163189");
        } catch (Throwable t) {
            relayHost = false;
        }
        if (lowerInput.startsWith("http://") && relayHost) {
            String rest = inputUrl.substring(4);
            urlHolder.url = "https".concat(rest);
        }

        // PHP 中转地址中指向 jdshipin/163189 的 url 参数直接使用
        String relayUrl = (String) urlHolder.url;
        String lowerRelay = relayUrl.toLowerCase(Locale.ROOT);
        String innerUrl;
        if (!lowerRelay.startsWith("http://") && !lowerRelay.startsWith("https://")
                || !lowerRelay.contains(".php") || !lowerRelay.contains("url=")) {
            innerUrl = null;
        } else {
            try {
                String queryParameter = Uri.parse(relayUrl).getQueryParameter("url");
                String candidate = StringsKt.trim(queryParameter == null ? "" : queryParameter).toString();
                String lowerCandidate = candidate.toLowerCase(Locale.ROOT);
                boolean relayTarget = lowerCandidate.contains("163189")
                        || lowerCandidate.contains("jdshipin");
                // The inner address replaces the outer URL only when it is absolute http(s) and
                // itself names a relay host. Other PHP wrappers are left intact.
                if ((StringsKt.startsWith(candidate, "http://", true) || StringsKt.startsWith(candidate, "https://", true)) && relayTarget) {
                    innerUrl = candidate;
                } else {
                    innerUrl = null;
                }
            } catch (Throwable t) {
                innerUrl = null;
            }
        }
        if (innerUrl != null) {
            urlHolder.url = innerUrl;
        }

        String processedUrl = (String) urlHolder.url;
        String lowerProcessed = processedUrl.toLowerCase(Locale.ROOT);
        LinkedHashMap headerMap = parseHeaderLines(AppConfig.customHeaders);

        boolean isLowApi = Build.VERSION.SDK_INT < 21;
        boolean isSystemPlayer = playerType == 0;
        boolean isHttps = lowerProcessed.startsWith("https://");
        boolean isPhp = lowerProcessed.contains(".php");
        boolean isUaHls = lowerProcessed.contains("ua=") && lowerProcessed.contains("hls=");

        // Known PHP relay patterns, or any .php URL with an id parameter, go to ResolveTask mode 0
        // before any engine rule.
        boolean firstTryPhpPattern = lowerProcessed.contains("1080p.php")
                || lowerProcessed.contains("xclive.php")
                || lowerProcessed.contains("mzlive.php")
                || lowerProcessed.contains("nn_x64")
                || lowerProcessed.contains("tvrelay.example")
                || lowerProcessed.contains("yy.php")
                || (isPhp && (lowerProcessed.contains("?id=") || lowerProcessed.contains("&id=")));

        // Hints that the URL may return a playlist, not media. Only the system player path (and
        // old HTTPS) uses it.
        boolean shouldCheckM3u8 = lowerProcessed.contains(".php")
                || lowerProcessed.contains("?")
                || lowerProcessed.contains("/live/")
                || lowerProcessed.contains("/proxy/");

        ExecutorService service;
        Runnable task;
        if (firstTryPhpPattern) {
            service = PlayerSupport.executor();
            task = new ResolveTask(urlHolder, this, headerMap, 0);
        } else if (isLowApi && isHttps || isSystemPlayer && shouldCheckM3u8) {
            service = PlayerSupport.executor();
            task = new ResolveTask(urlHolder, this, headerMap, 1);
        } else {
            String checkUrl = (String) urlHolder.url;
            // A URL carrying both ua= and hls= goes to UaHlsTask unless ExoPlayer or VLC is
            // selected. Those engines fall through to the default ResolveTask mode 1.
            if (isUaHls) {
                int type = playerType;
                if (type != 3 && type != 2) {
                    service = PlayerSupport.executor();
                    task = new UaHlsTask(urlHolder, this);
                    pendingTask = service.submit(task);
                    lastUrl = (String) urlHolder.url;
                    startSwitchTimeout();
                    return;
                }
            } else {
                // IJK 播放需 Cookie/sec- 头或深圳台的 m3u8 时先拉取播放列表
                if (playerType == 1 && !headerMap.isEmpty()) {
                    String lowerCheck = checkUrl.toLowerCase(Locale.ROOT);
                    if ((lowerCheck.startsWith("http://") || lowerCheck.startsWith("https://"))
                            && lowerCheck.contains(".m3u8")) {
                        String hostLower;
                        try {
                            String host = Uri.parse(checkUrl).getHost();
                            hostLower = (host == null ? "" : host).toLowerCase(Locale.ROOT);
                        } catch (Throwable t) {
                            hostLower = "";
                        }
                        boolean prefetch;
                        // For IJK with custom headers and an http(s) .m3u8 URL, the playlist is
                        // fetched first when the host matches. It is also fetched when a Cookie or
                        // sec-* header is configured, matched in any case.
                        if (hostLower.contains("sztv-live.sztv.com.cn")) {
                            prefetch = true;
                        } else {
                            prefetch = false;
                            for (String key : (Set<String>) headerMap.keySet()) {
                                if (StringsKt.equals(key, "Cookie", true) || StringsKt.startsWith(key, "sec-", true)) {
                                    prefetch = true;
                                    break;
                                }
                            }
                        }
                        if (prefetch) {
                            service = PlayerSupport.executor();
                            task = new ResolveTask(urlHolder, this, headerMap, 2);
                            pendingTask = service.submit(task);
                            lastUrl = (String) urlHolder.url;
                            startSwitchTimeout();
                            return;
                        }
                    }
                }
                // This check runs only when the URL lacks the ua=/hls= pair.
                if (isJdshipinRelay((String) urlHolder.url)) {
                    service = PlayerSupport.executor();
                    task = new ResolveTask(urlHolder, this, headerMap, 3);
                    pendingTask = service.submit(task);
                    lastUrl = (String) urlHolder.url;
                    startSwitchTimeout();
                    return;
                }
            }
            service = PlayerSupport.executor();
            task = new ResolveTask(urlHolder, this, headerMap, 1);
        }
        // Every path stores the Future and the final URL, then arms the switch timeout. Submission
        // comes first so the timeout measures the resolve as well.
        pendingTask = service.submit(task);
        lastUrl = (String) urlHolder.url;
        startSwitchTimeout();
    }

    public final void resolveAndPlay(String url) {
        // 交给网页路由处理时不再继续
        if (WebPageRoute.dispatchResolved(context, this, url, requestId)) {
            return;
        }

        // Stored before any release so retryPlayback can replay exactly this URL.
        pendingUrl = url;
        PlayerTask cb = retryRunnable;
        Handler ctx = mainHandler;
        if (cb != null) {
            // A start deferred by an earlier call is removed, so only the newest URL gets a
            // delayed start.
            ctx.removeCallbacks(cb);
        }
        retryRunnable = null;
        pendingResolve = null;

        // Records whether an IJK or system player existed. ExoPlayer and VLC do not set
        // mediaPlayer, so they always start at once.
        int engineCount = mediaPlayer != null ? 1 : 0;
        releasePlayers();
        // Set after releasePlayers because that call clears pendingResolve.
        pendingResolve = url;

        if (engineCount != 0) {
            int initialType = playerType;
            // 旧播放器刚释放时延迟启动
            if (initialType == 1 || initialType == 0) {
                PlayerTask retryTask = new PlayerTask(this, url, 0);
                retryRunnable = retryTask;
                ctx.postDelayed(retryTask, retryDelayMs);
                return;
            }
        }
        pendingResolve = null;
        url.toLowerCase(Locale.ROOT);
        startPlayback(url);
    }

    public final void startPlayback(String url) {
        String lowerUrl = url.toLowerCase(Locale.ROOT);

        boolean isRtmp = lowerUrl.startsWith("rtmp://");
        boolean isRtsp = lowerUrl.startsWith("rtsp://");
        boolean isDash = lowerUrl.contains(".m4s")
                || lowerUrl.contains("/dash/")
                || lowerUrl.contains(".mpd");
        if (!lowerUrl.contains("p2p")) {
            lowerUrl.contains("webrtc");
        }
        boolean isBilibili = lowerUrl.contains("bilibili")
                || lowerUrl.contains("bilivideo")
                || lowerUrl.contains("bvc");
        if (lowerUrl.contains("ottiptv")) {
            lowerUrl.contains("huya");
        }
        boolean isJdshipin = lowerUrl.contains("jdshipin")
                || lowerUrl.contains("163189");
        boolean isYyUrl = lowerUrl.contains("yy.php")
                || lowerUrl.contains("/live/yy");
        boolean isYangshipin = isYangshipinUrl(url);
        if ((lowerUrl.contains(".m3u8") || lowerUrl.contains("hls")) && !lowerUrl.contains("live")) {
            lowerUrl.contains("\u76f4\u64ad");
        }

        int engine;
        // Engine choice: isYangshipinUrl sources always use ExoPlayer, RTSP uses VLC from API 21
        // unless it failed before, and RTSP below API 21 uses the system player. Otherwise
        // playerType decides.
        if (isYangshipin && Build.VERSION.SDK_INT >= 16) {
            engine = 3;
        } else if (isRtsp && Build.VERSION.SDK_INT >= 21 && !vlcFailed && Build.VERSION.SDK_INT >= 21) {
            engine = 2;
        } else if (isRtsp && Build.VERSION.SDK_INT < 21) {
            engine = 0;
        } else {
            int pt = playerType;
            if (pt == 1) {
                engine = 1;
            } else if (pt == 3) {
                engine = 3;
            } else if (pt == 2) {
                engine = 2;
            } else if (pt != 0) {
                if (isRtmp && Build.VERSION.SDK_INT >= 21 && !vlcFailed && Build.VERSION.SDK_INT >= 21) {
                    engine = 2;
                } else if ((!isDash && !isBilibili || Build.VERSION.SDK_INT < 16)
                        && (!isJdshipin && !isYyUrl || Build.VERSION.SDK_INT < 16)) {
                    engine = 1;
                } else {
                    engine = 3;
                }
            } else {
                engine = 0;
            }
        }

        Set tried = triedEngines;
        // When VLC or ExoPlayer fails to start, the engine is marked tried and a switch is
        // requested. If no switch is scheduled, control falls through to the IJK/system path
        // below.
        if (engine == 2) {
            if (Build.VERSION.SDK_INT >= 21 && !vlcFailed
                    && Build.VERSION.SDK_INT >= 21) {
                if (tryVlcPlayer(url))
                    return;
                tried.add(2);
                if (switchToNextPlayer(url))
                    return;
            } else {
                tried.add(2);
            }
        } else if (engine == 3) {
            if (Build.VERSION.SDK_INT >= 16) {
                if (tryExoPlayer(url))
                    return;
                tried.add(3);
                if (switchToNextPlayer(url))
                    return;
            } else {
                tried.add(3);
            }
        }

        // Leaving this block by break, or by an exception in the setup below, ends in the
        // onError(-1, -1) call after it.
        preparing: {
            AbstractMediaPlayer player;
            HashMap urlMap;
            LinkedHashMap drMap;
            boolean accurateYsp;
            try {
                player = EngineRace.create(this);
                // Stored at once so releasePlayers can free the player even if setup fails later.
                mediaPlayer = player;

                SurfaceHolder holder = surfaceHolder;
                // The display is attached only when the surface exists and is valid. Otherwise the
                // player is given no display.
                if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                    player.setDisplay(holder);
                } else {
                    String.valueOf(holder);
                    if (holder != null) {
                        Surface surface = holder.getSurface();
                        if (surface != null) {
                            surface.isValid();
                        }
                    }
                    player.setDisplay(null);
                }

                // Starts from the configured custom headers. A non-empty configured User-Agent,
                // matched in any case, also becomes userAgent.
                urlMap = new HashMap();
                drMap = parseHeaderLines(AppConfig.customHeaders);
                if (!drMap.isEmpty()) {
                    urlMap.putAll(drMap);

                    Map.Entry uaEntry = null;
                    for (Object next : drMap.entrySet()) {
                        Map.Entry entry = (Map.Entry) next;
                        if (StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                            uaEntry = entry;
                            break;
                        }
                    }
                    if (uaEntry != null) {
                        String uaPair = (String) uaEntry.getValue();
                        if (uaPair != null && uaPair.length() > 0) {
                            userAgent = uaPair;
                        }
                    }
                }

                accurateYsp = isYangshipinUrl(url);
            } catch (Exception e) {
                break preparing;
            }

            IMediaPlayer mp = player;
            boolean skipEncryption = false;
            boolean accurateUa = false;

            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host == null)
                    host = "";
                String path = uri.getPath();
                if (path == null)
                    path = "";
                String innerUrl = uri.getQueryParameter("url");
                String innerLower = (innerUrl == null ? "" : innerUrl).toLowerCase(Locale.ROOT);

                boolean jdshipin163 = lowerUrl.contains("163189")
                        || lowerUrl.contains("jdshipin")
                        || lowerUrl.contains("iptv.php")
                        || innerLower.contains("163189")
                        || innerLower.contains("jdshipin")
                        || innerLower.contains("iptv.php");

                // UA precedence: the one-shot customUa first, then a Base64 "ua" query parameter,
                // then the configured or per-site choice below. Either of the first two sets
                // accurateUa, which skips the rest.
                if (useCustomUa && customUa.length() > 0) {
                    urlMap.put("User-Agent", customUa);
                    userAgent = customUa;
                    accurateUa = true;
                    useCustomUa = false;
                    customUa = "";
                } else {
                    String queryUa = uri.getQueryParameter("ua");
                    if (queryUa != null && queryUa.length() != 0) {
                        try {
                            // Flag 0 is Base64.DEFAULT. Input that fails to decode is ignored and
                            // leaves accurateUa false.
                            byte[] bytes = Base64.decode(queryUa, 0);
                            String s = StringsKt.trim(new String(bytes, Charsets.UTF_8)).toString();
                            if (s.length() > 0) {
                                urlMap.put("User-Agent", s);
                                userAgent = s;
                                accurateUa = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                if (!accurateUa) {
                    String sourceUaStored = AppConfig.customUserAgent;

                    String sourceUa = AppConfig.sp.getString("current_source_player_ua", "");
                    if (sourceUa == null)
                        sourceUa = "";

                    String videoPlayerUa = AppConfig.sp.getString("video_player_ua", "okhttp");
                    if (videoPlayerUa == null)
                        videoPlayerUa = "okhttp";

                    Map.Entry hdrUaEntry = null;
                    for (Object pair : drMap.entrySet()) {
                        Map.Entry entry = (Map.Entry) pair;
                        if (StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                            hdrUaEntry = entry;
                            break;
                        }
                    }
                    String hdrUaVal = hdrUaEntry != null ? (String) hdrUaEntry.getValue() : null;
                    if (hdrUaVal != null && hdrUaVal.length() <= 0) {
                        hdrUaVal = null;
                    }

                    // Per-site defaults apply only when nothing is configured: no custom headers,
                    // no stored or source UA, and video_player_ua empty or the default "okhttp".
                    if (drMap.isEmpty() && sourceUaStored.length() <= 0 && sourceUa.length() <= 0
                            && (videoPlayerUa.length() <= 0 || Intrinsics.areEqual(videoPlayerUa, "okhttp"))) {
                        // 未配置 UA 时按站点选择
                        if (path.contains("tuiliu.php")
                                || host.contains("bkpcp") && path.contains(".php")) {
                            // Branches are tried in order and the first match wins. Only some of
                            // them also update userAgent; the others change only the request
                            // headers.
                            urlMap.put("User-Agent", "ijkplayer");
                            userAgent = "ijkplayer";
                        } else if (host.contains("migu")
                                || host.contains("\u54aa\u5495")
                                || path.contains("/mg/")
                                || path.contains("1080P.php")) {
                            urlMap.put("Referer", "https://www.miguvideo.com/");
                            urlMap.put("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
                            Object uaVal = urlMap.get("User-Agent");
                            Intrinsics.checkNotNull(uaVal);
                            userAgent = (String) uaVal;
                        } else if (path.contains("yy.php")
                                || path.contains("/live/yy")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.yy.com/");
                            urlMap.put("Origin", "https://www.yy.com");
                        } else if (path.contains("douyu")
                                || host.contains("douyu")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.douyu.com/");
                        } else if ((path.contains("huya")
                                || host.contains("huya"))
                                && !host.contains("ottiptv")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.huya.com/");
                            urlMap.put("Origin", "https://www.huya.com");
                        } else if (host.contains("ottiptv")) {
                            // These hosts get no header changes. They only enable retryPlayback
                            // for this channel.
                            retryEnabled = true;
                        } else if (path.contains(".php")
                                && (host.contains("183.")
                                        || host.contains("live")
                                        || path.contains("live"))) {
                            retryEnabled = true;
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                        } else if (host.contains("bilibili")
                                || host.contains("bilivideo")
                                || host.contains("bvc")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.bilibili.com/");
                            urlMap.put("Origin", "https://www.bilibili.com");
                        } else if (jdshipin163
                                || host.contains("jdshipin")
                                || host.contains("163189")) {
                            urlMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                            // Relay hosts get a short desktop UA and the HLS demuxer settings
                            // applied further down.
                            skipEncryption = true;
                        } else {
                            String uaVal = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
                            urlMap.put("User-Agent", uaVal);
                            userAgent = uaVal;
                        }
                    } else {
                        // Configured UA order: custom header UA, then AppConfig.customUserAgent,
                        // then current_source_player_ua, then video_player_ua. Site rules below
                        // then add only Referer/Origin.
                        String playUa;
                        if (hdrUaVal != null && hdrUaVal.length() != 0) {
                            playUa = hdrUaVal;
                        } else if (sourceUaStored.length() <= 0) {
                            if (sourceUa.length() > 0) {
                                playUa = sourceUa;
                            } else {
                                playUa = videoPlayerUa;
                            }
                        } else {
                            playUa = sourceUaStored;
                        }
                        urlMap.put("User-Agent", playUa);
                        userAgent = playUa;

                        if (host.contains("migu")
                                || host.contains("\u54aa\u5495")
                                || path.contains("/mg/")
                                || path.contains("1080P.php")) {
                            urlMap.put("Referer", "https://www.miguvideo.com/");
                        } else if (path.contains("yy.php")
                                || path.contains("/live/yy")) {
                            urlMap.put("Referer", "https://www.yy.com/");
                            urlMap.put("Origin", "https://www.yy.com");
                        } else if (path.contains("douyu")
                                || host.contains("douyu")) {
                            urlMap.put("Referer", "https://www.douyu.com/");
                        } else if ((path.contains("huya")
                                || host.contains("huya"))
                                && !host.contains("ottiptv")) {
                            urlMap.put("Referer", "https://www.huya.com/");
                            urlMap.put("Origin", "https://www.huya.com");
                        } else if (host.contains("ottiptv")) {
                            retryEnabled = true;
                        } else if (jdshipin163
                                || host.contains("jdshipin")
                                || host.contains("163189")) {
                            skipEncryption = true;
                        }
                    }
                }

                // Referer and Origin are filled in only when absent in any case, matching
                // buildHeaders for ExoPlayer.
                if (accurateYsp) {
                    boolean hasReferer = false;
                    for (Object key : urlMap.keySet()) {
                        if (StringsKt.equals((String) key, "Referer", true)) {
                            hasReferer = true;
                            break;
                        }
                    }
                    if (!hasReferer) {
                        urlMap.put("Referer", "https://yangshipin.cn/");
                    }
                    boolean hasOrigin = false;
                    for (Object key : urlMap.keySet()) {
                        if (StringsKt.equals((String) key, "Origin", true)) {
                            hasOrigin = true;
                            break;
                        }
                    }
                    if (!hasOrigin) {
                        urlMap.put("Origin", "https://yangshipin.cn");
                    }
                }
            } catch (Exception e) {
                // Any failure while choosing headers falls back to a plain desktop UA. Entries
                // already added stay.
                urlMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            }

            try {
                if (mp instanceof IjkMediaPlayer) {
                    IjkMediaPlayer ijk = (IjkMediaPlayer) mp;
                    // Relay sources force the HLS demuxer with a 10 MiB, 10 s probe, and turn off
                    // seeking so IJK does not issue range requests.
                    if (skipEncryption) {
                        ijk.setOption(1, "iformat", "hls");
                        ijk.setOption(1, "probesize", 10485760);
                        ijk.setOption(1, "analyzeduration", 10000000);
                        ijk.setOption(1, "allowed_extensions", "ALL");
                        ijk.setOption(1, "icy", 0);
                        ijk.setOption(1, "seekable", 0);
                        ijk.setOption(1, "http_seekable", 0);
                        ijk.setOption(1, "http-detect-range-support", 0);
                    }

                    if (!urlMap.isEmpty()) {
                        Set entrySet = urlMap.entrySet();
                        // Headers are joined with CRLF and end with CRLF, the format IJK's headers
                        // option takes. HeaderLineFormat renders each entry.
                        String headerString = CollectionsKt.joinToString(entrySet, "\r\n", "", "", -1, "...", new HeaderLineFormat()) + "\r\n";
                        ijk.setOption(1, "headers", headerString);

                        // Only exact-case "User-Agent" and "Referer" keys are also passed as their
                        // dedicated options.
                        if (urlMap.containsKey("User-Agent")) {
                            ijk.setOption(1, "user_agent", (String) urlMap.get("User-Agent"));
                        }
                        if (urlMap.containsKey("Referer")) {
                            ijk.setOption(1, "referer", (String) urlMap.get("Referer"));
                        }
                    }

                    // An explicit UA shrinks probing to 256 KiB and 0.5 s for a faster start.
                    if (accurateUa) {
                        ijk.setOption(1, "probesize", 262144);
                        ijk.setOption(1, "analyzeduration", 500000);
                        ijk.setOption(4, "max-buffer-size", 4194304);
                        ijk.setOption(4, "min-frames", 3);
                        ijk.setOption(4, "framedrop", 1);
                        ijk.setOption(1, "seekable", 0);
                        ijk.setOption(1, "http_seekable", 0);
                    }

                    // Applied after the UA block, so for a source that also has an explicit UA
                    // these buffer values replace the smaller probe: probesize ends at 1 MiB.
                    if (accurateYsp) {
                        ijk.setOption(1, "probesize", 1024 * 1024);
                        ijk.setOption(1, "analyzeduration", 1500000);
                        ijk.setOption(1, "buffer_size", 1024 * 1024);
                        // A negative live_start_index makes ffmpeg's HLS demuxer start from the
                        // end of a live playlist.
                        ijk.setOption(1, "live_start_index", -1);
                        ijk.setOption(4, "max-buffer-size", 20971520);
                        ijk.setOption(4, "min-frames", 50);
                        ijk.setOption(4, "packet-buffering", 1);
                        ijk.setOption(4, "infbuf", 1);
                        ijk.setOption(4, "max_cached_duration", 15000);
                        ijk.setOption(4, "first-high-water-mark-ms", 1000);
                        ijk.setOption(4, "next-high-water-mark-ms", 3000);
                        ijk.setOption(4, "last-high-water-mark-ms", 5000);
                        ijk.setOption(1, "flush_packets", 0);
                        ijk.setOption(4, "framedrop", 3);
                        ijk.setOption(1, "reconnect", 1);
                        ijk.setOption(1, "reconnect_streamed", 1);
                        ijk.setOption(1, "reconnect_on_network_error", 1);
                        ijk.setOption(1, "multiple_requests", 1);
                        ijk.setOption(1, "http_persistent", 1);
                        ijk.setOption(1, "http_seekable", 1);
                    }

                    if (!urlMap.isEmpty()) {
                        ijk.setDataSource(url, urlMap);
                    } else {
                        ijk.setDataSource(url);
                    }
                } else {
                    // The system player takes headers with setDataSource. Stream type 3 is
                    // AudioManager.STREAM_MUSIC.
                    if (!urlMap.isEmpty()) {
                        mp.setDataSource(context, Uri.parse(url), urlMap);
                    } else {
                        mp.setDataSource(context, Uri.parse(url));
                    }

                    try {
                        mp.setAudioStreamType(3);
                        String lowerForTs = url.toLowerCase(Locale.ROOT);
                        boolean tsPageUrl = lowerForTs.endsWith(".ts")
                                || url.contains(".ts?");
                        // For URLs ending in .ts or containing ".ts?", the display is set again
                        // after the data source.
                        if (tsPageUrl) {
                            try {
                                SurfaceHolder sh = surfaceHolder;
                                if (sh != null) {
                                    mp.setDisplay(sh);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // All listeners are installed before prepareAsync so no prepared or error callback
                // is missed.
                mp.setOnPreparedListener(new PlayerListener(this));
                mp.setOnVideoSizeChangedListener(new PlayerListener(this));
                mp.setOnErrorListener(new PlayerListener(this));
                mp.setOnInfoListener(new PlayerListener(this));
                mp.setOnBufferingUpdateListener(new PlayerListener(this));
                mp.setOnCompletionListener(new PlayerListener(this));
                mp.prepareAsync();
                return;
            } catch (Exception e) {
            }
        }
        // Reached when player creation or header setup threw, or when setDataSource or prepare
        // threw.
        Function2 cb = onError;
        if (cb != null) {
            cb.invoke(-1, -1);
        }
    }

    public final boolean tryExoPlayer(String url) {
        Context ctx = context;
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                // UA order: PlayerSupport.defaultUserAgent, replaced by a non-blank configured UA.
                // Only if the result is the generic desktop string is a Base64 "ua" query
                // parameter tried.
                String ua = PlayerSupport.defaultUserAgent(url);

                LinkedHashMap hdrMap = parseHeaderLines(AppConfig.customHeaders);
                Map.Entry uaEntry = null;
                for (Object pair : hdrMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) pair;
                    if (StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                        uaEntry = entry;
                        break;
                    }
                }
                if (uaEntry != null) {
                    String uaVal = (String) uaEntry.getValue();
                    if (uaVal != null && !StringsKt.isBlank(uaVal)) {
                        ua = uaVal;
                    }
                }
                if (ua.equals("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")) {
                    try {
                        String queryUa = Uri.parse(url).getQueryParameter("ua");
                        if (queryUa != null && queryUa.length() != 0) {
                            byte[] bytes = Base64.decode(queryUa, 0);
                            String decodedUa = StringsKt.trim(new String(bytes, Charsets.UTF_8)).toString();
                            if (decodedUa.length() > 0) {
                                ua = decodedUa;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                userAgent = ua;

                LinkedHashMap headers = buildHeaders(url);

                boolean isYangshipin = isYangshipinUrl(url);
                // isYangshipinUrl sources get longer timeouts (12 s connect, 15 s read), others 8
                // s each. Redirects between http and https are followed.
                DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(ua)
                        .setConnectTimeoutMs(isYangshipin ? 12000 : 8000)
                        .setReadTimeoutMs(isYangshipin ? 15000 : 8000)
                        .setAllowCrossProtocolRedirects(true);

                if (!headers.isEmpty()) {
                    factory.setDefaultRequestProperties(headers);
                }

                // Source choice: RTMP uses a progressive source over RtmpDataSource, without the
                // HTTP factory's UA and headers. HLS hints or relay patterns use HLS, and
                // .flv/.ts/.mp4 use progressive. Anything else is tried as HLS, so ".../stream" is
                // opened as a playlist.
                String lowerUrl = url.toLowerCase(Locale.ROOT);
                boolean isRtmp = lowerUrl.startsWith("rtmp://");
                boolean php = lowerUrl.contains("163189")
                        || lowerUrl.contains("jdshipin")
                        || lowerUrl.contains("iptv.php")
                        || lowerUrl.contains("1080p.php")
                        || lowerUrl.contains("yy.php");
                boolean hasM3u8 = lowerUrl.contains(".m3u8")
                        || lowerUrl.contains("/hls/")
                        || lowerUrl.contains("type=m3u8")
                        || php;
                boolean isFlv = !php && (lowerUrl.endsWith(".flv")
                        || lowerUrl.endsWith(".ts")
                        || lowerUrl.endsWith(".mp4")
                        || lowerUrl.contains(".flv?"));

                MediaSource mediaSource;
                if (isRtmp) {
                    mediaSource = new ProgressiveMediaSource.Factory(new RtmpDataSource.Factory(), new DefaultExtractorsFactory())
                            .createMediaSource(buildMediaItem(url));
                } else if (hasM3u8) {
                    mediaSource = new HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true)
                            .createMediaSource(buildMediaItem(url));
                } else if (isFlv) {
                    mediaSource = new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory())
                            .createMediaSource(buildMediaItem(url));
                } else {
                    mediaSource = new HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true)
                            .createMediaSource(buildMediaItem(url));
                }

                boolean lowApi = Build.VERSION.SDK_INT < 21;

                MemoryInfo memInfo = getMemoryInfo();
                boolean lowMem = !lowApi && (memInfo.lowRamDevice
                        || memInfo.maxMemoryMb <= 192
                        || (memInfo.memoryClass >= 1 && memInfo.memoryClass < 193));

                // 最小缓冲、最大缓冲、起播缓冲、重缓冲后起播缓冲（毫秒）
                int[] buffers;
                // Example: a non-low-memory yangshipin source buffers 15 to 45 s and starts after
                // 2.5 s, or 6 s after a rebuffer.
                if (isYangshipin) {
                    if (!lowMem) {
                        buffers = new int[]{15000, 45000, 2500, 6000};
                    } else {
                        buffers = new int[]{10000, 30000, 1800, 4500};
                    }
                } else if (lowMem) {
                    buffers = new int[]{8000, 22000, 1500, 3500};
                } else {
                    buffers = new int[]{10000, 30000, 1800, 4500};
                }

                int bufferMinMs = buffers[0];
                int bufferMaxMs = buffers[1];
                int playbackMinMs = buffers[2];
                int startPlaybackMs = buffers[3];

                // Byte target of 8 MiB or 16 MiB. Because time is prioritised over size, the
                // duration thresholds still decide when loading stops.
                int videoBudget = lowMem ? 8388608
                        : 16777216;
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setAllocator(new DefaultAllocator(true, 65536))
                        .setBufferDurationsMs(bufferMinMs, bufferMaxMs, playbackMinMs, startPlaybackMs)
                        .setTargetBufferBytes(videoBudget)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

                int decoderType = AppConfig.sp.getInt("decoder_type", 0);
                int hwMode;
                // decoder_type maps to the extension renderer mode: 1 turns extensions off (0), 2
                // prefers them (2), and anything else allows them (1).
                if (decoderType == 1) {
                    hwMode = 0;
                } else if (decoderType == 2) {
                    hwMode = 2;
                } else {
                    hwMode = 1;
                }

                DefaultRenderersFactory decoderFactory = new DefaultRenderersFactory(ctx);
                decoderFactory.setExtensionRendererMode(hwMode);

                // The field is set before listeners and the source are attached, so the catch
                // below can release a half-configured player.
                ExoPlayer player = exoPlayer = new ExoPlayer.Builder(ctx, decoderFactory).setLoadControl(loadControl).build();
                ExoListener listener = exoListener = new ExoListener(this);
                player.addListener(listener);

                SurfaceView sv = surfaceView;
                if (sv != null) {
                    player.setVideoSurfaceView(sv);
                }
                player.setMediaSource(mediaSource);
                player.prepare();
                player.play();
                ExoPlaybackState.bind(this, player);
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any setup failure releases the partial ExoPlayer and clears the field, so later
            // calls do not treat it as active.
            try {
                ExoPlayer failed = exoPlayer;
                if (failed != null) {
                    failed.release();
                }
                exoPlayer = null;
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * 尝试使用 VLC 播放器
     *
     * @param url 播放 URL
     * @return true 初始化成功，false 初始化失败
     */
    public final boolean tryVlcPlayer(String url) {
        Context ctx = context;

        try {
            ArrayList args = new ArrayList();
            // TV devices, detected by the leanback or television feature, get 3000 ms network and
            // live caching. Other devices get 1500 ms.
            boolean isTv = ctx.getPackageManager().hasSystemFeature("android.software.leanback")
                    || (ctx.getPackageManager().hasSystemFeature("android.hardware.type.television"));
            int networkCache = isTv ? 3000 : 1500;

            args.add("--network-caching=" + networkCache);
            args.add("--file-caching=1500");
            args.add("--live-caching=" + networkCache);

            int decoderType = AppConfig.sp.getInt("decoder_type", 0);
            // decoder_type 2 forces libavcodec, 1 forces MediaCodec/IOMX with direct rendering and
            // audio, and the default prefers hardware with avcodec fallback.
            switch (decoderType) {
                case 2:
                    args.add("--codec=avcodec,all");
                    args.add("--no-mediacodec");
                    args.add("--no-omxil");
                    args.add("--no-omxil-dr");
                    break;
                case 1:
                    args.add("--codec=mediacodec,iomx,all");
                    args.add("--mediacodec-dr");
                    args.add("--mediacodec-audio");
                    break;
                default:
                    args.add("--codec=mediacodec,iomx,avcodec,all");
                    args.add("--mediacodec-dr");
                    break;
            }

            args.add("--drop-late-frames");
            args.add("--skip-frames");
            args.add("--avcodec-fast");

            // TV devices skip more decoding work (level 4, plus frame skipping) to keep frame
            // rate.
            if (isTv) {
                args.add("--avcodec-skiploopfilter=4");
                args.add("--avcodec-skip-idct=4");
                args.add("--avcodec-skip-frame=4");
            } else {
                args.add("--avcodec-skiploopfilter=2");
                args.add("--avcodec-skip-idct=2");
            }

            args.add("--avcodec-hurry-up");
            args.add("--vout=android-display");
            args.add("--android-display-chroma=RV32");
            args.add("--no-audio-time-stretch");

            if (!isTv) {
                args.add("--audio-resampler=soxr");
            }

            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--no-http-forward-cookies");

            // A new LibVLC is created on every attempt. releasePlayers releases it together with
            // the player.
            vlc = new LibVLC(ctx, args);
            LibVLC library = vlc;
            Intrinsics.checkNotNull(library);

            MediaPlayer vlcInstance = new MediaPlayer(library);
            vlcPlayer = vlcInstance;
            vlcInstance.setEventListener(new PlayerListener(this));

            SurfaceView surface = surfaceView;
            // Video is attached to the current SurfaceView with the screen size as window size.
            // Without a view VLC plays without video output.
            if (surface != null) {
                SurfaceHolder holder = surface.getHolder();

                MediaPlayer vlcRef = vlcPlayer;
                if (vlcRef != null) {
                    IVLCVout out = vlcRef.getVLCVout();
                    if (out != null) {
                        out.setVideoSurface(holder.getSurface(), holder);
                        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                        out.setWindowSize(dm.widthPixels, dm.heightPixels);
                        out.attachViews();
                    }
                }
            }

            LibVLC mediaLibrary = vlc;
            Intrinsics.checkNotNull(mediaLibrary);
            Uri uri = Uri.parse(url);
            Media media = new Media(mediaLibrary, uri);

            int decoderType2 = AppConfig.sp.getInt("decoder_type", 0);
            // The first flag enables hardware decoding and the second forces it: 2 disables it, 1
            // forces it, and the default enables it without forcing.
            switch (decoderType2) {
                case 2:
                    media.setHWDecoderEnabled(false, false);
                    break;
                case 1:
                    media.setHWDecoderEnabled(true, true);
                    break;
                default:
                    media.setHWDecoderEnabled(true, false);
                    break;
            }

            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            media.addOption(":avcodec-threads=0");
            media.addOption(":sout-avcodec-hurry-up");

            // A Base64 "ua" query parameter replaces the desktop UA only when it decodes to
            // non-blank text. Decoding errors keep the default.
            String uaToUse = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
            try {
                String ua = Uri.parse(url).getQueryParameter("ua");
                if (ua != null && ua.length() != 0) {
                    byte[] bytes = Base64.decode(ua, 0);
                    String trimmed = StringsKt.trim(new String(bytes, Charsets.UTF_8)).toString();
                    if (trimmed.length() > 0) {
                        uaToUse = trimmed;
                    }
                }
            } catch (Exception e) {
            }
            media.addOption(":http-user-agent=".concat(uaToUse));

            try {
                String lowerUrl = url.toLowerCase(Locale.ROOT);

                // Referrers are chosen by substring of the whole URL, first match wins.
                if (lowerUrl.contains("yy.php")
                        || lowerUrl.contains("/live/yy")) {
                    media.addOption(":http-referrer=https://www.yy.com/");
                    media.addOption(":http-forward-cookies=false");
                } else if (lowerUrl.contains("douyu")) {
                    media.addOption(":http-referrer=https://www.douyu.com/");
                } else if (lowerUrl.contains("huya")) {
                    media.addOption(":http-referrer=https://www.huya.com/");
                } else if (lowerUrl.contains("migu")) {
                    media.addOption(":http-referrer=https://www.miguvideo.com/");
                }
            } catch (Exception e) {
            }

            MediaPlayer vlcForSet = vlcPlayer;
            if (vlcForSet != null) {
                // The player keeps its own reference to the media, so the local reference is
                // released right after setMedia.
                vlcForSet.setMedia(media);
            }

            media.release();

            MediaPlayer vlcForPlay = vlcPlayer;
            if (vlcForPlay != null) {
                vlcForPlay.play();
            }

            return true;

        } catch (Throwable t) {
            // Catching Throwable also covers native library load errors. The flag keeps VLC from
            // being tried again in this process.
            vlcFailed = true;
            try {
                MediaPlayer vlcInstance = vlcPlayer;
                if (vlcInstance != null) {
                    vlcInstance.release();
                }
                vlcPlayer = null;
                LibVLC libVLC = vlc;
                if (libVLC != null) {
                    libVLC.release();
                }
                vlc = null;
            } catch (Exception e2) {
            }
            return false;
        }
    }

    public final String proxyHlsPlaylist(String m3u8Url, LinkedHashMap requestHeaders) throws IOException {
        // Headers are copied so the caller's map is not modified when the default UA is added.
        LinkedHashMap headers = new LinkedHashMap();
        headers.putAll(requestHeaders);

        // 未设置 User-Agent 时补上默认值
        Set keys = headers.keySet();
        boolean hasUa = false;
        if (!keys.isEmpty()) {
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                if (StringsKt.equals((String) iterator.next(), "User-Agent", true)) {
                    hasUa = true;
                    break;
                }
            }
        }
        // Adds PlayerSupport.defaultUserAgent only when no User-Agent exists in any case.
        if (!hasUa) {
            String playerUa = PlayerSupport.defaultUserAgent(m3u8Url);
            headers.put("User-Agent", playerUa);
        }

        HttpClient httpClient = HttpClient.INSTANCE;

        Map.Entry uaEntry = null;
        for (Object pair : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) pair;
            if (StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                uaEntry = entry;
                break;
            }
        }
        String responseBody = httpClient.get(m3u8Url, uaEntry != null ? (String) uaEntry.getValue() : null, headers);

        if (responseBody != null) {
            responseBody = StringsKt.trim(responseBody).toString();
        }
        // Empty bodies and bodies that are not playlists return null. That covers error pages and
        // direct media.
        if (responseBody == null || responseBody.length() == 0) {
            return null;
        }

        if (!isM3u8Playlist(responseBody)) {
            // 响应不是 m3u8 播放列表，不做代理
            return null;
        }

        // Entries are rewritten to absolute addresses against the playlist URL, so the local copy
        // still points at the remote segments.
        String rewritten = rewriteHlsPlaylist(responseBody, m3u8Url);

        // The file name carries the current millisecond and the absolute path is returned for the
        // engine to open.
        File outFile = new File(context.getCacheDir(), "proxy_hls_" + System.currentTimeMillis() + ".m3u8");
        FilesKt.writeText(outFile, rewritten, Charsets.UTF_8);
        return outFile.getAbsolutePath();
    }

    /**
     * Same flow as proxyHlsPlaylist, except the caller's headers are used as given with no default
     * UA added, and the file prefix differs.
     */
    public final String prefetchHlsPlaylist(String m3u8Url, LinkedHashMap requestHeaders) throws IOException {
        HttpClient httpClient = HttpClient.INSTANCE;

        Map.Entry uaEntry = null;
        for (Object pair : requestHeaders.entrySet()) {
            Map.Entry entry = (Map.Entry) pair;
            if (StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                uaEntry = entry;
                break;
            }
        }
        String responseBody = httpClient.get(m3u8Url, uaEntry != null ? (String) uaEntry.getValue() : null,
                requestHeaders);

        if (responseBody != null) {
            responseBody = StringsKt.trim(responseBody).toString();
        }
        if (responseBody == null || responseBody.length() == 0) {
            return null;
        }

        if (!isM3u8Playlist(responseBody)) {
            return null;
        }

        String rewritten = rewriteHlsPlaylist(responseBody, m3u8Url);

        File outFile = new File(context.getCacheDir(), "prefetch_hls_" + System.currentTimeMillis() + ".m3u8");
        FilesKt.writeText(outFile, rewritten, Charsets.UTF_8);
        return outFile.getAbsolutePath();
    }

    public final void releasePlayers() {
        // The overlay is told a switch is starting before anything is torn down.
        SwitchOverlay.onSwitchStart(this);
        try {
            // Pending timeout and deferred start are cancelled first so neither can act on players
            // being released.
            cancelSwitchTimeout();
            PlayerTask cb = retryRunnable;
            if (cb != null) {
                mainHandler.removeCallbacks(cb);
            }
            retryRunnable = null;
            pendingResolve = null;
            try {
                IMediaPlayer ijk = mediaPlayer;
                if (ijk != null) {
                    // Display and listeners are detached before PlayerReaper.release, so a late
                    // callback from the dying player does not reach this Player.
                    ijk.setDisplay(null);
                    ijk.setOnPreparedListener(null);
                    ijk.setOnErrorListener(null);
                    ijk.setOnInfoListener(null);
                    ijk.setOnBufferingUpdateListener(null);
                    ijk.setOnCompletionListener(null);
                    PlayerReaper.release(ijk);
                }
            } catch (Throwable t) {
            }
            // Each engine is released in its own try and its field nulled regardless, so one
            // failing release never leaves another engine alive.
            mediaPlayer = null;
            try {
                MediaPlayer vlcInstance = vlcPlayer;
                if (vlcInstance != null) {
                    // VLC is stopped and its views detached before the player and then the LibVLC
                    // instance are released.
                    vlcInstance.stop();
                    IVLCVout out = vlcInstance.getVLCVout();
                    if (out != null) {
                        out.detachViews();
                    }
                    vlcInstance.release();
                }
            } catch (Throwable t) {
            }
            vlcPlayer = null;
            try {
                LibVLC libVLC = vlc;
                if (libVLC != null) {
                    libVLC.release();
                }
            } catch (Throwable t) {
            }
            vlc = null;
            try {
                ExoPlayer exo = exoPlayer;
                if (exo != null) {
                    // The surface is cleared and the listener removed before release, so
                    // ExoListener gets no events from the released player.
                    exo.clearVideoSurface();
                    exo.stop();
                    ExoListener listener = exoListener;
                    if (listener != null) {
                        exo.removeListener(listener);
                    }
                    exo.release();
                }
            } catch (Throwable t) {
            }
            exoPlayer = null;
            exoListener = null;
        } catch (Exception e) {
        }
    }

    /**
     * 将播放列表中的 URI="..." 与分段地址改写为绝对地址
     */
    public final String rewriteHlsPlaylist(String playlist, String baseUrl) throws IOException {
        // A malformed base URL throws MalformedURLException, an IOException, before any line is
        // processed.
        URL baseUrlObj = new URL(baseUrl);
        Regex uriPattern = new Regex("URI=\"([^\"]+)\"");
        UriRewriter uriReplacement = new UriRewriter(uriPattern, this, baseUrlObj);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Each line goes through UriRewriter, built from the URI="..." pattern, this player and
        // the base. Lines are rejoined with "\n" and no trailing newline. "a\r\nb" becomes "a\nb".
        for (String currentLine : StringsKt.lines(playlist)) {
            if (++count > 1)
                sb.append("\n");
            sb.append(uriReplacement.invoke(currentLine));
        }
        return sb.toString();
    }

    public final void resetForNewChannel() {
        // SwitchGuard is notified and the previous resolve cancelled before requestId advances.
        SwitchGuard.onNewChannelRequest();
        Future future = pendingTask;
        if (future != null) {
            // The cancel may interrupt the running worker, so background work for the old channel
            // can stop early.
            future.cancel(true);
        }
        requestId++;
        // The resolution tag is cleared so the new channel does not show the previous video's
        // size.
        VideoResolutionTag.reset(context);
    }

}
