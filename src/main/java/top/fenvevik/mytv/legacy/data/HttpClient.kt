package top.fenvevik.mytv.legacy.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Blocking HTTP on OkHttp; each call returns null on failure and leaves the reason in [lastError]. */
object HttpClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    @Volatile
    var lastError: String = ""

    fun get(url: String): String? = get(url, null, null)

    fun get(url: String, ua: String?, headers: Map<String, String>?): String? =
        call(url, ua, headers, null)?.toString(Charsets.UTF_8)

    fun post(url: String, body: String): String? = call(url, null, null, body)?.toString(Charsets.UTF_8)

    fun getBytes(url: String): ByteArray? = call(url, null, null, null)

    private fun call(url: String, ua: String?, headers: Map<String, String>?, body: String?): ByteArray? {
        lastError = ""
        return try {
            val builder = Request.Builder().url(url)
            if (!ua.isNullOrEmpty()) builder.header("User-Agent", ua)
            headers?.forEach { (name, value) -> builder.header(name, value) }
            if (body != null) builder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    lastError = "HTTP ${response.code}"
                    null
                } else response.body?.bytes()
            }
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            null
        }
    }
}
