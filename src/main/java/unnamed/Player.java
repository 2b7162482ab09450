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

import com.google.android.exoplayer2.source.hls.HlsMediaSource$Factory;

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

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import top.fenvevik.mytv.legacy.data.HttpClient;
import top.fenvevik.mytv.legacy.net.EngineRace;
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

    public static boolean vlcFailed;
    public static final Ry lazyHolder;

    public final Context context;
    public final Handler mainHandler;
    public boolean retryEnabled;
    public PlayerTask retryRunnable;
    public final long retryDelayMs;
    public int retryAttempts;
    public long lastRetryTime;

    public final LinkedHashSet triedEngines;
    public int initialEngine;
    public final int defaultPlayerType;
    public final int fallbackType;
    public int playerType;
    public AbstractMediaPlayer mediaPlayer;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public boolean buffering;
    public boolean useCustomUa;
    public String customUa;
    public boolean engineSwitching;
    public String userAgent;
    public int videoSurfaceWidth;
    public int videoSurfaceHeight;

    public LibVLC vlc;
    public MediaPlayer vlcPlayer;

    public Wc exoPlayer;
    public ExoListener exoListener;

    public Future pendingTask;
    public int requestId;
    public String pendingUrl;
    public String pendingResolve;
    public String requestedUrl;
    public String lastUrl;
    public int switchCount;

    public Handler timeoutHandler;
    public boolean switchPending;

    public Df onError;
    public nf stateListener;
    public Fl retryTimer;
    public nf sourceListener;
    public Df onStatus;
    public Df onPlayerSwitch;
    public int errorCount;

    static {
        new PlayerSupport(27);
        LazyInitializer initializer = new LazyInitializer(2);
        lazyHolder = new Ry(initializer);
    }

    public Player(Context context) {
        Intrinsics.e(context, "context");
        this.context = context;
        userAgent = "";
        customUa = "";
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
        if (!player.engineSwitching) {
            player.cancelSwitchTimeout();
            player.engineSwitching = true;
            player.triedEngines.add(1);
            player.playerType = 1;
            Df cb = player.onPlayerSwitch;
            if (cb != null) {
                cb.invoke(1, "IJK");
            }
            new Handler(Looper.getMainLooper()).postDelayed(new PlayerTask(player, url, 7), 300L);
        }
    }

    /**
     * 构建 ExoPlayer 媒体项，央视频源使用直播低延迟配置
     */
    public static uo buildMediaItem(String url) {
        if (!isYangshipinUrl(url)) {
            Object itemDefaults = uo.g;
            jo clipping = new jo();
            mo drm = new mo();
            UUID scheme = drm.a;
            List keys = Collections.emptyList();
            Yt subtitles = Yt.e;
            qo requestMetadata = qo.c;
            Uri uri;
            if (url == null) {
                uri = null;
            } else {
                uri = Uri.parse(url);
            }
            Go.f(drm.b == null || scheme != null);
            po localConfig;
            if (uri != null) {
                Object localDefaults = po.i;
                no drmConfig = scheme != null ? new no(drm) : null;
                localConfig = new po(uri, null, drmConfig, null, keys, null, subtitles);
            } else {
                localConfig = null;
            }
            lo clippingConfig = new lo(clipping);
            oo liveConfig = new oo(-9223372036854775807L, -9223372036854775807L, -9223372036854775807L,
                    -3.4028235E38F, -3.4028235E38F);
            xo metadata = xo.ao;
            return new uo("", clippingConfig, localConfig, liveConfig, metadata, requestMetadata);
        }
        Object liveDefaults = oo.f;
        jo clipping = new jo();
        mo drm = new mo();
        UUID scheme = drm.a;
        List keys = Collections.emptyList();
        Yt subtitles = Yt.e;
        qo requestMetadata = qo.c;
        Uri uri;
        if (url == null) {
            uri = null;
        } else {
            uri = Uri.parse(url);
        }
        Go.f(drm.b == null || scheme != null);
        po localConfig;
        if (uri != null) {
            Object localDefaults = po.i;
            no drmConfig = scheme != null ? new no(drm) : null;
            localConfig = new po(uri, null, drmConfig, null, keys, null, subtitles);
        } else {
            localConfig = null;
        }
        Object itemDefaults = uo.g;
        lo clippingConfig = new lo(clipping);
        oo liveConfig = new oo(5000L, -9223372036854775807L, -9223372036854775807L, 0.98F, 1.08F);
        xo metadata = xo.ao;
        return new uo("", clippingConfig, localConfig, liveConfig, metadata, requestMetadata);
    }

    /**
     * 构建 ExoPlayer 请求头（不含 User-Agent），央视频源补全 Referer/Origin
     */
    public static LinkedHashMap buildHeaders(String url) {
        LinkedHashMap headers = new LinkedHashMap<>();
        LinkedHashMap configured = parseHeaderLines(AppConfig.customHeaders);
        AbstractMap withoutUa = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) configured.entrySet()) {
            if (!vy.ak((String) entry.getKey(), "User-Agent")) {
                withoutUa.put(entry.getKey(), entry.getValue());
            }
        }
        headers.putAll(withoutUa);
        if (isYangshipinUrl(url)) {
            boolean hasReferer = false;
            for (Object key : headers.keySet()) {
                if (vy.ak((String) key, "Referer")) {
                    hasReferer = true;
                    break;
                }
            }
            if (!hasReferer) {
                headers.put("Referer", "https://yangshipin.cn/");
            }
            boolean hasOrigin = false;
            for (Object key : headers.keySet()) {
                if (vy.ak((String) key, "Origin")) {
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
        String order = "ijk,exo,system,vlc";
        String stored = AppConfig.sp.getString("player_order", "ijk,exo,system,vlc");
        if (stored != null) {
            order = stored;
        }
        if (ny.ay(order)) {
            return p5.ap(new Integer[]{1, 3, 2, 0});
        }
        boolean modernApi = Build.VERSION.SDK_INT >= 21;
        Iterable parts = ny.bj(order, new String[]{","}, 0, 6);
        ArrayList list = new ArrayList<>();
        for (String part : (Iterable<String>) parts) {
            String name = ny.bq(part).toString().toLowerCase(Locale.ROOT);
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
        int length = content.length();
        int i = 0;
        CharSequence sequence;
        while (true) {
            if (i >= length) {
                sequence = "";
                break;
            }
            if (!ng.ad(content.charAt(i))) {
                sequence = content.subSequence(i, content.length());
                break;
            }
            i++;
        }
        String trimmed = sequence.toString();
        return vy.an(trimmed, "#EXTM3U", false) || ny.ap(trimmed, "#EXTINF", false)
                || ny.ap(trimmed, "#EXT-X-STREAM-INF", false);
    }

    public static boolean isYangshipinUrl(String url) {
        if (AppConfig.sourceType.equalsIgnoreCase("ysp")) {
            return true;
        }
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (ny.ap(lowerUrl, "yangshipin", false) || ny.ap(lowerUrl, "livepid=", false)
                || ny.ap(lowerUrl, "cnlid=", false)) {
            return true;
        }
        LinkedHashMap headers = parseHeaderLines(AppConfig.customHeaders);
        Map.Entry refererEntry = null;
        for (Object item : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (vy.ak((String) entry.getKey(), "Referer")) {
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
            if (vy.ak((String) entry.getKey(), "Origin")) {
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
        return ny.ap(referer, "yangshipin.cn", false) || ny.ap(origin, "yangshipin.cn", false);
    }

    /**
     * 解析 "名称: 值" 形式的多行请求头
     */
    public static LinkedHashMap parseHeaderLines(String text) {
        LinkedHashMap headers = new LinkedHashMap<>();
        Iterable lines = ny.bi(text, new char[]{'\n'});
        ArrayList trimmedLines = new ArrayList<>(q5.ar(lines));
        for (String line : (Iterable<String>) lines) {
            trimmedLines.add(ny.bq(line).toString());
        }
        ArrayList nonEmptyLines = new ArrayList<>();
        for (Object line : trimmedLines) {
            if (((String) line).length() > 0) {
                nonEmptyLines.add(line);
            }
        }
        for (String line : (ArrayList<String>) nonEmptyLines) {
            int colon = ny.av(line, ':', false, 6);
            if (colon > 0) {
                String name = ny.bq(line.substring(0, colon)).toString();
                String value = ny.bq(line.substring(colon + 1)).toString();
                if (name.length() > 0 && value.length() > 0) {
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
        String trimmed = ny.bq(uri).toString();
        if (trimmed.length() == 0) {
            return uri;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (!vy.an(lower, "http://", false) && !vy.an(lower, "https://", false) && !vy.an(lower, "data:", false)
                && !vy.an(lower, "file:", false)) {
            if (ny.ap(lower, ".php", false) && ny.ap(lower, "url=", false)) {
                String inner;
                try {
                    String absolute = new URL(base, trimmed).toString();
                    String queryParameter = Uri.parse(absolute).getQueryParameter("url");
                    if (queryParameter == null) {
                        queryParameter = "";
                    }
                    if (vy.an(queryParameter, "http://", true) || vy.an(queryParameter, "https://", true)) {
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
        boolean can = canSeek();
        if (can) {
            long dur = getDuration();
            long targetMs = dur > 0 ? kw.i(position, dur) : kw.f(position);
            try {
                Wc exo = exoPlayer;
                if (exo != null) {
                    exo.e(exo.j(), targetMs);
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
        if (playerType != 1) {
            return false;
        }
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (!vy.an(lowerUrl, "http://", false) && !vy.an(lowerUrl, "https://", false)) {
            return false;
        }
        if (ny.ap(lowerUrl, ".php", false) && ny.ap(lowerUrl, "url=", false)) {
            String innerLower;
            try {
                String queryParameter = Uri.parse(url).getQueryParameter("url");
                innerLower = (queryParameter == null ? "" : queryParameter).toLowerCase(Locale.ROOT);
            } catch (Throwable t) {
                innerLower = "";
            }
            return ny.ap(lowerUrl, "163189", false) || ny.ap(lowerUrl, "jdshipin", false)
                    || ny.ap(innerLower, "163189", false) || ny.ap(innerLower, "jdshipin", false);
        }
        return false;
    }

    public final void startSwitchTimeout() {
        int rf = AppConfig.sp.getInt("play_timeout_switch_line", 5);
        if (rf == 0)
            return;
        long maxMs = rf * 1000L;
        System.currentTimeMillis();
        switchPending = false;
        Wc exo = exoPlayer;
        buffering = exo != null && exo.r() == 2;
        Handler oldHandler = timeoutHandler;
        if (oldHandler != null) {
            oldHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(new TimeoutTask(this, 0), maxMs);
    }

    public final void stopPlayback() {
        cancelSwitchTimeout();
        try {
            IMediaPlayer ijk = mediaPlayer;
            if (ijk != null) {
                ijk.stop();
            }
        } catch (Throwable t) {
        }
        try {
            Wc exo = exoPlayer;
            if (exo != null) {
                exo.ag();
            }
        } catch (Throwable t) {
        }
    }

    public final void cancelSwitchTimeout() {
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
        if (retryAttempts >= 50) {
            retryAttempts = 0;
            return false;
        }
        if (currentTime - lastRetryTime < 500)
            return false;
        String targetUrl = pendingUrl;
        if (targetUrl == null)
            return false;
        retryAttempts++;
        lastRetryTime = currentTime;
        new Handler(Looper.getMainLooper()).postDelayed(new PlayerTask(this, targetUrl, 6), 1000);
        return true;
    }

    /**
     * 切换到下一个播放引擎
     */
    public final boolean switchToNextPlayer(String url) {
        Intrinsics.e(url, "url");
        if (!AppConfig.sp.getBoolean("player_auto_switch_enabled", true)) {
            return false;
        }
        if (engineSwitching) {
            return true;
        }
        List order = getPlayerOrder();
        Integer nextEngine = null;
        Iterator iterator = order.iterator();
        while (iterator.hasNext()) {
            int engine = ((Number) iterator.next()).intValue();
            if (!triedEngines.contains(engine)) {
                nextEngine = engine;
                break;
            }
        }
        if (nextEngine == null) {
            IntPrefsEditor.r(triedEngines);
            playerType = initialEngine;
            return false;
        }

        String engineName;
        if (nextEngine == 1)
            engineName = "IJK";
        else if (nextEngine == 3)
            engineName = "ExoPlayer";
        else if (nextEngine == 2)
            engineName = "VLC";
        else
            engineName = nextEngine == 0 ? "\u7cfb\u7edf\u64ad\u653e\u5668" : "\u672a\u77e5";
        engineSwitching = true;
        triedEngines.add(nextEngine);
        playerType = nextEngine.intValue();
        Df cb = onPlayerSwitch;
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
        int hwAccelMode = AppConfig.sp.getInt("decoder_type", 0);
        boolean isLowApi = Build.VERSION.SDK_INT < 21;
        MemoryInfo meminfo = getMemoryInfo();
        long maxHeapMb = meminfo.maxMemoryMb;
        boolean veryLowMem = !isLowApi && (meminfo.lowRamDevice || maxHeapMb <= 192
                || (meminfo.memoryClass >= 1 && meminfo.memoryClass < 193));
        IjkMediaPlayer player = new IjkMediaPlayer();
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
        player.setOption(1, "probesize", 1024 * 1024);
        player.setOption(1, "analyzeduration", 1500000);
        player.setOption(2, "downmix", 1);
        int maxBufSize = veryLowMem ? 4 : maxHeapMb < 64 ? 2 : maxHeapMb < 128 ? 3 : 4;
        player.setOption(4, "max-buffer-size", maxBufSize * 1280 * 1024);
        player.setOption(4, "min-frames", maxHeapMb < 64 ? 3 : veryLowMem ? 4 : 5);
        player.setOption(4, "infbuf", 0);
        player.setOption(1, "timeout", isLowApi ? 12000000 : 10000000);
        player.setOption(1, "connect_timeout", 6000000);
        player.setOption(1, "allowed_extensions", "ALL");
        player.setOption(1, "rtsp_transport", "tcp");
        player.setOption(1, "rtsp_flags", "prefer_tcp");
        player.setOption(1, "user_agent",
                IntPrefsEditor.h(new StringBuilder("Mozilla/5.0 (Linux; Android "), Build.VERSION.RELEASE,
                        ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36"));
        player.setOption(1, "flush_packets", 1);
        player.setOption(1, "genpts", 1);
        player.setOption(1, "fflags", "ignidx+igndts");
        player.setOption(2, "skip_frame", 0);
        player.setOption(1, "err_detect", "ignore_err");
        player.setOption(1, "max_interleave_delta", 10000000);
        player.setOption(1, "http-detect-range-support", 0);
        player.setOption(4, "start-on-prepared", 1);
        player.setOption(4, "framedrop", hwAccelMode == 2 ? 3 : 1);
        player.setOption(4, "packet-buffering", 0);
        player.setOption(4, "sync-av-start", 1);
        player.setOption(4, "enable-accurate-seek", 0);
        player.setOption(1, "reconnect", 1);
        player.setOption(1, "reconnect_streamed", 1);
        player.setOption(1, "reconnect_delay_max", 2);
        player.setOption(1, "reconnect_at_eof", 0);
        player.setOption(4, "find_stream_info", 1);
        player.setOption(2, "threads", 0);
        player.setOption(4, "video-pictq-size", 3);
        player.setOption(4, "max_cached_duration", 3000);
        player.setOption(4, "overlay-format", 842225234);
        player.setOption(1, "tls_verify", 0);
        player.setOption(1, "protocol_whitelist",
                "crypto,file,http,https,tls,rtp,rtmp,rtsp,tcp,udp");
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
        if (width > 0 && height > 0) {
            SurfaceHolder holder = surfaceHolder;
            if (holder != null && (width != videoSurfaceWidth || height != videoSurfaceHeight)) {
                holder.setFixedSize(width, height);
                videoSurfaceWidth = width;
                videoSurfaceHeight = height;
            }
        }

        VideoResolutionTag.update(context, width, height);

        new Handler(Looper.getMainLooper()).post(new VideoSizeTask(this, width, height, aspectRatio, 1));
    }

    public final long getCurrentPosition() {
        try {
            Wc exo = exoPlayer;
            long pos;
            if (exo != null) {
                pos = exo.l();
            } else if (playerType == 2) {
                MediaPlayer vlcInstance = vlcPlayer;
                pos = vlcInstance != null ? vlcInstance.getTime() : 0;
            } else {
                IMediaPlayer ijk = mediaPlayer;
                pos = ijk != null ? ijk.getCurrentPosition() : 0;
            }
            return kw.f(pos);
        } catch (Exception e) {
            return 0;
        }
    }

    public final MemoryInfo getMemoryInfo() {
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        Object systemService = context.getSystemService("activity");
        ActivityManager manager;
        if (systemService instanceof ActivityManager) {
            manager = (ActivityManager) systemService;
        } else {
            manager = null;
        }
        int memoryClass = manager != null ? manager.getMemoryClass() : 0;
        boolean lowRam = Build.VERSION.SDK_INT >= 19 && manager != null ? manager.isLowRamDevice() : false;
        return new MemoryInfo(memoryClass, maxMemoryMb, lowRam);
    }

    public final long getDuration() {
        try {
            Wc exo = exoPlayer;
            long dur;
            if (exo != null) {
                dur = exo.p();
            } else if (playerType == 2) {
                MediaPlayer vlcInstance = vlcPlayer;
                dur = vlcInstance != null ? vlcInstance.getLength() : 0;
            } else {
                IMediaPlayer ijk = mediaPlayer;
                dur = ijk != null ? ijk.getDuration() : 0;
            }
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
                    cancelSwitchTimeout();
                    String lastUrl = this.lastUrl;
                    Intrinsics.b(lastUrl);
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
            Wc exo = exoPlayer;
            if (exo != null) {
                if (exo.r() != 3 || !exo.q()) {
                    return false;
                }
                exo.al();
                if (exo.ax.m != 0) {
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
            a3 exo = exoPlayer;
            if (exo != null) {
                if (exo.c() && !exo.b() && getDuration() > 0)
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
        Intrinsics.e(url, "url");

        if (!skipResolve) {
            int type = AppConfig.sp.getInt("player_type", 0);
            if (type != playerType)
                playerType = type;
        }

        String inputUrl = ny.bq(url).toString();
        String lowerUrl = inputUrl.toLowerCase(Locale.ROOT);
        boolean isRtspScheme = vy.an(lowerUrl, "rtsp://", false)
                || vy.an(lowerUrl, "rtsps://", false);
        if (isRtspScheme && ny.av(inputUrl, ' ', false, 2) >= 0) {
            inputUrl = vy.am(inputUrl, " ", "%20");
        }

        if (!skipResolve) {
            resetForNewChannel();
            requestedUrl = inputUrl;
        }

        AppConfig.sp.getInt("player_type", 0);
        Set tried = triedEngines;
        if (!skipResolve) {
            tried.clear();
            initialEngine = playerType;
            engineSwitching = false;
            updateVideoSize(1.0F, 0, 0);
            retryEnabled = false;
            retryAttempts = 0;
            errorCount = 0;
            switchCount = 0;
        }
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
            relayHost = ny.ap(hostLower, "jdshipin", false) || ny.ap(hostLower, "163189", false);
        } catch (Throwable t) {
            relayHost = false;
        }
        if (vy.an(lowerInput, "http://", false) && relayHost) {
            String rest = inputUrl.substring(4);
            urlHolder.url = "https".concat(rest);
        }

        // PHP 中转地址中指向 jdshipin/163189 的 url 参数直接使用
        String relayUrl = (String) urlHolder.url;
        String lowerRelay = relayUrl.toLowerCase(Locale.ROOT);
        String innerUrl;
        if (!vy.an(lowerRelay, "http://", false) && !vy.an(lowerRelay, "https://", false)
                || !ny.ap(lowerRelay, ".php", false) || !ny.ap(lowerRelay, "url=", false)) {
            innerUrl = null;
        } else {
            try {
                String queryParameter = Uri.parse(relayUrl).getQueryParameter("url");
                String candidate = ny.bq(queryParameter == null ? "" : queryParameter).toString();
                String lowerCandidate = candidate.toLowerCase(Locale.ROOT);
                boolean relayTarget = ny.ap(lowerCandidate, "163189", false)
                        || ny.ap(lowerCandidate, "jdshipin", false);
                if ((vy.an(candidate, "http://", true) || vy.an(candidate, "https://", true)) && relayTarget) {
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
        boolean isHttps = vy.an(lowerProcessed, "https://", false);
        boolean isPhp = ny.ap(lowerProcessed, ".php", false);
        boolean isUaHls = ny.ap(lowerProcessed, "ua=", false) && ny.ap(lowerProcessed, "hls=", false);

        boolean firstTryPhpPattern = ny.ap(lowerProcessed, "1080p.php", false)
                || ny.ap(lowerProcessed, "xclive.php", false)
                || ny.ap(lowerProcessed, "mzlive.php", false)
                || ny.ap(lowerProcessed, "nn_x64", false)
                || ny.ap(lowerProcessed, "tvrelay.example", false)
                || ny.ap(lowerProcessed, "yy.php", false)
                || (isPhp && (ny.ap(lowerProcessed, "?id=", false) || ny.ap(lowerProcessed, "&id=", false)));

        boolean shouldCheckM3u8 = ny.ap(lowerProcessed, ".php", false)
                || ny.ap(lowerProcessed, "?", false)
                || ny.ap(lowerProcessed, "/live/", false)
                || ny.ap(lowerProcessed, "/proxy/", false);

        ExecutorService service;
        Runnable task;
        if (firstTryPhpPattern) {
            ny.bp(50, (String) urlHolder.url);
            service = PlayerSupport.executor();
            task = new ResolveTask(urlHolder, this, headerMap, 0);
        } else if (isLowApi && isHttps || isSystemPlayer && shouldCheckM3u8) {
            service = PlayerSupport.executor();
            task = new ResolveTask(urlHolder, this, headerMap, 1);
        } else {
            String checkUrl = (String) urlHolder.url;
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
                    if ((vy.an(lowerCheck, "http://", false) || vy.an(lowerCheck, "https://", false))
                            && ny.ap(lowerCheck, ".m3u8", false)) {
                        String hostLower;
                        try {
                            String host = Uri.parse(checkUrl).getHost();
                            hostLower = (host == null ? "" : host).toLowerCase(Locale.ROOT);
                        } catch (Throwable t) {
                            hostLower = "";
                        }
                        boolean prefetch;
                        if (ny.ap(hostLower, "sztv-live.sztv.com.cn", false)) {
                            prefetch = true;
                        } else {
                            prefetch = false;
                            for (String key : (Set<String>) headerMap.keySet()) {
                                if (vy.ak(key, "Cookie") || vy.an(key, "sec-", true)) {
                                    prefetch = true;
                                    break;
                                }
                            }
                        }
                        if (prefetch) {
                            service = PlayerSupport.executor();
                            task = new ResolveTask(this, urlHolder, headerMap, 2);
                            pendingTask = service.submit(task);
                            lastUrl = (String) urlHolder.url;
                            startSwitchTimeout();
                            return;
                        }
                    }
                }
                if (isJdshipinRelay((String) urlHolder.url)) {
                    service = PlayerSupport.executor();
                    task = new ResolveTask(this, urlHolder, headerMap, 3);
                    pendingTask = service.submit(task);
                    lastUrl = (String) urlHolder.url;
                    startSwitchTimeout();
                    return;
                }
            }
            service = PlayerSupport.executor();
            task = new ResolveTask(urlHolder, this, headerMap, 1);
        }
        pendingTask = service.submit(task);
        lastUrl = (String) urlHolder.url;
        startSwitchTimeout();
    }

    public final void resolveAndPlay(String url) {
        // 交给网页路由处理时不再继续
        if (WebPageRoute.dispatchResolved(context, this, url, requestId)) {
            return;
        }

        pendingUrl = url;
        PlayerTask cb = retryRunnable;
        Handler ctx = mainHandler;
        if (cb != null) {
            ctx.removeCallbacks(cb);
        }
        retryRunnable = null;
        pendingResolve = null;

        int engineCount = mediaPlayer != null ? 1 : 0;
        releasePlayers();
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

        boolean isRtmp = vy.ao(lowerUrl, "rtmp://");
        boolean isRtsp = vy.ao(lowerUrl, "rtsp://");
        boolean isDash = ny.aq(lowerUrl, ".m4s")
                || ny.aq(lowerUrl, "/dash/")
                || ny.aq(lowerUrl, ".mpd");
        if (!ny.aq(lowerUrl, "p2p")) {
            ny.aq(lowerUrl, "webrtc");
        }
        boolean isBilibili = ny.aq(lowerUrl, "bilibili")
                || ny.aq(lowerUrl, "bilivideo")
                || ny.aq(lowerUrl, "bvc");
        if (ny.aq(lowerUrl, "ottiptv")) {
            ny.aq(lowerUrl, "huya");
        }
        boolean isJdshipin = ny.aq(lowerUrl, "jdshipin")
                || ny.aq(lowerUrl, "163189");
        boolean isYyUrl = ny.aq(lowerUrl, "yy.php")
                || ny.aq(lowerUrl, "/live/yy");
        boolean isYangshipin = isYangshipinUrl(url);
        if ((ny.aq(lowerUrl, ".m3u8") || ny.aq(lowerUrl, "hls")) && !ny.aq(lowerUrl, "live")) {
            ny.aq(lowerUrl, "\u76f4\u64ad");
        }

        int engine;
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

        preparing: {
            AbstractMediaPlayer player;
            HashMap urlMap;
            LinkedHashMap drMap0;
            boolean accurateYsp;
            try {
                player = EngineRace.create(this);
                mediaPlayer = player;

                SurfaceHolder holder = surfaceHolder;
                if (holder != null && holder.getSurface().isValid()) {
                    player.setDisplay(holder);
                } else {
                    IntPrefsEditor.r(holder);
                    if (holder != null) {
                        Surface surface = holder.getSurface();
                        if (surface != null) {
                            surface.isValid();
                        }
                    }
                    player.setDisplay(null);
                }

                urlMap = new HashMap();
                drMap0 = parseHeaderLines(AppConfig.customHeaders);
                if (!drMap0.isEmpty()) {
                    urlMap.putAll(drMap0);

                    Map.Entry uaEntry = null;
                    for (Object next : drMap0.entrySet()) {
                        Map.Entry entry = (Map.Entry) next;
                        if (vy.ak((String) entry.getKey(), "User-Agent")) {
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
                    drMap0.toString();
                }

                accurateYsp = isYangshipinUrl(url);
            } catch (Exception e) {
                break preparing;
            }

            IMediaPlayer mp2 = player;
            boolean skipEncryption = false;
            boolean accurateUa = false;

            try {
                Uri uri0 = Uri.parse(url);
                String host0 = uri0.getHost();
                if (host0 == null)
                    host0 = "";
                String path0 = uri0.getPath();
                if (path0 == null)
                    path0 = "";
                String innerUrl = uri0.getQueryParameter("url");
                String innerLower = (innerUrl == null ? "" : innerUrl).toLowerCase(Locale.ROOT);

                boolean jdshipin163 = ny.aq(lowerUrl, "163189")
                        || ny.aq(lowerUrl, "jdshipin")
                        || ny.aq(lowerUrl, "iptv.php")
                        || ny.aq(innerLower, "163189")
                        || ny.aq(innerLower, "jdshipin")
                        || ny.aq(innerLower, "iptv.php");

                if (useCustomUa && customUa.length() > 0) {
                    urlMap.put("User-Agent", customUa);
                    userAgent = customUa;
                    accurateUa = true;
                    useCustomUa = false;
                    customUa = "";
                } else {
                    String queryUa0 = uri0.getQueryParameter("ua");
                    if (queryUa0 != null && queryUa0.length() != 0) {
                        try {
                            byte[] bytes3 = Base64.decode(queryUa0, 0);
                            String s3 = ny.bq(new String(bytes3, Q4.a)).toString();
                            if (s3.length() > 0) {
                                urlMap.put("User-Agent", s3);
                                userAgent = s3;
                                accurateUa = true;
                            }
                        } catch (Exception e) {
                            e.toString();
                        }
                    }
                }

                if (!accurateUa) {
                    String sourceUaStored = AppConfig.customUserAgent;

                    String sourceUa0 = AppConfig.sp.getString("current_source_player_ua", "");
                    if (sourceUa0 == null)
                        sourceUa0 = "";

                    String videoPlayerUa = AppConfig.sp.getString("video_player_ua", "okhttp");
                    if (videoPlayerUa == null)
                        videoPlayerUa = "okhttp";

                    Map.Entry hdrUaEntry = null;
                    for (Object pair : drMap0.entrySet()) {
                        Map.Entry entry = (Map.Entry) pair;
                        if (vy.ak((String) entry.getKey(), "User-Agent")) {
                            hdrUaEntry = entry;
                            break;
                        }
                    }
                    String hdrUaVal2 = hdrUaEntry != null ? (String) hdrUaEntry.getValue() : null;
                    if (hdrUaVal2 != null && hdrUaVal2.length() <= 0) {
                        hdrUaVal2 = null;
                    }

                    if (drMap0.isEmpty() && sourceUaStored.length() <= 0 && sourceUa0.length() <= 0
                            && (videoPlayerUa.length() <= 0 || Intrinsics.a(videoPlayerUa, "okhttp"))) {
                        // 未配置 UA 时按站点选择
                        if (ny.aq(path0, "tuiliu.php")
                                || ny.aq(host0, "bkpcp") && ny.aq(path0, ".php")) {
                            urlMap.put("User-Agent", "ijkplayer");
                            userAgent = "ijkplayer";
                        } else if (ny.aq(host0, "migu")
                                || ny.aq(host0, "\u54aa\u5495")
                                || ny.aq(path0, "/mg/")
                                || ny.aq(path0, "1080P.php")) {
                            urlMap.put("Referer", "https://www.miguvideo.com/");
                            urlMap.put("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
                            Object uaVal = urlMap.get("User-Agent");
                            Intrinsics.b(uaVal);
                            userAgent = (String) uaVal;
                        } else if (ny.aq(path0, "yy.php")
                                || ny.aq(path0, "/live/yy")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.yy.com/");
                            urlMap.put("Origin", "https://www.yy.com");
                        } else if (ny.aq(path0, "douyu")
                                || ny.aq(host0, "douyu")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.douyu.com/");
                        } else if ((ny.aq(path0, "huya")
                                || ny.aq(host0, "huya"))
                                && !ny.aq(host0, "ottiptv")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.huya.com/");
                            urlMap.put("Origin", "https://www.huya.com");
                        } else if (ny.aq(host0, "ottiptv")) {
                            retryEnabled = true;
                        } else if (ny.aq(path0, ".php")
                                && (ny.aq(host0, "183.")
                                        || ny.aq(host0, "live")
                                        || ny.aq(path0, "live"))) {
                            retryEnabled = true;
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                        } else if (ny.aq(host0, "bilibili")
                                || ny.aq(host0, "bilivideo")
                                || ny.aq(host0, "bvc")) {
                            urlMap.put("User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            urlMap.put("Referer", "https://www.bilibili.com/");
                            urlMap.put("Origin", "https://www.bilibili.com");
                        } else if (jdshipin163
                                || ny.aq(host0, "jdshipin")
                                || ny.aq(host0, "163189")) {
                            urlMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                            skipEncryption = true;
                        } else {
                            String uaVal = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
                            urlMap.put("User-Agent", uaVal);
                            userAgent = uaVal;
                        }
                    } else {
                        String playUa;
                        if (hdrUaVal2 != null && hdrUaVal2.length() != 0) {
                            playUa = hdrUaVal2;
                        } else if (sourceUaStored.length() <= 0) {
                            if (sourceUa0.length() > 0) {
                                playUa = sourceUa0;
                            } else {
                                playUa = videoPlayerUa;
                            }
                        } else {
                            playUa = sourceUaStored;
                        }
                        urlMap.put("User-Agent", playUa);
                        userAgent = playUa;

                        if (ny.aq(host0, "migu")
                                || ny.aq(host0, "\u54aa\u5495")
                                || ny.aq(path0, "/mg/")
                                || ny.aq(path0, "1080P.php")) {
                            urlMap.put("Referer", "https://www.miguvideo.com/");
                        } else if (ny.aq(path0, "yy.php")
                                || ny.aq(path0, "/live/yy")) {
                            urlMap.put("Referer", "https://www.yy.com/");
                            urlMap.put("Origin", "https://www.yy.com");
                        } else if (ny.aq(path0, "douyu")
                                || ny.aq(host0, "douyu")) {
                            urlMap.put("Referer", "https://www.douyu.com/");
                        } else if ((ny.aq(path0, "huya")
                                || ny.aq(host0, "huya"))
                                && !ny.aq(host0, "ottiptv")) {
                            urlMap.put("Referer", "https://www.huya.com/");
                            urlMap.put("Origin", "https://www.huya.com");
                        } else if (ny.aq(host0, "ottiptv")) {
                            retryEnabled = true;
                        } else if (jdshipin163
                                || ny.aq(host0, "jdshipin")
                                || ny.aq(host0, "163189")) {
                            skipEncryption = true;
                        }
                    }
                }

                if (accurateYsp) {
                    boolean hasReferer = false;
                    for (Object key : urlMap.keySet()) {
                        if (vy.ak((String) key, "Referer")) {
                            hasReferer = true;
                            break;
                        }
                    }
                    if (!hasReferer) {
                        urlMap.put("Referer", "https://yangshipin.cn/");
                    }
                    boolean hasOrigin = false;
                    for (Object key : urlMap.keySet()) {
                        if (vy.ak((String) key, "Origin")) {
                            hasOrigin = true;
                            break;
                        }
                    }
                    if (!hasOrigin) {
                        urlMap.put("Origin", "https://yangshipin.cn");
                    }
                }
            } catch (Exception e) {
                e.toString();
                urlMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            }

            try {
                if (mp2 instanceof IjkMediaPlayer) {
                    IjkMediaPlayer ijk = (IjkMediaPlayer) mp2;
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
                        String headerString = o5.aw(entrySet, "\r\n", null, null, new HexTransform(15), 30) + "\r\n";
                        ijk.setOption(1, "headers", headerString);

                        if (urlMap.containsKey("User-Agent")) {
                            ijk.setOption(1, "user_agent", (String) urlMap.get("User-Agent"));
                        }
                        if (urlMap.containsKey("Referer")) {
                            ijk.setOption(1, "referer", (String) urlMap.get("Referer"));
                        }
                    }

                    if (accurateUa) {
                        ijk.setOption(1, "probesize", 262144);
                        ijk.setOption(1, "analyzeduration", 500000);
                        ijk.setOption(4, "max-buffer-size", 4194304);
                        ijk.setOption(4, "min-frames", 3);
                        ijk.setOption(4, "framedrop", 1);
                        ijk.setOption(1, "seekable", 0);
                        ijk.setOption(1, "http_seekable", 0);
                    }

                    if (accurateYsp) {
                        ijk.setOption(1, "probesize", 1024 * 1024);
                        ijk.setOption(1, "analyzeduration", 1500000);
                        ijk.setOption(1, "buffer_size", 1024 * 1024);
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
                    if (!urlMap.isEmpty()) {
                        mp2.setDataSource(context, Uri.parse(url), urlMap);
                    } else {
                        mp2.setDataSource(context, Uri.parse(url));
                    }

                    try {
                        mp2.setAudioStreamType(3);
                        String lowerForTs = url.toLowerCase(Locale.ROOT);
                        boolean tsPageUrl = vy.aj(lowerForTs, ".ts")
                                || ny.aq(url, ".ts?");
                        if (tsPageUrl) {
                            try {
                                SurfaceHolder sh = surfaceHolder;
                                if (sh != null) {
                                    mp2.setDisplay(sh);
                                }
                            } catch (Exception e) {
                                e.toString();
                            }
                        }
                    } catch (Exception e) {
                        e.toString();
                    }
                }

                mp2.setOnPreparedListener(new PlayerListener(this));
                mp2.setOnVideoSizeChangedListener(new PlayerListener(this));
                mp2.setOnErrorListener(new PlayerListener(this));
                mp2.setOnInfoListener(new PlayerListener(this));
                mp2.setOnBufferingUpdateListener(new PlayerListener(this));
                mp2.setOnCompletionListener(new PlayerListener(this));
                mp2.prepareAsync();
                return;
            } catch (Exception e) {
            }
        }
        Df cb = onError;
        if (cb != null) {
            cb.invoke(-1, -1);
        }
    }

    public final boolean tryExoPlayer(String url) {
        Context ctx = context;
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                String ua = PlayerSupport.defaultUserAgent(url);

                LinkedHashMap hdrMap = parseHeaderLines(AppConfig.customHeaders);
                Map.Entry uaEntry = null;
                for (Object pair : hdrMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) pair;
                    if (vy.ak((String) entry.getKey(), "User-Agent")) {
                        uaEntry = entry;
                        break;
                    }
                }
                if (uaEntry != null) {
                    String uaVal = (String) uaEntry.getValue();
                    if (uaVal != null && !ny.ay(uaVal)) {
                        ua = uaVal;
                    }
                }
                if (ua.equals("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")) {
                    try {
                        String queryUa = Uri.parse(url).getQueryParameter("ua");
                        if (queryUa != null && queryUa.length() != 0) {
                            byte[] bytes = Base64.decode(queryUa, 0);
                            String decodedUa = ny.bq(new String(bytes, Q4.a)).toString();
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
                H8 factory = new H8(0);
                factory.e = ua;
                factory.a = isYangshipin ? 12000 : 8000;
                factory.b = isYangshipin ? 15000 : 8000;
                factory.c = true;

                if (!headers.isEmpty()) {
                    factory.c(headers);
                    headers.toString();
                }

                String lowerUrl = url.toLowerCase(Locale.ROOT);
                boolean isRtmp = vy.an(lowerUrl, "rtmp://", false);
                String lowerUrl3 = url.toLowerCase(Locale.ROOT);
                boolean php = ny.ap(lowerUrl3, "163189", false)
                        || ny.ap(lowerUrl3, "jdshipin", false)
                        || ny.ap(lowerUrl3, "iptv.php", false)
                        || ny.ap(lowerUrl3, "1080p.php", false)
                        || ny.ap(lowerUrl3, "yy.php", false);
                boolean hasM3u8 = ny.ap(lowerUrl3, ".m3u8", false)
                        || ny.ap(lowerUrl3, "/hls/", false)
                        || ny.ap(lowerUrl3, "type=m3u8", false)
                        || php;
                boolean isFlv = !php && (vy.ai(lowerUrl3, ".flv", false)
                        || vy.ai(lowerUrl3, ".ts", false)
                        || vy.ai(lowerUrl3, ".mp4", false)
                        || ny.ap(lowerUrl3, ".flv?", false));

                b3 mediaSource;
                if (isRtmp) {
                    PlayerSupport rtmpFactory = new PlayerSupport(14);
                    D8 extractors = new D8();
                    s4 extractorsFactory = new s4(20, extractors);
                    Object lock = new Object();
                    C6 loadErrorPolicy = new C6(27);
                    uo mediaItem = buildMediaItem(url);
                    mediaItem.b.getClass();
                    mediaItem.b.getClass();
                    no drmConfig = mediaItem.b.c;
                    Ba drmManager;
                    if (drmConfig != null && wB.a >= 18) {
                        synchronized (lock) {
                            v8 manager;
                            if (!drmConfig.equals(null)) {
                                manager = k1.ak(drmConfig);
                            } else {
                                manager = null;
                            }
                            manager.getClass();
                            drmManager = manager;
                        }
                    } else {
                        drmManager = Ba.aa;
                    }
                    mediaSource = new Ns(mediaItem, rtmpFactory, extractorsFactory, drmManager, loadErrorPolicy);
                } else if (hasM3u8) {
                    HlsMediaSource$Factory hlsF = new HlsMediaSource$Factory(factory);
                    hlsF.h = true;
                    mediaSource = hlsF.a(buildMediaItem(url));
                } else if (isFlv) {
                    D8 extractors = new D8();
                    s4 extractorsFactory = new s4(20, extractors);
                    k1 drmProvider = new k1(10);
                    C6 loadErrorPolicy = new C6(27);
                    uo mediaItem = buildMediaItem(url);
                    mediaItem.b.getClass();
                    Ba noDrm = drmProvider.aq(mediaItem);
                    mediaSource = new Ns(mediaItem, factory, extractorsFactory, noDrm, loadErrorPolicy);
                } else {
                    HlsMediaSource$Factory hlsF = new HlsMediaSource$Factory(factory);
                    hlsF.h = true;
                    mediaSource = hlsF.a(buildMediaItem(url));
                }

                boolean lowApi = Build.VERSION.SDK_INT < 21;

                MemoryInfo memInfo = getMemoryInfo();
                boolean lowMem = !lowApi && (memInfo.lowRamDevice
                        || memInfo.maxMemoryMb <= 192
                        || (memInfo.memoryClass >= 1 && memInfo.memoryClass < 193));

                // 最小缓冲、最大缓冲、起播缓冲、重缓冲后起播缓冲（毫秒）
                int[] buffers;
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

                Y8.a(playbackMinMs, "bufferForPlaybackMs", "0", 0);
                Y8.a(startPlaybackMs, "bufferForPlaybackAfterRebufferMs", "0", 0);
                Y8.a(bufferMinMs, "minBufferMs", "bufferForPlaybackMs", playbackMinMs);
                Y8.a(bufferMinMs, "minBufferMs",
                        "bufferForPlaybackAfterRebufferMs", startPlaybackMs);
                Y8.a(bufferMaxMs, "maxBufferMs", "minBufferMs", bufferMinMs);

                int videoBudget = lowMem ? 8388608
                        : 16777216;
                R7 allocator = new R7();

                Y8 loadControl = new Y8(allocator, bufferMinMs, bufferMaxMs,
                        playbackMinMs, startPlaybackMs, videoBudget, true);

                int decoderType0 = AppConfig.sp.getInt("decoder_type", 0);
                int hwMode0;
                if (decoderType0 == 1) {
                    hwMode0 = 0;
                } else if (decoderType0 == 2) {
                    hwMode0 = 2;
                } else {
                    hwMode0 = 1;
                }

                h9 decoderFactory = new h9(ctx);
                decoderFactory.c = hwMode0;

                Kc builder = new Kc(ctx, decoderFactory);
                Go.f(!builder.r);
                builder.f = new s4(6, loadControl);
                Go.f(!builder.r);
                builder.r = true;
                Wc player = new Wc(builder);
                ExoListener listener = exoListener = new ExoListener(this);
                player.l.a(listener);

                SurfaceView sv = surfaceView;
                if (sv != null) {
                    player.af(sv);
                }
                player.ac(mediaSource);
                player.x();
                player.ad();
                exoPlayer = player;
                return true;
            }
            return false;
        } catch (Exception e) {
            e.getMessage();
            try {
                Wc failed = exoPlayer;
                if (failed != null) {
                    failed.y();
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
            boolean isTv = ctx.getPackageManager().hasSystemFeature("android.software.leanback")
                    || (ctx.getPackageManager().hasSystemFeature("android.hardware.type.television"));
            int networkCache = isTv ? 3000 : 1500;

            args.add("--network-caching=" + networkCache);
            args.add("--file-caching=1500");
            args.add("--live-caching=" + networkCache);

            int decoderType = AppConfig.sp.getInt("decoder_type", 0);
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
            args.add("--no-http-ssl-verify");

            vlc = new LibVLC(ctx, args);
            LibVLC library = vlc;
            Intrinsics.b(library);

            MediaPlayer vlcInstance = new MediaPlayer(library);
            vlcPlayer = vlcInstance;
            vlcInstance.setEventListener(new PlayerListener(this));

            SurfaceView surface = surfaceView;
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
            Intrinsics.b(mediaLibrary);
            Uri uri = Uri.parse(url);
            Media media = new Media(mediaLibrary, uri);

            int decoderType2 = AppConfig.sp.getInt("decoder_type", 0);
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

            String uaToUse = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
            try {
                String ua = Uri.parse(url).getQueryParameter("ua");
                if (ua != null && ua.length() != 0) {
                    byte[] bytes = Base64.decode(ua, 0);
                    String trimmed = ny.bq(new String(bytes, Q4.a)).toString();
                    if (trimmed.length() > 0) {
                        uaToUse = trimmed;
                    }
                }
            } catch (Exception e) {
            }
            media.addOption(":http-user-agent=".concat(uaToUse));

            try {
                String lowerUrl = url.toLowerCase(Locale.ROOT);

                if (ny.ap(lowerUrl, "yy.php", false)
                        || ny.ap(lowerUrl, "/live/yy", false)) {
                    media.addOption(":http-referrer=https://www.yy.com/");
                    media.addOption(":http-forward-cookies=false");
                } else if (ny.ap(lowerUrl, "douyu", false)) {
                    media.addOption(":http-referrer=https://www.douyu.com/");
                } else if (ny.ap(lowerUrl, "huya", false)) {
                    media.addOption(":http-referrer=https://www.huya.com/");
                } else if (ny.ap(lowerUrl, "migu", false)) {
                    media.addOption(":http-referrer=https://www.miguvideo.com/");
                }
            } catch (Exception e) {
            }

            MediaPlayer vlcForSet = vlcPlayer;
            if (vlcForSet != null) {
                vlcForSet.setMedia(media);
            }

            media.release();

            MediaPlayer vlcForPlay = vlcPlayer;
            if (vlcForPlay != null) {
                vlcForPlay.play();
            }

            return true;

        } catch (Throwable t) {
            t.getMessage();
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
        LinkedHashMap headers = new LinkedHashMap();
        headers.putAll(requestHeaders);

        // 未设置 User-Agent 时补上默认值
        Set keys = headers.keySet();
        boolean hasUa = false;
        if (!keys.isEmpty()) {
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                if (vy.ak((String) iterator.next(), "User-Agent")) {
                    hasUa = true;
                    break;
                }
            }
        }
        if (!hasUa) {
            String playerUa = PlayerSupport.defaultUserAgent(m3u8Url);
            headers.put("User-Agent", playerUa);
        }

        HttpClient httpClient = HttpClient.INSTANCE;

        Map.Entry uaEntry = null;
        for (Object pair : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) pair;
            if (vy.ak((String) entry.getKey(), "User-Agent")) {
                uaEntry = entry;
                break;
            }
        }
        String responseBody0 = httpClient.get(m3u8Url, uaEntry != null ? (String) uaEntry.getValue() : null, headers);

        if (responseBody0 != null) {
            responseBody0 = ny.bq(responseBody0).toString();
        }
        if (responseBody0 == null || responseBody0.length() == 0) {
            return null;
        }

        if (!isM3u8Playlist(responseBody0)) {
            // 响应不是 m3u8 播放列表，不做代理
            ny.bp(120, responseBody0);
            return null;
        }

        String rewritten = rewriteHlsPlaylist(responseBody0, m3u8Url);

        File outFile = new File(context.getCacheDir(), "proxy_hls_" + System.currentTimeMillis() + ".m3u8");
        Rd.h(outFile, rewritten);
        outFile.getAbsolutePath();
        return outFile.getAbsolutePath();
    }

    public final String prefetchHlsPlaylist(String m3u8Url, LinkedHashMap requestHeaders) throws IOException {
        HttpClient httpClient = HttpClient.INSTANCE;

        Map.Entry uaEntry = null;
        for (Object pair : requestHeaders.entrySet()) {
            Map.Entry entry = (Map.Entry) pair;
            if (vy.ak((String) entry.getKey(), "User-Agent")) {
                uaEntry = entry;
                break;
            }
        }
        String responseBody0 = httpClient.get(m3u8Url, uaEntry != null ? (String) uaEntry.getValue() : null,
                requestHeaders);

        if (responseBody0 != null) {
            responseBody0 = ny.bq(responseBody0).toString();
        }
        if (responseBody0 == null || responseBody0.length() == 0) {
            return null;
        }

        if (!isM3u8Playlist(responseBody0)) {
            ny.bp(120, responseBody0);
            return null;
        }

        String rewritten = rewriteHlsPlaylist(responseBody0, m3u8Url);

        File outFile = new File(context.getCacheDir(), "prefetch_hls_" + System.currentTimeMillis() + ".m3u8");
        Rd.h(outFile, rewritten);
        outFile.getAbsolutePath();
        return outFile.getAbsolutePath();
    }

    public final void releasePlayers() {
        SwitchOverlay.onSwitchStart(this);
        try {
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
            mediaPlayer = null;
            try {
                MediaPlayer vlcInstance = vlcPlayer;
                if (vlcInstance != null) {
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
                Wc exo = exoPlayer;
                if (exo != null) {
                    exo.al();
                    exo.aa();
                    exo.ae(null);
                    exo.w(0, 0);
                }
                Wc exoToStop = exoPlayer;
                if (exoToStop != null) {
                    exoToStop.ag();
                }
                ExoListener listener = exoListener;
                if (listener != null) {
                    Wc exoWithListener = exoPlayer;
                    if (exoWithListener != null) {
                        exoWithListener.al();
                        zk listenerSet = exoWithListener.l;
                        listenerSet.f();
                        CopyOnWriteArraySet listeners = listenerSet.d;
                        for (yk holder : (CopyOnWriteArraySet<yk>) listeners) {
                            if (holder.a.equals(listener)) {
                                xk eventsRef = listenerSet.c;
                                holder.d = true;
                                if (holder.c) {
                                    holder.c = false;
                                    je flags = holder.b.b();
                                    eventsRef.c(holder.a, flags);
                                }
                                listeners.remove(holder);
                            }
                        }
                    }
                }
                Wc exoToRelease = exoPlayer;
                if (exoToRelease != null) {
                    exoToRelease.y();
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
        URL baseUrlObj = new URL(baseUrl);
        Ut uriPattern = new Ut("URI=\"([^\"]+)\"");
        ea lines = ny.bb(playlist);
        UriRewriter uriReplacement = new UriRewriter(uriPattern, this, baseUrlObj);
        StringBuilder sb = new StringBuilder();
        ((Appendable) sb).append((CharSequence) "");
        int count = 0;
        Iterator iter = lines.b.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            Object currentLine = lines.c.b(item);
            if (++count > 1)
                ((Appendable) sb).append((CharSequence) "\n");
            mg.a(sb, currentLine, uriReplacement);
        }
        ((Appendable) sb).append((CharSequence) "");
        return sb.toString();
    }

    public final void resetForNewChannel() {
        SwitchGuard.onNewChannelRequest();
        Future future = pendingTask;
        if (future != null) {
            future.cancel(true);
        }
        requestId++;
        VideoResolutionTag.reset(context);
    }

}
