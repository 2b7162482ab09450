/*
 * Runs a loopback HTTP proxy that makes outbound connections over IPv4 only. port() binds a
 * listener on a system-chosen loopback port and starts an accept thread, which hands each
 * connection to its own Ipv4Proxy worker. wrap() and unwrap() convert between a real http URL and
 * the /v4/host:port/path form that run() parses. Each run() turns the request into an HTTP/1.0
 * request with Connection: close, connects through connect4() to IPv4 addresses only, and relays
 * the response back. For HLS playlists it buffers the body and rewrites its http links through
 * wrap(), so segment and key requests also come back through the proxy.
 */
package top.fenvevik.mytv.legacy.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * 兼容 IPV4 的本地代理
 * 本地监听 127.0.0.1 上的一个端口，所有请求都通过该端口以 IPv4 连接转发到目标
 */
public final class Ipv4Proxy implements Runnable {
    static final String TAG = "MytvV4Proxy";
    /**
     * Port of the most recently bound listener; it keeps its old value after that listener closes,
     * until port() binds a new one.
     */
    private static int port;
    private static ServerSocket ss;

    private final Socket client;

    private Ipv4Proxy(Socket s) {
        client = s;
    }

    /**
     * 启动（或复用）本地监听，返回端口，失败返回 -1
     * 代理链接格式：http://127.0.0.1:{port}/v4/{host}:{port}/路径
     */
    public static int port() {
        // The class lock makes concurrent first callers share one listener instead of each binding
        // its own.
        synchronized (Ipv4Proxy.class) {
            if (ss != null && !ss.isClosed()) return port;
            try {
                ss = new ServerSocket();
                // 只绑定 127.0.0.1 局部转发提升安全性
                ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
                // Binding to port 0 lets the system pick a free port, so the actual number has to
                // be read back here.
                port = ss.getLocalPort();
                // 守护线程
                Thread acceptor = new Thread(new Runnable() {
                    public void run() {
                        // Each connection gets its own daemon worker so a long stream never blocks
                        // later accepts; any accept failure, such as a closed socket, ends this
                        // loop and closes the listener, so the next port() binds a new one.
                        while (true) {
                            try {
                                Socket c = ss.accept();
                                Thread w = new Thread(new Ipv4Proxy(c), "mytv-v4proxy");
                                w.setDaemon(true);
                                w.start();
                            } catch (Throwable t) {
                                Log.w(TAG, "accept: " + t);
                                try {
                                    ss.close();
                                } catch (Throwable ig) {
                                }
                                return;
                            }
                        }
                    }
                }, "mytv-v4proxy-accept");
                acceptor.setDaemon(true);
                acceptor.start();
                Log.i(TAG, "listening on 127.0.0.1:" + port);
                return port;
            } catch (Throwable t) {
                Log.w(TAG, "start failed: " + t);
                // Clearing ss makes the next port() call try to bind again.
                ss = null;
                return -1;
            }
        }
    }

    /**
     * 根据 dns 解析结果判断主机是否同时有 ipv4 和 ipv6 地址
     */
    static boolean dualStack(String host) {
        try {
            boolean has4 = false, has6 = false;
            // Any address that is not an Inet4Address counts as IPv6; a host with only A records,
            // or a failed lookup, gives false.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) has4 = true;
                else has6 = true;
            }
            return has4 && has6;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 生成本地 IPV4 代理的 URL，使用该地址播放器将走 IPV4 代理进行播放
     */
    static String wrap(String url) {
        try {
            int p = port();
            if (p <= 0) return null;
            URL u = new URL(url);
            int prt = u.getPort() > 0 ? u.getPort() : 80;
            String path = u.getFile();
            if (path == null || path.length() == 0) path = "/";
            return "http://127.0.0.1:" + p + "/v4/" + u.getHost() + ":" + prt + path;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 是本地 IPV4 代理有关的 URL，将代理使用到的 URL 恢复为真实的 URL
     */
    static String unwrap(String url) {
        // Uses the current port without starting the listener, so while port is 0 every URL is
        // returned unchanged.
        String pre = "http://127.0.0.1:" + port + "/v4/";
        if (url != null && port > 0 && url.startsWith(pre)) {
            String rest = url.substring(pre.length());
            int s = rest.indexOf('/');
            String hp = s < 0 ? rest : rest.substring(0, s);
            String path = s < 0 ? "/" : rest.substring(s);
            if (hp.endsWith(":80")) hp = hp.substring(0, hp.length() - 3);
            return "http://" + hp + path;
        }
        return url;
    }

    /**
     * Reads one byte at a time so nothing past the header is buffered, and later body reads on the
     * same stream see every byte. CR is dropped, LF ends the line, and null means end of stream
     * with nothing read.
     */
    private static String line(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    private static Socket connect4(String host, int port) throws Exception {
        Exception last = null;
        InetAddress[] addrs = null;
        try {
            // FastDns is tried first with a 1500 ms budget; if it throws or returns nothing, the
            // system resolver is used instead.
            if (FastDns.isResolvableName(host)) addrs = FastDns.resolve(host, 1500L);
        } catch (Throwable ignore) {
        }
        if (addrs == null || addrs.length == 0) addrs = InetAddress.getAllByName(host);
        for (InetAddress a : addrs) {
            if (!(a instanceof Inet4Address)) continue;
            Socket s = new Socket();
            try {
                // Each address gets 1.5 s to connect; after that the socket gets a 15 s read
                // timeout, which bounds each read in the relay loop.
                s.connect(new InetSocketAddress(a, port), 1500);
                s.setSoTimeout(15000);
                return s;
            } catch (Exception e) {
                try {
                    s.close();
                } catch (Throwable ignore) {
                }
                last = e;
            }
        }
        // The error from the last failed address is rethrown; if no IPv4 address was found at all,
        // a new exception is thrown.
        throw last != null ? last : new Exception("no IPv4 address for " + host);
    }

    /**
     * 将 http 链接转换为本地代理链接，其他链接原样返回
     */
    private String rewrite(String url) {
        // Only plain http links are wrapped; https and relative links stay as they are, and so
        // does any link that wrap() cannot convert.
        if (url != null && url.startsWith("http://")) {
            String w = wrap(url);
            return w != null ? w : url;
        }
        return url;
    }

    /*
    处理一个客户端请求：通过 IPv4 转发到目标，m3u8 播放列表中的 http 链接改写为代理链接
     */
    public void run() {
        Socket up = null;
        try {
            client.setSoTimeout(20000);
            InputStream cin = client.getInputStream();
            OutputStream cout = client.getOutputStream();
            String reqLine = line(cin);
            if (reqLine == null) return;
            String[] rq = reqLine.split(" ");
            String target = rq.length > 1 ? rq[1] : "/";
            if (!target.startsWith("/v4/")) { // 匹配不上就不处理了，直接断
                cout.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
                return;
            }
            // The search starts after "/v4/", so "/v4/h:8080/a/b.ts" gives hp "h:8080", path
            // "/a/b.ts", host "h" and port 8080.
            int s = target.indexOf('/', 4);
            String hp = s < 0 ? target.substring(4) : target.substring(4, s);
            String path = s < 0 ? "/" : target.substring(s);
            // The last colon separates the port. A non-numeric port throws inside the try block,
            // and the client connection is closed without any reply.
            int ci = hp.lastIndexOf(':');
            String host = ci > 0 ? hp.substring(0, ci) : hp;
            int port = ci > 0 ? Integer.parseInt(hp.substring(ci + 1)) : 80;
            StringBuilder sb = new StringBuilder();
            // The request always goes out as HTTP/1.0 with Connection: close, so the body ends
            // when upstream closes the connection; the relay loops depend on that.
            sb.append(rq[0]).append(' ').append(path).append(" HTTP/1.0\r\n");
            sb.append("Host: ").append(port == 80 ? host : host + ":" + port).append("\r\n");
            String l;
            // The client's Host and connection headers are dropped because the proxy writes its
            // own.
            while ((l = line(cin)) != null && l.length() > 0) {
                String ll = l.toLowerCase();
                if (ll.startsWith("host:") || ll.startsWith("connection:") || ll.startsWith("proxy-connection:"))
                    continue;
                sb.append(l).append("\r\n");
            }
            sb.append("Connection: close\r\n\r\n");
            // DEBUG: simulate proxy receiving headers but never answering upstream
            while ("1".equals(StallWatch.prop("debug.mytv.v4stall", "0")))
                Thread.sleep(200);
            up = connect4(host, port);
            OutputStream uo = up.getOutputStream();
            uo.write(sb.toString().getBytes("ISO-8859-1"));
            uo.flush();
            InputStream ui = up.getInputStream();
            String status = line(ui);
            if (status == null) return;
            StringBuilder hdr = new StringBuilder(status).append("\r\n");
            StringBuilder length = new StringBuilder();
            // A playlist is detected from the path here, or later from an mpegurl content type.
            boolean playlist = path.toLowerCase().contains(".m3u8");
            String h;
            while ((h = line(ui)) != null && h.length() > 0) {
                String hl = h.toLowerCase();
                if (hl.startsWith("location:")) {
                    // A relative Location is resolved against the original target; an http
                    // redirect is then re-wrapped, so the player also follows it through the
                    // proxy.
                    URL base = new URL("http://" + hp + path); // former target
                    h = "Location: " + rewrite(new URL(base, h.substring(9).trim()).toString());
                }
                if (hl.startsWith("content-type:") && hl.contains("mpegurl")) playlist = true;
                if (hl.startsWith("connection:")) continue;
                // A playlist body gets rewritten, so its old length and transfer encoding no
                // longer apply. They are held until all headers are read, since the content type
                // that marks a playlist may come after them.
                if (hl.startsWith("content-length:") || hl.startsWith("transfer-encoding:")) {
                    length.append(h).append("\r\n");
                    continue;
                }
                hdr.append(h).append("\r\n");
            }
            // Only non-playlist responses keep the upstream length and transfer-encoding headers.
            if (!playlist) hdr.append(length);
            byte[] buf = new byte[32768];
            // Only 200 playlist bodies are rewritten. Other playlist statuses are relayed without
            // length headers and end when the connection closes.
            if (playlist && status.contains(" 200")) { // rewrite playlist links onto proxy
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int n;
                while ((n = ui.read(buf)) > 0) bo.write(buf, 0, n);
                String text = new String(bo.toByteArray(), "UTF-8");
                StringBuilder out = new StringBuilder(text.length() + 1024);
                for (String ln : text.split("\n", -1)) {
                    // A rewritten line is trimmed, so it loses any CR; lines that are not
                    // rewritten keep their original bytes.
                    String t = ln.trim();
                    if (t.startsWith("http://")) {
                        ln = rewrite(t);
                    } else if (t.startsWith("#") && t.contains("URI=\"http://")) {
                        int a = t.indexOf("URI=\"http://") + 5;
                        int b = t.indexOf('"', a);
                        if (b > a) ln = t.substring(0, a) + rewrite(t.substring(a, b)) + t.substring(b);
                    }
                    out.append(ln).append('\n');
                }
                byte[] ob = out.toString().getBytes("UTF-8");
                hdr.append("Content-Length: ").append(ob.length).append("\r\n");
                hdr.append("Connection: close\r\n\r\n");
                cout.write(hdr.toString().getBytes("ISO-8859-1"));
                cout.write(ob);
            } else {
                if (playlist) hdr.append("Connection: close\r\n\r\n");
                else hdr.append("Connection: close\r\n\r\n");
                cout.write(hdr.toString().getBytes("ISO-8859-1"));
                int n;
                // The body is copied in chunks of up to 32 KiB until upstream reaches end of
                // stream.
                while ((n = ui.read(buf)) > 0) {
                    // DEBUG: freeze the chunk pump - segment body read but never delivered
                    while ("1".equals(StallWatch.prop("debug.mytv.v4stall", "0")))
                        Thread.sleep(200);
                    cout.write(buf, 0, n);
                }
            }
            cout.flush();
        } catch (Throwable t) {
            try {
                Log.w(TAG, "proxy request failed: " + t);
            } catch (Throwable ig) {
            }
        } finally {
            // Both sockets are closed on every path, including an early return or a failure.
            if (up != null) try {
                up.close();
            } catch (Throwable ig) {
            }
            try {
                client.close();
            } catch (Throwable ig) {
            }
        }
    }
}
