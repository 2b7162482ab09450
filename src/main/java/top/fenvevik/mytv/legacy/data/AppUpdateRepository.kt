/*
 * Finds app update info by trying a locally stored copy first and then each configured server in
 * turn. A cached response is reused only while its stored lifetime in hours has not run out. Each
 * server reply is parsed by parseUpdateInfo, and its cache_hours value decides whether the raw
 * text is saved or the stored copy is wiped. Server failures are logged and skipped. If every
 * server fails, an empty default result is returned.
 */
package top.fenvevik.mytv.legacy.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.AppConfig

object AppUpdateRepository {
    private const val TAG = "AppUpdateRepository"

    /**
     * Passing useCache = false skips only the read; a successful fetch still rewrites or clears
     * the stored copy.
     */
    suspend fun getUpdateInfo(useCache: Boolean = true): AppUpdateInfo = withContext(Dispatchers.IO) {
        if (useCache) {
            val cacheHours = run {
                val raw = AppConfig.sp.getInt("app_update_cache_hours", 0)
                raw.coerceIn(0, 720)
            }
            val cached = AppConfig.sp.getString("app_update_cache_data", "").orEmpty()
            val ts = AppConfig.sp.getLong("app_update_cache_timestamp", 0L)
            // Example: 24 stored hours gives 24 × 3,600,000 = 86,400,000 ms, so a copy saved 25
            // hours ago is rejected and the servers are asked.
            val cacheNotExpired =
                cacheHours > 0 &&
                        cached.isNotEmpty() &&
                        ts > 0 &&
                        System.currentTimeMillis() - ts <= cacheHours * 60L * 60L * 1000L
            if (cacheNotExpired) {
                // If the stored text no longer parses, the code falls through to the network
                // instead of returning.
                parseUpdateInfo(cached)?.copy(fromCache = true)?.let { return@withContext it }
            }
        }

        // List order sets priority, and entries that are empty or contain example.com are left
        // out.
        val configBaseUrls = listOf(AppConfig.backendUrl, AppConfig.backupUrl1, AppConfig.backupUrl2)
            .filter { it.isNotEmpty() && !it.contains("example.com") }

        for (baseUrl in configBaseUrls) {
            try {
                val url = "$baseUrl/config/update.json"
                // A null, empty or unparseable reply moves on to the next base URL.
                val data = HttpClient.get(url) ?: continue
                if (data.isEmpty()) continue
                val info = parseUpdateInfo(data) ?: continue
                // The raw reply is cached only when the server asks for a positive lifetime;
                // otherwise all three keys are reset so an old copy cannot be served.
                if (info.cacheHours > 0) {
                    val safeHours = info.cacheHours.coerceIn(0, 720)
                    if (data.isNotEmpty() && safeHours > 0) {
                        AppConfig.sp.edit().putString("app_update_cache_data", data).apply()
                        AppConfig.sp.edit().putLong("app_update_cache_timestamp", System.currentTimeMillis()).apply()
                        AppConfig.sp.edit().putInt("app_update_cache_hours", safeHours).apply()
                    } else {
                        AppConfig.sp.edit().putString("app_update_cache_data", "").apply()
                        AppConfig.sp.edit().putLong("app_update_cache_timestamp", 0L).apply()
                        AppConfig.sp.edit().putInt("app_update_cache_hours", 0).apply()
                    }
                } else {
                    AppConfig.sp.edit().putString("app_update_cache_data", "").apply()
                    AppConfig.sp.edit().putLong("app_update_cache_timestamp", 0L).apply()
                    AppConfig.sp.edit().putInt("app_update_cache_hours", 0).apply()
                }
                // The first usable reply wins, and later URLs are not tried.
                return@withContext info
            } catch (e: Exception) {
                Log.d(TAG, "更新检查异常($baseUrl): ${e.message}")
            }
        }

        // Reached when no URL gave usable data: version and link are empty and fromCache is false.
        return@withContext AppUpdateInfo()
    }

    /**
     * A tag of "V1.2" yields "1.2", the link comes from the first asset, is_force overrides
     * force_update, and malformed JSON gives null.
     */
    private fun parseUpdateInfo(json: String): AppUpdateInfo? {
        return try {
            val obj = JSONObject(json)
            AppUpdateInfo(
                version = obj.optString("tag_name", "").removePrefix("V").removePrefix("v"),
                downloadUrl = obj.optJSONArray("assets")
                    ?.optJSONObject(0)?.optString("browser_download_url", "") ?: "",
                description = obj.optString("body", ""),
                forceUpdate = obj.optBoolean("is_force", obj.optBoolean("force_update", false)),
                cacheHours = obj.optInt("cache_hours", 0).coerceIn(0, 720),
            )
        } catch (e: Exception) {
            null
        }
    }
}
