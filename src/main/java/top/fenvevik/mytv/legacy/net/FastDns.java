/*
 * Resolves host names to IPv4 addresses by sending its own UDP A-record query to the device's DNS
 * servers and public fallbacks at once, taking the first valid answer and caching it by TTL.
 * lookup serves an OkHttp client and falls back to the system resolver, while setPlayerDataSource
 * rewrites plain-http media URLs to a resolved IP plus a Host header before handing them to
 * MediaPlayer. Both paths go through resolve. resolve answers from CACHE, returns stale entries
 * while a refresh runs, and otherwise waits on a single in-flight query per host, tracked in
 * PENDING and run on a daemon thread pool. A preference, read once by checkEnabled, can turn the
 * fast path off.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import unnamed.AppConfig;

/**
 * 快速 DNS：直接向系统 DNS 和公共 DNS 发 UDP A 记录查询，取最先回来的结果并缓存。
 *
 * 两种接法：
 *  1) lookup(host)：给 OkHttpClient 用。
 *  2) setPlayerDataSource(mp, ctx, uri)：给 MediaPlayer 用，http 源先把主机名换成 IP，并把 Host 写进头。
 *
 * 偏好 mytv_legacy / fast_dns_enabled 为 false 时不生效，走系统解析。
 */
public final class FastDns implements Dns {

    private static final String TAG = "MytvFastDns";
    /**
     * The constructor is private, so this is the only instance; it is the Dns object handed to an
     * OkHttp client, while all state lives in static fields.
     */
    public static final FastDns INSTANCE = new FastDns();

    /**
     * Queried after any net.dnsN system servers, in this order, with duplicates skipped.
     */
    private static final String[] PUBLIC_DNS = {"223.5.5.5", "119.29.29.29", "114.114.114.114"};
    /**
     * Single deadline covering all receives after the queries are sent, not a timeout per server.
     */
    private static final int QUERY_TIMEOUT_MS = 1500;

    // 解析结果按 TTL 缓存（夹在 1~10 分钟）；
    // 过期后在 STALE_MS 内先返回旧结果并后台刷新，只有完全没有结果才等。
    private static final long MIN_TTL_MS = 60_000L;
    /**
     * Clamp on the answer TTL: 30 s becomes 60 000 ms, and 3600 s becomes 600 000 ms.
     */
    private static final long MAX_TTL_MS = 600_000L;

    /**
     * Grace period after expiry during which the old addresses are still returned while a refresh
     * runs in the background.
     */
    private static final long STALE_MS = 30 * 60_000L;

    /**
     * Immutable cache record whose times are fixed from the wall clock when it is built.
     */
    private static final class Entry {
        final InetAddress[] addrs;
        final long expireAt;
        final long staleUntil;

        Entry(InetAddress[] addrs, long ttlMs) {
            long now = System.currentTimeMillis();
            this.addrs = addrs;
            this.expireAt = now + ttlMs;
            // Example: with ttlMs 60 000 built at time T, the entry is fresh until T+60 s and
            // usable as stale until T+31 min.
            this.staleUntil = this.expireAt + STALE_MS;
        }
    }

    /**
     * Keyed by the lower-cased host name.
     */
    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds at most one running query per host key; the task's own finally removes its entry.
     */
    private static final ConcurrentHashMap<String, Future<InetAddress[]>> PENDING =
        new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    /**
     * Daemon threads, so pending lookups never keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "mytv-fastdns");
            t.setDaemon(true);
            return t;
        }
    });


    /**
     * Stays true until a preference has actually been read; volatile so pool threads and callers
     * see the same value.
     */
    private static volatile boolean enabled = true;
    /**
     * Once set, the preference is never read again in this process.
     */
    private static volatile boolean enabledChecked = false;

    private FastDns() {
    }


    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) throw new UnknownHostException("hostname == null");
        // With no Context this reads AppConfig.sp only once it exists; until then the check is
        // skipped and retried on the next call.
        checkEnabled(null);
        if (enabled && isResolvableName(hostname)) {

            // Waits up to 3000 ms; a fresh or stale cache entry returns at once.
            InetAddress[] addrs = resolve(hostname, 3000L);
            if (addrs != null && addrs.length > 0) {
                return Arrays.asList(addrs);
            }
        }
        // Reached when the fast path is off, the name is an IP literal or local name, or no fast
        // answer arrived.
        return systemLookup(hostname);
    }

    private static List<InetAddress> systemLookup(String hostname) throws UnknownHostException {
        return Arrays.asList(InetAddress.getAllByName(hostname));
    }


    public static void setPlayerDataSource(MediaPlayer mp, Context ctx, Uri uri)
        throws IOException {
        setPlayerDataSource(mp, ctx, uri, null);
    }

    public static void setPlayerDataSource(MediaPlayer mp, Context ctx, Uri uri,
                                           Map<String, String> headers) throws IOException {

        // Any failure in the rewrite, including the casts, is swallowed so the player still gets
        // the original uri and headers.
        try {
            checkEnabled(ctx);
            Object[] rw = rewriteForPlayer(uri, headers);
            if (rw != null) {
                uri = (Uri) rw[0];
                // On the https-downgrade path this can be the caller's own map, or null.
                headers = (Map<String, String>) rw[1];
            }
        } catch (Throwable ignore) {
            // 改写失败就用原地址
        }

        if (headers == null) {
            mp.setDataSource(ctx, uri);
        } else {
            mp.setDataSource(ctx, uri, headers);
        }
    }

    /**
     * 给播放器准备"可连接地址 + 头"。失败/不适用就返回 null（走原样）。
     * - 明文 http：把源主机预解析成 IP，URL 里直接拼 IP、把 Host 写进头。
     * - 旧机上的指定 https 主机：先降级成 http 再按上面处理。
     * - 其他 https / 内网 / 不是域名 / m3u8、HLS：不动。
     */
    private static Object[] rewriteForPlayer(Uri uri, Map<String, String> headers) {
        // Returning null tells the caller to use the uri and headers unchanged.
        if (!enabled || uri == null) return null;
        String scheme = uri.getScheme();
        // 旧机(Android < 21)系统 TLS 过旧：对指定主机把 https 换成 http。
        if (scheme != null && "https".equals(scheme.toLowerCase(Locale.ROOT))
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && uri.getHost() != null) {
            String hh = uri.getHost().toLowerCase(Locale.ROOT);
            // The one host eligible for the downgrade is taken from this fixed URL literal.
            String okh = Uri.parse("https://media-source.example").getHost();
            if (okh != null && hh.equalsIgnoreCase(okh)) {
                Uri httpUri = uri.buildUpon().scheme("http").build();
                Log.i(TAG, "player https->http for " + uri.getHost() + " (system TLS too old)");
                // 降级后继续走下面的预解析
                Object[] down = rewriteForPlayer(httpUri, headers);
                return down != null ? down : new Object[] {httpUri, headers};
            }
        }

        // Leaves https on newer devices and every other scheme untouched.
        if (scheme == null || !"http".equals(scheme.toLowerCase(Locale.ROOT))) return null;

        String host = uri.getHost();
        if (host == null || !isResolvableName(host)) return null;

        // Replacing the authority below would drop the user info, so such URIs are left as they
        // are.
        if (uri.getUserInfo() != null) return null;

        // m3u8/HLS 源保持原域名不动，只对其他流做预解析。
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // Matches anywhere in the lower-cased path, e.g. "/live/index.m3u8" or "/a/hls/1.ts".
        if (path.contains(".m3u8") || path.contains("/hls/")) return null;

        // 调用方已自带 Host 头时不改写
        if (headers != null) {
            for (String k : headers.keySet()) {
                // Host header names are matched case-insensitively.
                if (k != null && "host".equals(k.toLowerCase(Locale.ROOT))) return null;
            }
        }

        long t0 = System.currentTimeMillis();
        // Waits at most 1200 ms; a cached or stale entry returns immediately.
        InetAddress[] addrs = resolve(host, 1200L);
        if (addrs == null || addrs.length == 0) {
            // 没有很快拿到结果：保持原域名
            Log.i(TAG, "player keep host=" + host + " (no fast answer, "
                    + (System.currentTimeMillis() - t0) + "ms)");
            return null;
        }
        // Only the first address is used; the rest are ignored.
        String ip = addrs[0].getHostAddress();

        int port = uri.getPort();
        String newAuth = (port > 0) ? (ip + ":" + port) : ip;
        Uri newUri = uri.buildUpon().encodedAuthority(newAuth).build();

        HashMap<String, String> newHeaders = new HashMap<String, String>();
        if (headers != null) newHeaders.putAll(headers);
        // Copies into a new map so the caller's map is not changed; port 80 gives "a.b", 8080
        // gives "a.b:8080", and no port gives "a.b".
        newHeaders.put("Host", (port > 0 && port != 80) ? (host + ":" + port) : host);

        Log.i(TAG, "player host=" + host + " -> " + ip + " in "
            + (System.currentTimeMillis() - t0) + "ms");
        return new Object[] { newUri, newHeaders };
    }

    private static void checkEnabled(Context ctx) {
        // Without a Context, as for the HTTP client, the app's own prefs are read once loaded.
        if (enabledChecked || (ctx == null && AppConfig.sp == null)) return;
        try {
            // The Context path reads the "mytv_legacy" prefs file; the no-Context path reads
            // whatever AppConfig.sp points to.
            android.content.SharedPreferences sp = ctx == null ? AppConfig.sp
                : ctx.getSharedPreferences("mytv_legacy", Context.MODE_PRIVATE);
            enabled = sp.getBoolean("fast_dns_enabled", true);
        } catch (Throwable ignore) {
        }
        // Set even when reading threw, which leaves enabled at its current value for the rest of
        // the process.
        enabledChecked = true;
    }


    /**
     * Returns null for a null host, on timeout or on failure; cache hits return the stored array
     * itself.
     */
    public static InetAddress[] resolve(String host, long maxWaitMs) {
        if (host == null) return null;
        String key = host.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();

        Entry fresh = CACHE.get(key);
        if (fresh != null && now < fresh.expireAt) {
            return fresh.addrs;
        }

        // Starts a query, or reuses the one already running, whenever the entry is expired or
        // missing.
        Future<InetAddress[]> f = startQuery(key);
        // Inside the stale window, the old addresses go back at once while the refresh started
        // above keeps running.
        if (fresh != null && now < fresh.staleUntil) {
            return fresh.addrs;
        }

        try {
            // A timeout leaves the query running; its result is still cached when it arrives.
            return f.get(maxWaitMs, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Future<InetAddress[]> startQuery(final String host) {
        Future<InetAddress[]> running = PENDING.get(host);
        if (running != null) return running;

        final FutureTask<InetAddress[]> f = new FutureTask<InetAddress[]>(new Callable<InetAddress[]>() {
            @Override
            public InetAddress[] call() {
                try {
                    long s = System.currentTimeMillis();
                    long[] ttl = new long[1];
                    InetAddress[] addrs = query(host, ttl);
                    if (addrs != null && addrs.length > 0) {

                        // Converts the answer TTL from seconds to milliseconds and clamps it to
                        // MIN_TTL_MS..MAX_TTL_MS.
                        long ttlMs = Math.max(MIN_TTL_MS,
                            Math.min(MAX_TTL_MS, ttl[0] * 1000L));
                        CACHE.put(host, new Entry(addrs, ttlMs));
                        Log.i(TAG, "resolved " + host + " -> " + addrs[0].getHostAddress()
                            + " (" + addrs.length + " addrs) in "
                            + (System.currentTimeMillis() - s) + "ms");
                    } else {
                        Log.i(TAG, "no answer for " + host + " in "
                            + (System.currentTimeMillis() - s) + "ms");
                    }
                    // Empty or null results are not cached, so the next resolve starts a new
                    // query.
                    return addrs;
                } finally {
                    // Runs even if query throws, so a failed lookup never blocks later queries for
                    // this host.
                    PENDING.remove(host);
                }
            }
        });

        // Listed before it runs, so its own finally always finds and removes it.
        Future<InetAddress[]> raced = PENDING.putIfAbsent(host, f);
        // Another thread registered its task first; ours is dropped without running and theirs is
        // shared.
        if (raced != null) return raced;
        POOL.execute(f);
        return f;
    }

    /** 取可用 DNS：先系统属性，再加公共兜底。 */
    private static List<String> servers() {
        ArrayList<String> out = new ArrayList<String>();
        // Reads net.dns1..net.dns4; empty, missing or non-IPv4 values are skipped.
        for (int i = 1; i <= 4; i++) {
            String s = sysProp("net.dns" + i);
            if (s != null && isIpv4(s) && !out.contains(s)) out.add(s);
        }
        for (String s : PUBLIC_DNS) if (!out.contains(s)) out.add(s);
        return out;
    }

    private static String sysProp(String key) {
        try {
            // Read by reflection; any failure yields null, and the server is skipped.
            Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method m = c.getMethod("get", String.class);
            return (String) m.invoke(null, key);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** 手写最小 A 记录查询：发往各 DNS，取最先回来的结果。 */
    private static InetAddress[] query(String host, long[] ttlOut) {
        DatagramSocket sock = null;
        try {
            // Transaction id in 0..65534; parse rejects replies that do not echo it.
            int id = RANDOM.nextInt(0xFFFF);
            byte[] q = buildQuery(host, id);
            sock = new DatagramSocket();

            // Sends the same packet to every server before reading any reply; a failed send is
            // ignored so the other servers are still tried.
            for (String s : servers()) {
                try {
                    sock.send(new DatagramPacket(q, q.length,
                        new InetSocketAddress(InetAddress.getByName(s), 53)));
                } catch (Throwable ignore) {
                }
            }
            // A single deadline shared by all receive attempts.
            long deadline = System.currentTimeMillis() + QUERY_TIMEOUT_MS;
            byte[] buf = new byte[1500];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                // Each pass waits only for the remaining time; replies that parse rejects are
                // skipped and the loop keeps reading until the deadline.
                sock.setSoTimeout((int) left);
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(resp);
                } catch (SocketTimeoutException te) {
                    return null;
                }
                // buf is reused for every reply; parse reads only resp.getLength() bytes.
                InetAddress[] r = parse(buf, resp.getLength(), id, ttlOut);
                if (r != null && r.length > 0) return r;
            }
        } catch (Throwable t) {
            // Any error, including an oversized name in buildQuery, is reported as no answer.
            return null;
        } finally {
            if (sock != null) {
                try {
                    sock.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Builds a DNS query message in a 512-byte scratch buffer: a 12-byte header with the id, flags
     * and a question count of one, then the name as length-prefixed labels, then the A type and IN
     * class.
     */
    private static byte[] buildQuery(String host, int id) {
        byte[] b = new byte[512];
        int p = 0;
        // The id is written big-endian in two bytes.
        b[p++] = (byte) (id >> 8);
        b[p++] = (byte) id;
        b[p++] = 0x01;
        b[p++] = 0x00;
        b[p++] = 0x00;
        b[p++] = 0x01;
        b[p++] = 0x00;
        b[p++] = 0x00;
        b[p++] = 0x00;
        b[p++] = 0x00;
        b[p++] = 0x00;
        b[p++] = 0x00;
        String[] labels = host.split("\\.");
        for (String l : labels) {
            if (l.length() == 0) continue;
            byte[] lb = l.getBytes();
            b[p++] = (byte) lb.length;
            System.arraycopy(lb, 0, b, p, lb.length);
            p += lb.length;
        }
        // A zero-length label ends the name; the type and class fields follow.
        b[p++] = 0x00;
        b[p++] = 0x00;
        b[p++] = 0x01;
        b[p++] = 0x00;
        b[p++] = 0x01;
        // Trimmed to the bytes actually written.
        return Arrays.copyOf(b, p);
    }

    /**
     * Returns the offset just past a name, or -1 if the name runs past n; a compression pointer
     * takes two bytes and ends the name, so 0xC0 0x0C at p returns p+2.
     */
    private static int skipName(byte[] b, int p, int n) {
        while (p < n) {
            int len = b[p] & 0xFF;
            if (len == 0) return p + 1;
            if ((b[p] & 0xC0) == 0xC0) return p + 2;
            p += 1 + len;
        }
        return -1;
    }

    /** 解析应答，取 A 记录；TTL 取最小的一条。 */
    private static InetAddress[] parse(byte[] b, int n, int id, long[] ttlOut)
        throws UnknownHostException {
        // Shorter than the fixed 12-byte header.
        if (n < 12) return null;
        // A reply that does not echo our id belongs to some other query and is discarded.
        if (((b[0] & 0xFF) << 8 | (b[1] & 0xFF)) != (id & 0xFFFF)) return null;
        // The high bit of the flags must mark the message as a response.
        if ((b[2] & 0x80) == 0) return null;
        // A nonzero response code means a server error or a missing name, so that reply is ignored
        // and others are awaited.
        if ((b[3] & 0x0F) != 0) return null;
        int qd = (b[4] & 0xFF) << 8 | (b[5] & 0xFF);
        int an = (b[6] & 0xFF) << 8 | (b[7] & 0xFF);
        int p = 12;
        // Each question is a name followed by 4 bytes of type and class.
        for (int i = 0; i < qd; i++) {
            p = skipName(b, p, n);
            if (p < 0) return null;
            p += 4;
        }
        ArrayList<InetAddress> list = new ArrayList<InetAddress>();
        long minTtl = Long.MAX_VALUE;
        // Each answer is a name plus 10 fixed bytes: type(2), class(2), TTL(4) and data length(2).
        for (int i = 0; i < an && p < n; i++) {
            p = skipName(b, p, n);
            // A truncated record stops parsing but keeps the addresses already collected.
            if (p < 0 || p + 10 > n) break;
            int type = (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
            long ttl = ((long) (b[p + 4] & 0xFF) << 24)
                | ((long) (b[p + 5] & 0xFF) << 16)
                | ((long) (b[p + 6] & 0xFF) << 8)
                | ((long) (b[p + 7] & 0xFF));
            int rdlen = (b[p + 8] & 0xFF) << 8 | (b[p + 9] & 0xFF);
            p += 10;
            if (p + rdlen > n) break;
            // The minimum is taken over every answer, including CNAME records that hold no
            // address.
            if (ttl < minTtl) minTtl = ttl;
            // Only 4-byte type-1 data is kept; other records are stepped over by rdlen.
            if (type == 1 && rdlen == 4) {
                list.add(InetAddress.getByAddress(Arrays.copyOfRange(b, p, p + 4)));
            }
            p += rdlen;
        }
        // No A records yields null, so query goes on waiting for another server's reply.
        if (list.isEmpty()) return null;
        ttlOut[0] = (minTtl == Long.MAX_VALUE) ? 60 : minTtl;
        return list.toArray(new InetAddress[0]);
    }

    static boolean isIpv4(String s) {
        String[] p = s.split("\\.");
        if (p.length != 4) return false;
        for (String x : p) {
            if (x.length() == 0 || x.length() > 3) return false;
            for (int i = 0; i < x.length(); i++) {
                if (!Character.isDigit(x.charAt(i))) return false;
            }
            if (Integer.parseInt(x) > 255) return false;
        }
        return true;
    }

    /** 主机名能否交给 fastdns 解析：排除 IP/IPv6/无点/.local/.lan/.localdomain。 */
    static boolean isResolvableName(String h) {
        if (h == null || h.length() == 0) return false;
        if (h.indexOf(':') >= 0) return false;
        if (isIpv4(h)) return false;
        if (h.indexOf('.') < 0) return false;
        String lh = h.toLowerCase(Locale.ROOT);
        if (lh.endsWith(".local") || lh.endsWith(".lan") || lh.endsWith(".localdomain"))
            return false;
        return true;
    }

    /** 清空解析缓存。 */
    public static void clearCache() {
        // Queries already running still finish and repopulate their entries; later resolves must
        // wait for new answers.
        CACHE.clear();
        Log.i(TAG, "dns cache cleared (playback url re-fetch)");
    }
}
