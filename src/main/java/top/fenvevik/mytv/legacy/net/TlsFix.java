/*
 * Rewrites a stream URL before playback: plain-http redirects are followed by hand for at most
 * three hops and three seconds, an https URL is swapped for its http form when that answers 2xx,
 * and http URLs are routed through Ipv4Proxy when any host on the chain resolves to IPv6. hasV6
 * does the DNS check on a side thread with a 1.5 s wait and caches answers for five minutes. Any
 * exception inside resolve returns the original URL unchanged.
 */
package top.fenvevik.mytv.legacy.net;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class TlsFix {
    private TlsFix() {
    }

    static final String TAG = "MytvTlsFix";

    public static boolean candidate(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Host to {1 if IPv6 was found else 0, time of lookup in ms}; guarded by its own monitor.
     */
    private static final Map<String, long[]> v6Cache = new HashMap<String, long[]>();

    /**
     * Builds a probe connection: redirects are not followed so resolve can read Location, and
     * Range asks for only two bytes; caller headers are set after Range, so a caller's Range
     * replaces it, and entries with a null key or value are skipped.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers, int timeoutMs)
            throws Exception {
        if (url.startsWith("http://") && hasV6(new URL(url).getHost())) {
            String proxied = Ipv4Proxy.wrap(url);
            // wrap may return null, in which case the direct URL is kept.
            if (proxied != null) url = proxied;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestProperty("Range", "bytes=0-1");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) c.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return c;
    }

    public static String resolve(String url, Map<String, String> headers) {
        long t0 = System.currentTimeMillis();
        String cur = url;
        boolean sawV6 = false;
        try {
            for (int hop = 0; ; hop++) {
                // Budget: three hops or 3000 ms; an http URL reached so far is pinned (proxied if
                // IPv6 was seen), an https one falls back to the original.
                if (hop >= 3 || System.currentTimeMillis() - t0 >= 3000) {
                    Log.w(TAG, "redirect budget used (" + (System.currentTimeMillis() - t0)
                            + " ms), pin furthest URL: " + cut(cur));
                    if (cur.startsWith("http://")) return toIpv4Proxy(cur, sawV6);
                    return url;
                }
                if (cur.startsWith("https://")) {
                    if (hop == 0) {
                        String h = new URL(cur).getHost();
                        if (!hasV6(h)) return url;
                        String http = "http://" + cur.substring(8);
                        int hcode;
                        try {
                            HttpURLConnection hc = open(http, headers, 600);
                            try {
                                hcode = hc.getResponseCode();
                            } finally {
                                hc.disconnect();
                            }
                        } catch (Throwable probeError) {
                            Log.i(TAG, "https source " + h + " has IPv6; plain-http probe failed (" + probeError
                                    + ") -> keep https");
                            return url;
                        }
                        // 2xx over http: continue the loop on the http URL with sawV6 set, so the
                        // final URL goes through the proxy.
                        if (hcode >= 200 && hcode < 300) {
                            Log.i(TAG, "https source on IPv6 host " + h
                                    + " (box IPv6 route is dead) -> plain http answers " + hcode + " ("
                                    + (System.currentTimeMillis() - t0) + " ms), play via IPv4 proxy");
                            cur = http;
                            sawV6 = true;
                            continue;
                        }
                        Log.i(TAG, "https source on IPv6 host " + h + ", plain http answers " + hcode
                                + " -> keep https");
                        return url;
                    }
                    // https reached through a redirect: probed over http with 2000 ms timeouts; a
                    // probe exception reaches the outer catch and keeps the original.
                    String hc0 = "http://" + cur.substring(8);
                    HttpURLConnection hch = open(hc0, headers, 2000);
                    int hcode;
                    try {
                        hcode = hch.getResponseCode();
                    } finally {
                        hch.disconnect();
                    }
                    if (hcode >= 200 && hcode < 300) {
                        Log.i(TAG, "redirect chain ends on https (HiPlayer TLS unsupported) -> plain http works ("
                                + hcode + ", " + (System.currentTimeMillis() - t0) + " ms): " + cut(hc0));
                        return toIpv4Proxy(hc0, sawV6);
                    }
                    Log.i(TAG, "https target has no plain-http variant (" + hcode + "), keep original: " + cut(cur));
                    return url;
                }
                // Any IPv6 host seen along the chain marks the whole result for proxying.
                if (!sawV6 && hasV6(new URL(cur).getHost())) sawV6 = true;
                HttpURLConnection c = open(cur, headers, 600);
                int code;
                String loc;
                try {
                    code = c.getResponseCode();
                    loc = c.getHeaderField("Location");
                } finally {
                    c.disconnect();
                }
                Log.i(TAG, "hop " + hop + " " + code + " (" + (System.currentTimeMillis() - t0) + " ms"
                        + (sawV6 ? ", v6 seen" : "") + "): " + cut(cur));
                if (code >= 300 && code < 400 && loc != null) {
                    cur = Ipv4Proxy.unwrap(new URL(new URL(cur), Ipv4Proxy.unwrap(loc)).toString());
                    continue;
                }
                // Any non-redirect status, including errors, ends the chain and pins the URL
                // reached.
                if (!cur.equals(url)) Log.i(TAG, "resolved " + hop + " redirect(s) -> pin final URL: " + cut(cur));
                return toIpv4Proxy(cur, sawV6);
            }
        } catch (Throwable t) {
            Log.w(TAG, "resolve failed after " + (System.currentTimeMillis() - t0)
                    + " ms (" + t + ") at " + cut(cur) + ", keep original");
            return url;
        }
    }

    /**
     * Waits at most 1500 ms for DNS; a timeout is treated as IPv6 and cached like a real answer,
     * while a failed lookup counts as no IPv6.
     */
    public static boolean hasV6(final String host) {
        synchronized (v6Cache) {
            long[] e = v6Cache.get(host);
            if (e != null && System.currentTimeMillis() - e[1] < 5 * 60_000L) return e[0] == 1;
        }
        // res[0] holds the answer and res[1] the done flag, both read and written under res's
        // monitor.
        final boolean[] res = new boolean[2];
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean v6 = false;
                try {
                    for (InetAddress a : InetAddress.getAllByName(host)) {
                        if (a instanceof Inet6Address) v6 = true;
                    }
                } catch (Throwable ignored) {
                }
                synchronized (res) {
                    res[0] = v6;
                    res[1] = true;
                    res.notifyAll();
                }
            }
        }, "mytv-v6probe");
        t.setDaemon(true);
        long t0 = System.currentTimeMillis();
        t.start();
        boolean v6;
        boolean done;
        synchronized (res) {
            long deadline = t0 + 1500;
            while (!res[1]) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    res.wait(left);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
            done = res[1];
            v6 = done ? res[0] : true;
        }
        if (!done) Log.i(TAG, "DNS for " + host + " slow (>1500 ms) -> assume IPv6, use IPv4 proxy");
        synchronized (v6Cache) {
            v6Cache.put(host, new long[]{v6 ? 1 : 0, System.currentTimeMillis()});
        }
        return v6;
    }

    /**
     * Only http URLs are wrapped; a null from wrap or any exception returns the input unchanged.
     */
    private static String toIpv4Proxy(String url, boolean sawV6) {
        try {
            if (!url.startsWith("http://")) return url;
            String host = new URL(url).getHost();
            if (sawV6 || hasV6(host)) {
                String out = Ipv4Proxy.wrap(url);
                if (out != null) {
                    Log.i(TAG, "IPv6 on redirect chain/final host " + host
                            + " (box IPv6 route is dead) -> IPv4 proxy: " + cut(out));
                    return out;
                }
            }
        } catch (Throwable ignored) {
        }
        return url;
    }

    /**
     * Keeps log lines short: URLs over 110 characters are cut there with "..." appended.
     */
    static String cut(String url) {
        return url.length() > 110 ? url.substring(0, 110) + "..." : url;
    }
}
