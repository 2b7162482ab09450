package top.fenvevik.mytv.legacy.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import top.fenvevik.mytv.legacy.R
import top.fenvevik.mytv.legacy.data.Channel
import top.fenvevik.mytv.legacy.data.ChannelGroup
import top.fenvevik.mytv.legacy.data.ChannelList
import top.fenvevik.mytv.legacy.data.EpgRepository
import top.fenvevik.mytv.legacy.data.HttpClient
import top.fenvevik.mytv.legacy.net.OnlineSocket
import top.fenvevik.mytv.legacy.net.PlaybackRecovery
import top.fenvevik.mytv.legacy.net.RemoteSourceRefresh
import top.fenvevik.mytv.legacy.net.WebPageRoute
import top.fenvevik.mytv.legacy.ui.StartupSourceChooser
import unnamed.AppConfig
import unnamed.ChannelSourceLoader
import unnamed.Player

/** The main screen: the live channel player, its channel list and its overlays. */
class MainActivity : Activity() {
    @JvmField var channelList = ChannelList(emptyList())
    @JvmField var groupIndex = 0
    @JvmField var channelIndex = 0
    @JvmField var sourceIndex = 0
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var player: Player
    /** Counts play starts, so a recovery scheduled for an earlier start can tell it is stale. */
    @JvmField var hideDelayStart = 0L

    private lateinit var loadingText: TextView
    private lateinit var errorText: TextView
    private lateinit var channelInfo: TextView
    private lateinit var channelPanel: View
    private lateinit var channelRecycler: RecyclerView
    private lateinit var webView: WebView
    private val reloadTask = Runnable { loadSource() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.init(this)
        setContentView(R.layout.activity_main)
        loadingText = requireViewById(R.id.loading_text)
        errorText = requireViewById(R.id.error_text)
        channelInfo = requireViewById(R.id.channel_info)
        channelPanel = requireViewById(R.id.channel_panel)
        channelRecycler = requireViewById(R.id.channel_list)
        webView = requireViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        channelRecycler.layoutManager = LinearLayoutManager(this)
        channelRecycler.adapter = ChannelAdapter()
        player = Player(this)
        player.surfaceView = requireViewById(R.id.video_surface)
        player.surfaceHolder = player.surfaceView.holder
        player.onError = { what, extra ->
            if (!PlaybackRecovery.onPlaybackError(this, what as Int, extra as Int)) onPlaybackFailed()
        }
        player.stateListener = { buffering -> if (buffering == true) showLoading(getString(R.string.buffering)) else hideLoading() }
        RemoteSourceRefresh.attach(this)
        OnlineSocket.start(this)
        if (!StartupSourceChooser.maybeShow(this, AppConfig.sp)) loadSource()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        player.releasePlayers()
        OnlineSocket.stop()
        mainScope.cancel()
        super.onDestroy()
    }

    private fun loadSource() {
        mainScope.launch { ChannelSourceLoader() }
    }

    /** Loads the source again once the cache lifetime (pref source_cache_time) has passed. */
    fun refreshSource() {
        mainHandler.removeCallbacks(reloadTask)
        val lifetime = AppConfig.sp.getLong("source_cache_time", 3600000L)
        if (lifetime > 0) mainHandler.postDelayed(reloadTask, lifetime)
    }

    fun selectStartupSource(name: String, url: String, playerUa: String, httpUa: String) {
        AppConfig.sp.edit().putString("source_url", url).putString("iptv_source_ua", httpUa)
            .putString("current_source_player_ua", playerUa).apply()
        channelInfo.text = name
        loadSource()
    }

    fun showLoading(text: String) {
        errorText.visibility = View.GONE
        loadingText.text = text
        loadingText.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingText.visibility = View.GONE
    }

    fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    fun channelGroups(): List<ChannelGroup> = channelList.groups

    fun currentGroup(): ChannelGroup = channelList.groups[groupIndex.coerceIn(0, channelList.groups.size - 1)]

    fun currentChannel(): Channel? = channelList.groups.getOrNull(groupIndex)?.channels?.getOrNull(channelIndex)

    fun canAccessGroup(group: ChannelGroup): Boolean = !group.isLocked

    /** Group names take the name of the subscription the list came from, when it has one. */
    fun prefixGroupsWithSource(list: ChannelList, url: String): ChannelList =
        buildChannelList(this, list, sourceForUrl(url))

    /** Keeps the channels that have a line to play; groups left empty go. */
    fun filterBySources() {
        channelList = ChannelList(channelList.groups.map { group ->
            group.copy(channels = group.channels.filter { channel -> channel.urlList.any { it.isNotBlank() } })
        }.filter { it.channels.isNotEmpty() })
    }

    /** The list changes under the user while the channel panel is open, so it waits until it closes. */
    fun shouldDeferListRefresh(): Boolean = channelPanel.visibility == View.VISIBLE

    fun initGroupList() {
        hideLoading()
        refreshChannelViews()
    }

    fun refreshChannelViews() {
        channelRecycler.adapter?.notifyDataSetChanged()
        currentChannel()?.let { channelInfo.text = it.name }
    }

    fun update() {
        channelRecycler.adapter?.notifyDataSetChanged()
    }

    fun playCurrentChannel2() {
        val channel = currentChannel() ?: return
        AppConfig.sp.edit().putInt("last_group", groupIndex).putInt("last_channel", channelIndex)
            .putInt("last_url", sourceIndex).apply()
        channelInfo.text = channel.name
        hideDelayStart++
        if (webView.visibility == View.VISIBLE) {
            webView.loadUrl("about:blank")
            webView.visibility = View.GONE
        }
        player.play(currentUrl() ?: return, false)
    }

    /** Shows a web-page channel in the page view in place of the video. */
    fun playUrl(url: String, name: String?) {
        player.releasePlayers()
        WebPageRoute.onWebStart()
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
        if (name != null) channelInfo.text = name
    }

    fun isWebRouteCurrent(owner: Any?, generation: Int): Boolean = owner === player && generation == player.requestId

    fun currentUrl(): String? = currentChannel()?.urlList?.getOrNull(sourceIndex)

    fun positionKey(): String = "$groupIndex:$channelIndex:$sourceIndex"

    fun currentPlaybackPlayer(): Any? = player.exoPlayer ?: player.mediaPlayer ?: player.vlcPlayer

    fun hasHealthyPlayback(): Boolean = player.isPlaying()

    /** A seekable (on-demand) stream may sit idle on a full buffer, so its low throughput is no stall. */
    fun shouldIgnoreStall(): Boolean = player.canSeek()

    /** Before giving up on a line, its stream gets the next engine in pref player_order. */
    fun tryPlaybackDecoderFallback(): Boolean {
        return player.switchToNextPlayer(currentUrl() ?: return false)
    }

    /** The line failed: the next line of the channel plays, and after the last one the next channel. */
    fun onPlaybackFailed() {
        if (sourceIndex + 1 < (currentChannel()?.urlList?.size ?: 0)) {
            sourceIndex++
            playCurrentChannel2()
        } else {
            PlaybackRecovery.autoNextChannel(this)
        }
    }

    fun nextChannel() {
        val channels = currentGroup().channels
        channelIndex = (channelIndex + 1) % channels.size
        sourceIndex = 0
        refreshChannelViews()
        playCurrentChannel2()
    }

    fun uploadChannelsToIflytek() {
    }

    fun handleVoiceCommand(intent: Intent) {
    }

    private inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = channelList.groups.getOrNull(groupIndex)?.channels?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val channel = currentGroup().channels[position]
            holder.itemView.requireViewById<TextView>(R.id.channel_name).text = channel.name
            holder.itemView.requireViewById<TextView>(R.id.channel_programme).text = EpgRepository.programmeFor(channel.name)
        }
    }

    companion object {
        @JvmField var legacyModeEnabled = false

        @JvmStatic fun replaceAndroidId(url: String): String = url.replace("{androidId}", AppConfig.androidId)

        @JvmStatic fun resolveSourceUrl(url: String): String = replaceAndroidId(url.trim())

        /** Fetches a source with its User-Agent and returns the decoded body, or null. */
        @JvmStatic fun resolveSourceUrl(url: String, ua: String, activity: MainActivity): String? =
            HttpClient.get(resolveSourceUrl(url), ua, null)?.let { decodeSourceBody(it) }

        @JvmStatic fun decodeSourceBody(body: String): String = body.removePrefix("\uFEFF")

        /** The name of the subscription in pref iptv_source_list whose URL this is, or "". */
        @JvmStatic fun sourceForUrl(url: String?): String {
            try {
                val sources = JSONArray(AppConfig.sp.getString("iptv_source_list", "") ?: "")
                for (i in 0 until sources.length()) {
                    val source = sources.optJSONObject(i) ?: continue
                    if (replaceAndroidId(source.optString("url", "").trim()) == url) return source.optString("name", "")
                }
            } catch (e: Exception) {
            }
            return ""
        }

        @JvmStatic fun buildChannelList(activity: MainActivity, list: ChannelList, source: String): ChannelList =
            if (source.isEmpty()) list
            else ChannelList(list.groups.map { it.copy(name = source.substringBefore('\n').trim() + "·" + it.name) })
    }
}
