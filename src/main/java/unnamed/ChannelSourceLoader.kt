/*
 * Loads the channel list for the activity and brings up playback. The configured source URL is
 * filled with the device ID, then its text comes from the cache or from the network and is parsed
 * off the main thread. Groups are then prefixed and filtered, and the saved group and channel
 * positions are restored. After that the UI is built, playback starts and the EPG fetch is
 * started. Any exception on this path ends in the catch block, which hides the loading view and
 * shows the message.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.fenvevik.mytv.legacy.R
import top.fenvevik.mytv.legacy.activities.MainActivity
import top.fenvevik.mytv.legacy.data.ChannelList
import top.fenvevik.mytv.legacy.data.ChannelParser
import top.fenvevik.mytv.legacy.data.EpgRepository
import top.fenvevik.mytv.legacy.data.HttpClient
import top.fenvevik.mytv.legacy.net.RemoteSourceRefresh

internal suspend fun MainActivity.ChannelSourceLoader() {
    try {
        showLoading(this.getString(R.string.loading))
        val prefs = AppConfig.sp
        val rawSource = prefs.getString("source_url", "") ?: ""
        // The substituted URL is also the cache key, so each device ID is cached separately.
        val sourceUrl = rawSource.replace("{androidId}", AppConfig.androidId)

        var rawData: String?
        val cached = AppConfig.getCachedSource(sourceUrl)
        // On a cache hit the network is skipped and nothing is re-cached.
        if (cached != null) {
            rawData = cached
        } else {
            val ua = prefs.getString("iptv_source_ua", "") ?: ""
            rawData = MainActivity.resolveSourceUrl(sourceUrl, ua, this)
            val src = rawData
            // A null or empty body counts as failure; when HttpClient.lastError is empty, a
            // localized message stands in.
            if (src.isNullOrEmpty()) {
                val rawError = HttpClient.lastError.ifEmpty {
                    val errorLang = prefs.getString("app_language", "") ?: ""
                    // The locale is app_language if set, else default_language, else zh-CN; any
                    // value other than zh-TW or en gets Simplified Chinese.
                    val errorLocale = errorLang.ifEmpty { prefs.getString("default_language", "zh-CN") ?: "zh-CN" }
                    when (errorLocale) {
                        "zh-TW" -> "網絡請求返回空數據"
                        "en" -> "Network request returned empty"
                        else -> "网络请求返回空数据"
                    }
                }
                val appLang = prefs.getString("app_language", "") ?: ""
                val locale = appLang.ifEmpty { prefs.getString("default_language", "zh-CN") ?: "zh-CN" }
                val detailedErr = when (locale) {
                    "zh-TW" -> "直播源數據為空: $rawError"
                    "en" -> "Source data empty: $rawError"
                    else -> "直播源数据为空: $rawError"
                }
                throw Exception(detailedErr)
            }
            // Only non-empty network data is cached, so a failed fetch is retried next time.
            AppConfig.putCachedSource(sourceUrl, src)
            Log.d("MainActivity", "直播源已缓存")
        }

        channelList = withContext(Dispatchers.IO) {
            // A null parse result becomes an empty list, so the count check below reports it
            // instead of failing later.
            ChannelParser.parse(rawData) ?: ChannelList(emptyList())
        }
        channelList = prefixGroupsWithSource(channelList, MainActivity.replaceAndroidId(sourceUrl))
        filterBySources()
        // This check runs after filtering, so a filter that removes every channel also raises this
        // error.
        if (channelList.totalCount == 0) {
            val appLang = prefs.getString("app_language", "") ?: ""
            val locale = appLang.ifEmpty { prefs.getString("default_language", "zh-CN") ?: "zh-CN" }
            val emptyMsg = when (locale) {
                "zh-TW" -> "未解析到任何頻道"
                "en" -> "No channels parsed"
                else -> "未解析到任何频道"
            }
            throw Exception(emptyMsg)
        }

        val rememberLast = prefs.getBoolean("remember_last_channel_enabled", true)
        groupIndex = if (rememberLast) {
            // The saved index is clamped to the group range, e.g. a stored 7 with 3 groups gives
            // 2.
            prefs.getInt("last_group", 0).coerceIn(0, channelList.groups.size - 1)
        } else 0
        val currentGroup = channelList.groups.getOrNull(groupIndex)
        // If every group is locked, groupIndex keeps its restored value.
        if (currentGroup != null && currentGroup.isLocked && !canAccessGroup(currentGroup)) {
            // Fall back to the first group that is not locked
            val firstUnlocked = channelList.groups.indices.firstOrNull { !channelList.groups[it].isLocked }
            if (firstUnlocked != null) groupIndex = firstUnlocked
        }
        channelIndex = if (rememberLast) {
            // This runs after groupIndex is final, so the clamp uses the group that is actually
            // selected.
            prefs.getInt("last_channel", 0).coerceIn(0, this.currentGroup().channels.size - 1)
        } else 0
        sourceIndex = if (rememberLast) prefs.getInt("last_url", 0) else 0

        initGroupList()
        playCurrentChannel()

        RemoteSourceRefresh.listsLoaded(this)
        uploadChannelsToIflytek()
        intent?.let { handleVoiceCommand(it) }

        // EPG
        val epgUrl = prefs.getString("epg_source_url", "") ?: ""
        if (!epgUrl.isBlank()) {
            // The EPG loads without blocking; refreshSource runs at once, and update redraws once
            // the fetch ends.
            mainScope.launch {
                EpgRepository.fetchEpg(epgUrl)
                update()
            }
        }

        refreshSource()
    } catch (e: Exception) {
        hideLoading()
        // An exception without a message falls back to the generic load-error string.
        val msg = e.message ?: getString(R.string.error_load_source)
        showError(msg)
    }
}
