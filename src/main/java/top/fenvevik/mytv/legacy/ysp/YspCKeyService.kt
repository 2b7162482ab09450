package top.fenvevik.mytv.legacy.ysp

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject

/**
 * The local YSP play service: a loopback server whose /live.m3u8?id=<channel> serves the channel's
 * playlist, fetched from the address the YSP upstream gives for its cnlid
 * (<ysp_api_url>/ysp/play/<cnlid> answers {"url": ...}), with its entries made absolute; and whose
 * /program answers the channel's programme guide as YspProgramResolver reads it.
 */
class YspCKeyService : Service() {
    private var server: ServerSocket? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (server == null) {
            val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            server = socket
            activePort = socket.localPort
            ready = true
            Thread({
                while (!socket.isClosed) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    Thread({ client.use { serve(it) } }, "ysp-client").start()
                }
            }, "ysp-ckey-server").apply { isDaemon = true }.start()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ready = false
        activePort = 0
        runCatching { server?.close() }
        server = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun serve(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        val target = input.readLine().orEmpty().split(" ").getOrNull(1).orEmpty()
        while (!input.readLine().isNullOrEmpty()) continue
        val params = target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, type, body) = runCatching {
            when (target.substringBefore('?')) {
                "/live.m3u8" -> Triple("200 OK", "application/vnd.apple.mpegurl", playlist(params["id"].orEmpty()))
                "/program" -> Triple("200 OK", "application/json", YspProgramResolver.toJson(YspProgramResolver.fetch(this, params)))
                else -> Triple("404 Not Found", "text/plain", "not found")
            }
        }.getOrElse { Triple("502 Bad Gateway", "text/plain", it.message.orEmpty()) }
        val bytes = body.toByteArray()
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun playlist(id: String): String {
        val pair = YspPlayUrlResolver.channelPair(id) ?: error("unknown channel $id")
        val answer = YspHttpClient.INSTANCE.getText("${YspPlayUrlResolver.apiUrl()}/ysp/play/${pair.second}", emptyMap(), 6000, 9000, 15000L)
        val url = JSONObject(answer).getString("url")
        val base = URL(url)
        return YspHttpClient.INSTANCE.getText(url, emptyMap(), 6000, 9000, 15000L).lines().joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> line
                trimmed.startsWith("#") -> URI_ATTRIBUTE.replace(line) { "URI=\"${URL(base, it.groupValues[1])}\"" }
                else -> URL(base, trimmed).toString()
            }
        }
    }

    companion object {
        private val URI_ATTRIBUTE = Regex("URI=\"([^\"]+)\"")

        @Volatile
        private var ready = false

        @Volatile
        var activePort = 0
            private set

        fun isReady(): Boolean = ready
    }
}
