package unnamed

import org.json.JSONObject
import top.fenvevik.mytv.legacy.data.HttpClient

/**
 * The GDTV side of GdtvProxyService: the local port it serves on, the channel key of a play address,
 * and the current playlist address of a channel, which the GDTV upstream (pref or config
 * gdtv_api_url) answers as {"url": ...} at <gdtv_api_url>/gdtv/<key>.
 */
object GdtvSignature {
    const val GDTV_SERVICE_PORT = 19090

    data class Result(val success: Boolean, val url: String = "", val error: String = "")

    /** "gdtv://xwpd", "xwpd" and " XWPD " all give "xwpd". */
    fun channelKeyOf(rawId: String): String = rawId.trim().removePrefix("gdtv://").lowercase()

    fun resolve(type: Int, source: String, headers: Map<String, String>?, refresh: Boolean): Result {
        val key = channelKeyOf(source)
        if (key.isEmpty()) return Result(false, error = "no channel")
        val api = AppConfig.sp.getString("gdtv_api_url", null) ?: AppConfig.config.optString("gdtv_api_url", "")
        val body = HttpClient.get("$api/gdtv/$key" + if (refresh) "?refresh=1" else "", null, headers)
            ?: return Result(false, error = HttpClient.lastError)
        val url = runCatching { JSONObject(body).optString("url", "") }.getOrDefault("")
        return if (url.isEmpty()) Result(false, error = "no url for $key") else Result(true, url)
    }
}
