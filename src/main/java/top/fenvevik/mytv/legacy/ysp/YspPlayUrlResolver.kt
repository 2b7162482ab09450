package top.fenvevik.mytv.legacy.ysp

import org.json.JSONObject
import top.fenvevik.mytv.legacy.data.HttpClient
import unnamed.AppConfig

/**
 * YSP channel ids and their (live pid, cnlid) pairs, which the YSP upstream (pref or config
 * ysp_api_url) lists at <ysp_api_url>/ysp/channels.json as {"cctv1": ["livepid", "cnlid"], ...}.
 */
object YspPlayUrlResolver {
    @Volatile
    private var pairs: Map<String, Pair<String, String>> = emptyMap()

    fun apiUrl(): String = AppConfig.sp.getString("ysp_api_url", null) ?: AppConfig.config.optString("ysp_api_url", "")

    /** "CCTV-1 " and "cctv1" are one channel. */
    fun normalizeChannelId(id: String): String = id.trim().lowercase().replace("-", "")

    fun channelPair(channelId: String): Pair<String, String>? {
        if (pairs.isEmpty()) {
            val body = HttpClient.get("${apiUrl()}/ysp/channels.json") ?: return null
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
            pairs = json.keys().asSequence().mapNotNull { key ->
                json.optJSONArray(key)?.let { normalizeChannelId(key) to (it.optString(0) to it.optString(1)) }
            }.toMap()
        }
        return pairs[normalizeChannelId(channelId)]
    }
}
