/*
 * Runs a loopback-only HTTP proxy inside an Android service. A server thread accepts connections
 * on GdtvSignature.GDTV_SERVICE_PORT and passes each socket to a small thread pool, which reads
 * one request line and dispatches by path. Playlist requests choose an upstream URL, fetch it,
 * retry once with a refreshed URL on failure, and rewrite every segment, key and map URI so it
 * points back at this proxy's relay path. Relay requests fetch the bytes with a fixed Referer and
 * return them whole. Each accepted connection counts as activity, and an idle watchdog thread
 * stops the service after six minutes without any.
 */
package top.fenvevik.mytv.legacy.gdtv

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.GdtvSignature

/**
 * Service hosting a local HTTP proxy that rewrites GDTV M3U8 playlists
 * and relays their segments.
 */
class GdtvProxyService : Service() {
    /**
     * Written by the server thread and the watchdog, and closed from onDestroy; closing it makes a
     * blocked accept throw, so the server thread's finally block runs.
     */
    private var serverSocket: ServerSocket? = null
    private var serverThread: Thread? = null
    private var executor: ExecutorService? = null
    /**
     * Set by the first startServer call and cleared on every shutdown path, so repeated start
     * commands do nothing while it is true; it also keeps both background loops running.
     */
    private val serverStarted = AtomicBoolean(false)
    /**
     * Only ever set here, never cleared, so at most one watchdog thread is started per service
     * instance.
     */
    private val watchdogStarted = AtomicBoolean(false)
    /**
     * Maps a channel key to its last working playlist URL; filled by resolvePlaylistUrl and by
     * each successful playlist fetch, and checked before the caller's url parameter.
     */
    private val channelUrlCache = ConcurrentHashMap<String, String>()
    /**
     * Volatile because the accept loop and onStartCommand write it while the watchdog thread reads
     * it.
     */
    @Volatile
    private var lastActivityMillis = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        startServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command counts as activity, so repeated starts push back the idle shutdown.
        lastActivityMillis = System.currentTimeMillis()
        startServer()
        startIdleWatchdog()
        return START_NOT_STICKY
    }

    /**
     * Clears the flag before closing the socket so the accept loop ends instead of serving more
     * clients; shutdownNow also interrupts handlers that are still running.
     */
    override fun onDestroy() {
        serverStarted.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        serverThread = null
        running = false
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Once the log passes 256 KiB it is deleted and started over rather than trimmed; every
     * Throwable is swallowed, so logging never turns into a request failure.
     */
    private fun appendLog(message: String) {
        try {
            val file = File(filesDir, "gdtv_proxy.log")
            if (file.length() > 256 * 1024) {
                file.delete()
            }
            FileOutputStream(file, true).use { output ->
                output.write("${System.currentTimeMillis()} $message\n".toByteArray(Charsets.UTF_8))
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Uses the given channel key or derives one from rawId, and returns null without calling
     * resolve when both are blank. A successful, non-blank result is cached under the key before
     * it is returned; a failure is logged and returns null.
     */
    private fun resolvePlaylistUrl(rawId: String, channelKey: String, refresh: Boolean): String? {
        val key = channelKey.ifBlank { GdtvSignature.channelKeyOf(rawId) }
        if (key.isBlank()) return null

        val result = GdtvSignature.resolve(2, "gdtv://$key", null, refresh)
        if (result.success && result.url.isNotBlank()) {
            channelUrlCache[key] = result.url
            return result.url
        }
        appendLog("playlist resolve failed channel=$key error=${result.error}")

        return null
    }

    /**
     * Wakes every 30 s and stops the service once 360 000 ms pass with no accepted connection or
     * start command. For example, with the last activity at t=0, the check near t=360 s shuts it
     * down. It also exits quietly when serverStarted turns false.
     */
    private fun startIdleWatchdog() {
        if (!watchdogStarted.compareAndSet(false, true)) return
        Thread(
            {
                while (serverStarted.get()) {
                    Thread.sleep(30_000L)
                    if (System.currentTimeMillis() - lastActivityMillis < 360_000L) continue
                    // Closing the socket also wakes the server thread's accept, whose finally
                    // block then runs the same cleanup steps again.
                    runCatching { serverSocket?.close() }
                    serverSocket = null
                    serverStarted.set(false)
                    running = false
                    try {
                        @Suppress("DEPRECATION")
                        stopForeground(true)
                    } catch (_: Throwable) {
                    }
                    stopSelf()
                    break
                }
            },
            "gdtv-idle-watchdog",
        ).apply {
            isDaemon = true
            start()
        }
    }

    private fun startServer() {
        // The compare-and-set makes repeated calls from onCreate and onStartCommand start only one
        // server thread.
        if (!serverStarted.compareAndSet(false, true)) return

        serverThread = Thread(
            {
                try {
                    running = true
                    // Up to two handlers run at once, with 32 sockets queued behind them; when
                    // both are full, CallerRunsPolicy makes the accept thread serve the client
                    // itself, so no new connections are accepted until it finishes.
                    val pool = ThreadPoolExecutor(
                        1,
                        2,
                        30L,
                        TimeUnit.SECONDS,
                        LinkedBlockingQueue(32),
                        ThreadPoolExecutor.CallerRunsPolicy(),
                    )
                    executor = pool
                    // Binding to the loopback address keeps the proxy reachable only from this
                    // device; 50 is the backlog of pending connections.
                    serverSocket = ServerSocket(
                        GdtvSignature.GDTV_SERVICE_PORT,
                        50,
                        InetAddress.getLoopbackAddress(),
                    )
                    appendLog("proxy server started on ${GdtvSignature.GDTV_SERVICE_PORT}")
                    while (serverStarted.get()) {
                        // accept blocks until a client connects; a socket closed by onDestroy or
                        // the watchdog makes it throw, which leads into the catch and finally
                        // blocks.
                        val socket = serverSocket?.accept() ?: break
                        lastActivityMillis = System.currentTimeMillis()
                        pool.execute { handleClientSafely(socket) }
                    }
                } catch (t: Throwable) {
                    appendLog("proxy server stopped error=${t.message}")
                } finally {
                    runCatching { serverSocket?.close() }
                    serverSocket = null
                    serverStarted.set(false)
                    running = false
                    executor?.shutdownNow()
                    executor = null
                    try {
                        @Suppress("DEPRECATION")
                        stopForeground(true)
                    } catch (_: Throwable) {
                    }
                    stopSelf()
                }
            },
            "gdtv-proxy-server",
        ).apply {
            isDaemon = true
            start()
        }
        // Also called from onStartCommand; the watchdog's own flag keeps it to one thread.
        startIdleWatchdog()
    }

    private fun handleClientSafely(socket: Socket) {
        try {
            handleClient(socket)
        } catch (t: Throwable) {
            appendLog("client failed peer=${socket.inetAddress?.hostAddress.orEmpty()} error=${t.message}")
        } finally {
            // Every connection is closed after one response, which matches the Connection: close
            // header.
            runCatching { socket.close() }
        }
    }

    /**
     * Reads only the request line and skips headers up to the blank line; any body is ignored, and
     * a client that closes before the blank line gets no response. For example, the request line
     * "GET /gdtv/d0001?url=... HTTP/1.1" gives the path /gdtv/d0001 and one decoded url parameter.
     * The HTTP method is never checked.
     */
    private fun handleClient(socket: Socket) {
        socket.soTimeout = 30000
        val input = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        val output = socket.getOutputStream()
        val requestLine = input.readLine().orEmpty()
        while (true) {
            val line = input.readLine() ?: return
            if (line.isEmpty()) break
        }

        val parts = requestLine.split(" ")
        // An empty or missing request line splits into a single part and gets a 400.
        if (parts.size < 2) {
            writeTextResponse(output, "400 Bad Request", "Bad request")
            return
        }

        val target = parts[1]
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "")
        val params = parseQuery(query)
        when (path) {
            "/gdtv/d0000" -> servePlaylist(
                output,
                params["url"].orEmpty(),
                params["id"].orEmpty(),
            )

            "/gdtv/d0001" -> serveSegment(output, params["url"].orEmpty())
            "/gdtv/health" -> writeTextResponse(output, "200 OK", "ok")
            else -> writeTextResponse(
                output,
                "404 Not Found",
                "Not found: $path params=${params.keys}",
            )
        }
    }

    /**
     * The upstream URL is chosen in this order: the cached URL for the channel key, then the
     * caller's url, then resolve without refresh. A cached, already-refreshed URL therefore wins
     * over a stale one passed in the request.
     */
    private fun servePlaylist(output: OutputStream, fallbackUrl: String, rawId: String) {
        val channelKey = GdtvSignature.channelKeyOf(rawId)
        var upstreamUrl = if (channelKey.isNotBlank()) channelUrlCache[channelKey].orEmpty() else ""
        if (upstreamUrl.isBlank()) upstreamUrl = fallbackUrl
        if (upstreamUrl.isBlank()) {
            upstreamUrl = resolvePlaylistUrl(rawId, channelKey, refresh = false).orEmpty()
        }
        if (upstreamUrl.isBlank()) {
            writeTextResponse(output, "400 Bad Request", "missing url")
            return
        }

        val started = System.currentTimeMillis()
        // If the first fetch fails for any reason (HTTP error, timeout, or a body that is not
        // M3U8), the URL is resolved again with refresh=true and fetched once more only if it
        // differs. Otherwise the first error propagates, and handleClientSafely logs it and closes
        // the socket without a response.
        val playlist = runCatching {
            fetchPlaylist(upstreamUrl)
        }.getOrElse { firstError ->
            val refreshed = resolvePlaylistUrl(rawId, channelKey, refresh = true)
            if (!refreshed.isNullOrBlank() && refreshed != upstreamUrl) {
                appendLog("playlist token refreshed old=${upstreamUrl.take(180)} new=${refreshed.take(180)}")
                upstreamUrl = refreshed
                fetchPlaylist(upstreamUrl)
            } else {
                appendLog("playlist refresh unavailable source=${rawId.take(180)} error=${firstError.message}")
                throw firstError
            }
        }
        // Relative URIs resolve against the final upstream URL. For example, the line seg-12.ts
        // under a playlist in /live/ becomes that host's /live/seg-12.ts, which is then
        // percent-encoded into a relay URL.
        val baseUrl = URL(upstreamUrl)
        val body = buildString {
            playlist.lines().forEach { line ->
                val trimmed = line.trim()
                val rewritten = when {
                    trimmed.isEmpty() -> line
                    // Key and init-segment URIs are resolved against the playlist URL and, like the
                    // segments, fetched through the relay, which sends the referer GDTV needs.
                    trimmed.startsWith("#EXT-X-KEY", ignoreCase = true) ||
                        trimmed.startsWith("#EXT-X-MAP", ignoreCase = true) -> PLAYLIST_URI_REGEX.replace(line) { match ->
                        "URI=\"${relayUrl(URL(baseUrl, match.groupValues[1]))}\""
                    }
                    // Other tags pass through unchanged, as do blank lines; every non-tag line is
                    // treated as a URI and relayed.
                    trimmed.startsWith("#") -> line
                    else -> relayUrl(URL(baseUrl, trimmed))
                }
                append(rewritten)
                append('\n')
            }
        }
        val elapsed = System.currentTimeMillis() - started
        // Only a URL whose playlist was fetched and parsed updates the cache, so a URL that failed
        // is never stored here.
        if (channelKey.isNotBlank()) {
            channelUrlCache[channelKey] = upstreamUrl
        }
        appendLog("playlist ${elapsed}ms size=${playlist.length} url=${upstreamUrl.take(180)}")
        writeResponse(output, "200 OK", "application/vnd.apple.mpegurl; charset=utf-8", body.toByteArray(Charsets.UTF_8))
    }

    /**
     * The whole upstream URL, query included, is encoded into one url parameter, which parseQuery
     * decodes back.
     */
    private fun relayUrl(upstream: URL): String =
        "http://127.0.0.1:${GdtvSignature.GDTV_SERVICE_PORT}/gdtv/d0001?url=" + URLEncoder.encode(upstream.toString(), "UTF-8")

    private fun serveSegment(output: OutputStream, upstreamUrl: String) {
        if (upstreamUrl.isBlank()) {
            writeTextResponse(output, "400 Bad Request", "missing url")
            return
        }

        val started = System.currentTimeMillis()
        // Segments may be up to 24 MiB and get the longer 15 s read timeout; the body is fully
        // buffered before anything is sent, so Content-Length is exact.
        val bytes = fetchBytes(upstreamUrl, maxBytes = 24 * 1024 * 1024, shortTimeout = false)
        appendLog("segment ${System.currentTimeMillis() - started}ms size=${bytes.size} url=${upstreamUrl.take(180)}")
        // The query string is dropped before matching so that tokens after '?' do not hide the
        // file extension.
        val lower = upstreamUrl.substringBefore('?').lowercase(Locale.US)
        val contentType = when {
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") -> "application/vnd.apple.mpegurl"
            lower.endsWith(".ts") -> "video/MP2T"
            lower.endsWith(".key") -> "application/octet-stream"
            else -> "application/octet-stream"
        }
        writeResponse(output, "200 OK", contentType, bytes)
    }

    /**
     * Splits on '&' and then on the first '=', so a value may itself contain '='. A pair without
     * '=' gets an empty value, blank keys are dropped, a repeated key keeps its last value, and
     * URLDecoder turns '+' into a space.
     */
    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return buildMap {
            query.split('&').forEach { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                if (key.isNotBlank()) {
                    put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"))
                }
            }
        }
    }

    /**
     * Every response closes the connection and allows any origin, so each request needs its own
     * socket.
     */
    private fun writeResponse(
        output: OutputStream,
        status: String,
        contentType: String,
        body: ByteArray,
    ) {
        val headers = buildString {
            append("HTTP/1.1 ").append(status).append("\r\n")
            append("Content-Type: ").append(contentType).append("\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Connection: close\r\n")
            append("Access-Control-Allow-Origin: *\r\n")
            append("\r\n")
        }
        output.write(headers.toByteArray(Charsets.UTF_8))
        output.write(body)
        output.flush()
    }

    private fun writeTextResponse(output: OutputStream, status: String, body: String) {
        writeResponse(output, status, "text/plain; charset=utf-8", body.toByteArray(Charsets.UTF_8))
    }

    companion object {
        @Volatile
        var running = false

        /**
         * Caps playlists at 2 MiB and uses the shorter 9 s read timeout. A body that does not
         * start with #EXTM3U after leading whitespace throws, and servePlaylist handles that like
         * a failed fetch by refreshing.
         */
        private fun fetchPlaylist(upstreamUrl: String): String {
            val bytes = fetchBytes(upstreamUrl, maxBytes = 2 * 1024 * 1024, shortTimeout = true)
            val text = String(bytes, Charsets.UTF_8)
            if (!text.trimStart().startsWith("#EXTM3U", ignoreCase = true)) {
                throw IllegalStateException("upstream is not m3u8: ${text.take(120)}")
            }
            return text
        }

        /**
         * Follows redirects and sends the GDTV Referer on every request. Statuses 200–399 read the
         * normal stream and others read the error stream, which is held to the same cap so its
         * first 160 characters can go into the exception. The cap is checked after each read: with
         * maxBytes at 2 MiB, a 16 KiB chunk that lifts the total past 2 097 152 bytes throws
         * before it is written.
         */
        private fun fetchBytes(upstreamUrl: String, maxBytes: Int, shortTimeout: Boolean): ByteArray {
            val connection = (URL(upstreamUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = if (shortTimeout) 9000 else 15000
                instanceFollowRedirects = true
                setRequestProperty("Referer", "https://www.gdtv.cn/")
            }
            try {
                val status = connection.responseCode
                val stream = if (status in 200..399) {
                    connection.inputStream
                } else {
                    connection.errorStream
                } ?: throw IllegalStateException("empty upstream response code=$status")
                val bytes = stream.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    val output = ByteArrayOutputStream()
                    var total = 0
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        if (total > maxBytes) {
                            throw IllegalStateException("upstream response too large: $total")
                        }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                if (status !in 200..399) {
                    throw IllegalStateException(
                        "upstream http $status ${String(bytes, Charsets.UTF_8).take(160)}",
                    )
                }
                return bytes
            } finally {
                // Runs on success and on every throw, including the size-limit and bad-status
                // cases.
                connection.disconnect()
            }
        }
    }
}

/**
 * Captures the quoted value of a URI attribute; group 1 leaves out the quotes, and the replacement
 * writes them back.
 */
private val PLAYLIST_URI_REGEX = Regex("URI=\"([^\"]+)\"")
