/*
 * Runs the live-TV screen: it loads a channel list with ChannelSourceLoader, tracks the chosen
 * group, channel and line in groupIndex, channelIndex and sourceIndex, and plays that line through
 * Player, or shows a web-page channel in one of two WebViews. Remote keys, typed digits and the
 * voice receivers go through selectChannel or stepChannel and then onChannelSelected, which
 * refreshes the overlays and delays playback briefly. Timed work is posted on mainHandler as
 * MainActivityTask runnables that read the public fields below, so those fields are state shared
 * with those tasks. A failed line gives way to the channel's next line, and seekable streams save
 * and restore their position in preferences under their address without its query.
 */
package top.fenvevik.mytv.legacy.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import top.fenvevik.mytv.legacy.R
import top.fenvevik.mytv.legacy.data.Channel
import top.fenvevik.mytv.legacy.data.ChannelGroup
import top.fenvevik.mytv.legacy.data.ChannelList
import top.fenvevik.mytv.legacy.data.EpgRepository
import top.fenvevik.mytv.legacy.data.HttpClient
import top.fenvevik.mytv.legacy.gdtv.GdtvProxyService
import top.fenvevik.mytv.legacy.iflytek.IflytekLiveReceiver
import top.fenvevik.mytv.legacy.iflytek.IflytekLiveService
import top.fenvevik.mytv.legacy.net.NeighborProbe
import top.fenvevik.mytv.legacy.net.OnlineSocket
import top.fenvevik.mytv.legacy.net.PanelWidth
import top.fenvevik.mytv.legacy.net.PlayUrlCache
import top.fenvevik.mytv.legacy.net.PlaybackRecovery
import top.fenvevik.mytv.legacy.net.RemoteSourceRefresh
import top.fenvevik.mytv.legacy.net.RvGuard
import top.fenvevik.mytv.legacy.net.WebPageRoute
import top.fenvevik.mytv.legacy.sharjeck.AIOpenLiveReceiver
import top.fenvevik.mytv.legacy.sharjeck.AIOpenReceiver
import top.fenvevik.mytv.legacy.sharjeck.AIOpenUtils
import top.fenvevik.mytv.legacy.ui.StartupSourceChooser
import top.fenvevik.mytv.legacy.ysp.YspCKeyStarter
import unnamed.AppConfig
import unnamed.ChannelSourceLoader
import unnamed.MainActivityTask
import unnamed.Player
import unnamed.ReceiverCompat

/** The main screen: the live channel player, its channel list and its overlays. */
class MainActivity : Activity(), IflytekLiveReceiver.OnChannelSwitchListener, AIOpenLiveReceiver.OnChannelSwitchListener {
    /**
     * The loaded list. filterBySources swaps in a new ChannelList rather than editing groups in
     * place, so the adapter keeps its old snapshot until refreshChannelViews runs.
     */
    @JvmField var channelList = ChannelList(emptyList())
    /**
     * Cursor into channelList: the group, the channel within it, and the line as an index into
     * that channel's urlList. selectChannel, stepChannel and nextChannel set sourceIndex back to
     * 0, so a newly chosen channel starts on its first line.
     */
    @JvmField var groupIndex = 0
    @JvmField var channelIndex = 0
    @JvmField var sourceIndex = 0
    /**
     * Main-thread handler for the timed tasks posted in this class; onDestroy clears its callbacks
     * in one call.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on a SupervisorJob, so one coroutine that fails, such as a failed ad download, does
     * not cancel the others; onDestroy cancels the whole scope.
     */
    @JvmField val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set in onCreate; saveProgressIfNeeded checks isInitialized before reading it.
     */
    lateinit var player: Player
    /** Counts play starts, so a recovery scheduled for an earlier start can tell it is stale. */
    @JvmField var playStartCount = 0L

    // Overlays and their pending tasks, as MainActivityTask reads them.
    @JvmField var loadingLayout: View? = null
    /**
     * The pending delayed display of the buffering text; hideLoading cancels it, so buffering that
     * ends early does not bring up the text afterwards.
     */
    @JvmField var loadingDelayRunnable: Runnable? = null
    @JvmField var autoHideEnabled = true
    /**
     * Posted 3 s after buffering starts; onBuffering cancels it on every state change, so only the
     * current buffering spell can trigger it.
     */
    @JvmField var bufferingAdTask: Runnable? = null
    @JvmField var buffering = false
    /**
     * Non-null while a new choice waits out its 300 ms delay; the player's onError handler reads
     * this to ignore errors during that wait.
     */
    @JvmField var channelPlaybackDebounceRunnable: Runnable? = null
    /**
     * Digits typed so far; numberTask, reposted 2 s after the latest digit, acts on them.
     */
    @JvmField val typedDigits = StringBuilder()
    lateinit var numberInput: TextView
    /**
     * showChannelInfo sets these two from the position key and the channel name at the moment it
     * runs, for the tasks it posts.
     */
    @JvmField var channelKey = ""
    @JvmField var channelName = ""
    @JvmField var programmeJob: Job? = null
    lateinit var marqueeText: TextView
    @JvmField var marqueeUpdateTask: Runnable? = null
    @JvmField var marqueeStartTask: Runnable? = null
    lateinit var topTime: TextView
    lateinit var topDate: TextView
    lateinit var netSpeed: TextView
    lateinit var quickNetSpeed: TextView
    @JvmField var lastRxBytes = 0L
    @JvmField var lastRxTime = 0L
    /** Corner ad: its view, the signature of the settings it was built from, its images and rotation. */
    lateinit var cornerAdImage: ImageView
    /**
     * clearCornerAd sets this back to null along with hiding the image.
     */
    @JvmField var cornerAdSignature: String? = null
    @JvmField var cornerAdUrls: List<String> = emptyList()
    /**
     * Grows by one per rotation and is taken modulo cornerAdUrls.size when read, so it does not
     * need resetting when the list shrinks.
     */
    @JvmField var cornerAdIndex = 0
    /**
     * showCornerAd schedules its next rotation on this handler; while it is null, no rotation is
     * scheduled.
     */
    @JvmField var cornerAdHandler: Handler? = null
    @JvmField var cornerAdRefreshTask: Runnable? = null
    @JvmField var cornerAdShowTask: Runnable? = null
    /** VOD resume: the address and stream key whose saved position waits to be restored. */
    @JvmField var resumeUrl: String? = null
    @JvmField var resumeKey: String? = null
    /**
     * Set together by playCurrentChannel when a saved position exists, and cleared together by
     * resetPlayback.
     */
    @JvmField var resumeFrom = 0L
    @JvmField var resumeRetries = 0
    /**
     * A single instance, so playCurrentChannel can cancel a pending resume with removeCallbacks
     * before it schedules a new one.
     */
    @JvmField val resumeTask: Runnable = MainActivityTask(12, this)
    /** Splash: seconds left, its skip label and the handler of its countdown. */
    @JvmField var splashSeconds = 0
    lateinit var splashAdSkip: TextView
    /**
     * A handler of its own, so dismissSplash can clear the countdown without touching other tasks
     * on mainHandler.
     */
    @JvmField var splashHandler: Handler? = null
    /** The app version an update offered on this screen would install. */
    @JvmField var updateVersion: String? = null

    private lateinit var loadingText: TextView
    private lateinit var errorText: TextView
    private lateinit var channelInfo: View
    private lateinit var currentChannelName: TextView
    private lateinit var channelNo: TextView
    private lateinit var quickPanel: View
    private lateinit var quickChannelName: TextView
    private lateinit var channelPanel: View
    private lateinit var channelRecycler: RecyclerView
    private lateinit var webView: WebView
    /**
     * The com.tencent.smtt WebView, used in place of the system WebView when pref webview_type is
     * 1.
     */
    private lateinit var x5WebView: com.tencent.smtt.sdk.WebView
    private lateinit var splash: View
    private val adapter = ChannelAdapter()
    /**
     * A single instance, so refreshSource can remove a pending reload before it posts another.
     */
    private val reloadTask = Runnable { loadSource() }
    /**
     * Single instances, so reposting one replaces its pending run rather than adding a second.
     */
    private val numberTask = MainActivityTask(9, this)
    private val progressTask = MainActivityTask(2, this)
    /**
     * Created up front with this screen as its listener, but registered only by registerVoice;
     * onDestroy unregisters it only when iflytekService is set, and registerVoice sets that
     * service only when it registers the receiver.
     */
    private val iflytekReceiver = IflytekLiveReceiver().also { it.listener = this }
    private var iflytekService: IflytekLiveService? = null
    private var sharjeckLiveReceiver: AIOpenLiveReceiver? = null
    private var sharjeckReceiver: AIOpenReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first, because the later steps, down to the splash length and the startup chooser,
        // read AppConfig and its prefs.
        AppConfig.init(this)
        setContentView(R.layout.activity_main)
        loadingText = findViewById(R.id.loading_text)!!
        // loadingLayout is the same view as loadingText, so tasks that hide or show loadingLayout
        // act on the loading text.
        loadingLayout = loadingText
        errorText = findViewById(R.id.error_text)!!
        channelInfo = findViewById(R.id.channel_info)!!
        currentChannelName = findViewById(R.id.current_channel_name)!!
        channelNo = findViewById(R.id.channel_no)!!
        quickPanel = findViewById(R.id.quick_panel)!!
        quickChannelName = findViewById(R.id.quick_channel_name)!!
        quickNetSpeed = findViewById(R.id.quick_net_speed)!!
        topTime = findViewById(R.id.top_time)!!
        topDate = findViewById(R.id.top_date)!!
        netSpeed = findViewById(R.id.net_speed)!!
        numberInput = findViewById(R.id.number_input)!!
        marqueeText = findViewById(R.id.marquee_text)!!
        cornerAdImage = findViewById(R.id.corner_ad_image)!!
        splash = findViewById(R.id.splash_layout)!!
        splashAdSkip = findViewById(R.id.splash_skip)!!
        channelPanel = findViewById(R.id.channel_panel)!!
        channelRecycler = findViewById(R.id.channel_list)!!
        webView = findViewById(R.id.web_view)!!
        // JavaScript is on in both page views. A plain WebViewClient keeps link navigation inside
        // the view instead of handing it to another app.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        x5WebView = findViewById(R.id.x5_web_view)!!
        x5WebView.settings.setJavaScriptEnabled(true)
        x5WebView.setWebViewClient(com.tencent.smtt.sdk.WebViewClient())
        channelRecycler.layoutManager = FocusAwareLinearLayoutManager(this)
        channelRecycler.adapter = adapter
        PanelWidth.install(channelRecycler)
        player = Player(this)
        player.surfaceView = findViewById(R.id.video_surface)!!
        // Player draws on this holder, which is taken from the surface view assigned on the line
        // before.
        player.surfaceHolder = player.surfaceView.holder
        // A failure while a new choice waits to play belongs to the stream before it, and is not the choice's.
        player.onError = { what, extra ->
            if (channelPlaybackDebounceRunnable == null && !PlaybackRecovery.onPlaybackError(this, what as Int, extra as Int)) onPlaybackFailed()
        }
        // A state of true means buffering; any other value, null included, ends it.
        player.stateListener = { state -> onBuffering(state == true) }
        showSplash()
        registerVoice()
        RemoteSourceRefresh.attach(this)
        OnlineSocket.start(this)
        // When the chooser is shown, no load starts here; selectStartupSource stores the picked
        // source and loads it.
        if (!StartupSourceChooser.maybeShow(this, AppConfig.sp)) loadSource()
        mainHandler.post(MainActivityTask(-1, this))
        updateMarquee()
        // Posted at once; the reference is kept in cornerAdRefreshTask.
        cornerAdRefreshTask = MainActivityTask(3, this).also { mainHandler.post(it) }
    }

    override fun onDestroy() {
        // Pending tasks are dropped first, so none of them can run against the players released
        // below.
        mainHandler.removeCallbacksAndMessages(null)
        cornerAdHandler?.removeCallbacksAndMessages(null)
        splashHandler?.removeCallbacksAndMessages(null)
        // Must run before releasePlayers, because it reads the position from the player.
        saveProgressIfNeeded()
        player.releasePlayers()
        if (iflytekService != null) unregisterReceiver(iflytekReceiver)
        AIOpenUtils.INSTANCE.unregisterLiveReceiver(this, sharjeckLiveReceiver)
        AIOpenUtils.INSTANCE.unregisterReceiver(this, sharjeckReceiver)
        OnlineSocket.stop()
        mainScope.cancel()
        super.onDestroy()
    }

    /**
     * Each call launches a new coroutine in mainScope, so the load is cancelled if the screen is
     * destroyed while it runs.
     */
    private fun loadSource() {
        mainScope.launch { ChannelSourceLoader() }
    }

    /** Loads the source again once the cache lifetime (pref source_cache_time) has passed. */
    fun refreshSource() {
        // Removing the pending reload first keeps one scheduled reload, however often this is
        // called. A lifetime of 0 or less schedules none; the default 3600000 ms is one hour.
        mainHandler.removeCallbacks(reloadTask)
        val lifetime = AppConfig.sp.getLong("source_cache_time", 3600000L)
        if (lifetime > 0) mainHandler.postDelayed(reloadTask, lifetime)
    }

    fun selectStartupSource(name: String, url: String, playerUa: String, httpUa: String) {
        // apply() writes to disk in the background but updates the in-memory prefs at once, so the
        // loadSource call below already reads the new URL and UAs.
        AppConfig.sp.edit().putString("source_url", url).putString("iptv_source_ua", httpUa)
            .putString("current_source_player_ua", playerUa).apply()
        currentChannelName.text = name
        loadSource()
    }

    fun showLoading(text: String) {
        // The error is hidden first, so the loading text and the error never show together.
        errorText.visibility = View.GONE
        loadingText.text = text
        loadingText.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingDelayRunnable?.let { mainHandler.removeCallbacks(it) }
        loadingDelayRunnable = null
        loadingText.visibility = View.GONE
    }

    fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /** Buffering shows its text after a moment and, if it lasts, the corner ad; its end clears both. */
    private fun onBuffering(on: Boolean) {
        buffering = on
        bufferingAdTask?.let { mainHandler.removeCallbacks(it) }
        bufferingAdTask = null
        if (on) {
            loadingText.text = getString(R.string.buffering)
            loadingDelayRunnable = AtvLoadingDelay(this).also { mainHandler.postDelayed(it, 800L) }
            bufferingAdTask = MainActivityTask(1, this).also { mainHandler.postDelayed(it, 3000L) }
        } else {
            mainHandler.post(MainActivityTask(11, this))
            // The end of buffering is the point where NeighborProbe is told that this line has
            // really played.
            NeighborProbe.onPlaybackConfirmed(this)
        }
    }

    /** The programme on air, while pref epg_enabled is on. */
    fun programmeFor(name: String): String = if (AppConfig.sp.getBoolean("epg_enabled", true)) EpgRepository.programmeFor(name) else ""

    fun resetPlaybackOverlay() {
        hideLoading()
        errorText.visibility = View.GONE
    }

    fun channelGroups(): List<ChannelGroup> = channelList.groups

    fun visibleGroups(): List<ChannelGroup> = channelList.groups

    /**
     * coerceIn keeps a stale groupIndex within the list: with 3 groups, an index of 7 reads group
     * 2.
     */
    fun currentGroup(): ChannelGroup = channelList.groups[groupIndex.coerceIn(0, channelList.groups.size - 1)]

    /**
     * Returns null instead of throwing when either index is out of range, for example while the
     * list is empty.
     */
    fun currentChannel(): Channel? = channelList.groups.getOrNull(groupIndex)?.channels?.getOrNull(channelIndex)

    fun canAccessGroup(group: ChannelGroup): Boolean = !group.isLocked

    /** Group names take the name of the subscription the list came from, when it has one. */
    fun prefixGroupsWithSource(list: ChannelList, url: String): ChannelList =
        buildChannelList(this, list, sourceForUrl(url))

    /** Keeps the channels that have a line to play; groups left empty go. */
    fun filterBySources() {
        // A channel stays if at least one of its URLs is non-blank. A group whose channels are all
        // removed is dropped, which can move later groups to lower indices.
        channelList = ChannelList(channelList.groups.map { group ->
            group.copy(channels = group.channels.filter { channel -> channel.urlList.any { it.isNotBlank() } })
        }.filter { it.channels.isNotEmpty() })
    }

    /** The list changes under the user while the channel panel is open, so it waits until it closes. */
    fun shouldDeferListRefresh(): Boolean = channelPanel.visibility == View.VISIBLE

    /** Shows the current group's channels in the panel; RvGuard calls it on each group step. */
    fun initGroupList() {
        hideLoading()
        refreshChannelViews()
    }

    fun refreshChannelViews() {
        // The adapter gets the current group's list, or an empty list when groupIndex is out of
        // range. notifyDataSetChanged rebinds every row, because the list object itself was
        // replaced.
        adapter.channels = channelList.groups.getOrNull(groupIndex)?.channels ?: emptyList()
        adapter.notifyDataSetChanged()
        currentChannel()?.let { showChannelName(it) }
    }

    fun update() {
        adapter.notifyDataSetChanged()
    }

    /** The number that typing reaches for a channel of the current group (MainActivityTask case 9). */
    private fun channelNumber(index: Int): Int =
        (if (isCrossGroupNumbering()) visibleGroups().take(groupIndex).sumOf { it.channels.size } else 0) + index + 1

    private fun showChannelName(channel: Channel) {
        currentChannelName.text = channel.name
        quickChannelName.text = channel.name
        channelNo.text = channelNumber(channelIndex).toString()
    }

    /** Shows the channel overlays, each hidden again by its task while auto-hide is on. */
    private fun showChannelInfo() {
        channelInfo.visibility = View.VISIBLE
        quickPanel.visibility = View.VISIBLE
        // The position and name as they stand now, for the tasks posted below to read when they
        // run.
        channelKey = positionKey()
        channelName = currentChannel()?.name ?: ""
        mainHandler.post(MainActivityTask(6, this))
        if (autoHideEnabled) {
            mainHandler.postDelayed(MainActivityTask(7, this), 5000L)
            mainHandler.postDelayed(MainActivityTask(10, this), 3000L)
        }
    }

    fun hideChannelInfo() {
        channelInfo.visibility = View.GONE
    }

    fun hideQuickPanel() {
        quickPanel.visibility = View.GONE
    }

    private fun showChannelPanel() {
        refreshChannelViews()
        channelPanel.visibility = View.VISIBLE
        channelRecycler.scrollToPosition(channelIndex)
        // Posted because the row's view holder exists only after the scroll has been laid out;
        // before that the lookup returns null and no row gets focus.
        channelRecycler.post { channelRecycler.findViewHolderForAdapterPosition(channelIndex)?.itemView?.requestFocus() }
        schedulePanelHide()
    }

    private fun schedulePanelHide() {
        // The earlier hide is always removed. With auto-hide off, no new one is posted, so the
        // panel stays open until it is closed.
        hideRunnablePanel?.let { mainHandler.removeCallbacks(it) }
        if (autoHideEnabled) hideRunnablePanel = MainActivityTask(8, this).also { mainHandler.postDelayed(it, 10000L) }
    }

    private var hideRunnablePanel: Runnable? = null

    /** Closing the panel applies a list change that waited for it. */
    fun hideChannelPanel() {
        channelPanel.visibility = View.GONE
        RemoteSourceRefresh.listsLoaded(this)
    }

    fun selectChannel(group: Int, channel: Int): Boolean {
        // Leaves every index unchanged and returns false when the group or channel is out of range
        // or the group is locked.
        val target = channelList.groups.getOrNull(group) ?: return false
        if (channel !in target.channels.indices || !canAccessGroup(target)) return false
        groupIndex = group
        channelIndex = channel
        sourceIndex = 0
        return true
    }

    fun onChannelSelected() {
        refreshChannelViews()
        showChannelInfo()
        schedulePlay()
    }

    /** Plays the current channel once the keys settle, so fast flipping starts one stream. */
    private fun schedulePlay() {
        // Example: three presses 100 ms apart each remove the earlier runnable, so only the last
        // one plays, 300 ms after the last press.
        channelPlaybackDebounceRunnable?.let { mainHandler.removeCallbacks(it) }
        channelPlaybackDebounceRunnable = ChannelPlaybackDebounceRunnable(this).also { mainHandler.postDelayed(it, 300L) }
    }

    private fun stepChannel(delta: Int) {
        val channels = currentGroup().channels
        // Kotlin's % keeps the sign of the dividend, so the size is added before the second %.
        // With 10 channels at index 0, a step of -1 gives ((-1 % 10) + 10) % 10 = 9.
        channelIndex = ((channelIndex + delta) % channels.size + channels.size) % channels.size
        sourceIndex = 0
        onChannelSelected()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Any key press is reported to PlaybackRecovery before the key is handled.
        PlaybackRecovery.onUserKey()
        // While the splash shows, BACK and CENTER only dismiss it; the key goes no further.
        if (splash.visibility == View.VISIBLE && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            dismissSplash()
            return true
        }
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // Digits pile up: pressing 1 then 2 gives "12". Each digit restarts the 2 s wait
            // before numberTask acts.
            typedDigits.append(keyCode - KeyEvent.KEYCODE_0)
            numberInput.text = typedDigits
            numberInput.visibility = View.VISIBLE
            mainHandler.removeCallbacks(numberTask)
            mainHandler.postDelayed(numberTask, 2000L)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        // With no channels loaded, the remaining keys get the default handling, so BACK still
        // works.
        if (channelList.totalCount == 0) return super.onKeyDown(keyCode, event)
        if (channelPanel.visibility == View.VISIBLE) {
            schedulePanelHide()
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val step = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                    val start = groupIndex
                    // Steps in a ring, skipping locked groups. With 4 groups at index 0, LEFT
                    // gives (0 - 1 + 4) % 4 = 3. If every other group is locked, the loop stops
                    // back at the start group.
                    do groupIndex = (groupIndex + step + channelList.groups.size) % channelList.groups.size
                    while (!canAccessGroup(channelList.groups[groupIndex]) && groupIndex != start)
                    channelIndex = 0
                    RvGuard.onGroupStep(this)
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    hideChannelPanel()
                    return true
                }
            }
            // Other keys get the default handling while the panel is open, so up and down never
            // reach stepChannel here.
            return super.onKeyDown(keyCode, event)
        }
        // With pref channel_flip on, which is the default, flip is -1, so UP calls stepChannel(1)
        // and moves to the next index; with it off, UP moves to the previous index.
        val flip = if (AppConfig.sp.getBoolean("channel_flip", true)) -1 else 1
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> stepChannel(-flip)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> stepChannel(flip)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> showChannelPanel()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    @JvmOverloads
    fun playCurrentChannel(yspWaits: Int = 0) {
        val channel = currentChannel() ?: return
        // The position is stored before anything below can return early, so even a line that fails
        // to start is recorded as the last one chosen.
        AppConfig.sp.edit().putInt("last_group", groupIndex).putInt("last_channel", channelIndex)
            .putInt("last_url", sourceIndex).apply()
        showChannelName(channel)
        // Bumped on every start, so a delayed retry compares the count it captured against this
        // and drops itself if another start came in between.
        playStartCount++
        closePage()
        saveProgressIfNeeded()
        // Returns without playing when sourceIndex is past the channel's last line.
        var url = currentUrl() ?: return
        // A local YSP address plays through YspCKeyService, once it is up (each choice waits 5 s for it).
        if (YspCKeyStarter.INSTANCE.isLocalYspUrl(url)) {
            YspCKeyStarter.INSTANCE.start(this)
            // Until the service is ready, this start retries every 500 ms, at most 10 times, which
            // is about 5 s; after that the error shows. A retry from an earlier choice finds
            // playStartCount changed and does nothing.
            url = YspCKeyStarter.INSTANCE.prepareUrlIfReady(url) ?: run {
                val attempt = playStartCount
                if (yspWaits < 10) mainHandler.postDelayed({ if (attempt == playStartCount) playCurrentChannel(yspWaits + 1) }, 500L)
                else showError(getString(R.string.error_play))
                return
            }
        }
        // A GDTV channel plays through the local proxy, which starts with it.
        if (url.contains("/gdtv/d0000")) startService(Intent(this, GdtvProxyService::class.java))
        // NeighborProbe's final address of this line, while it lasts.
        player.play(PlayUrlCache.get(url) ?: url, false)
        // The progress task is reposted, so it fires 10 s after this start rather than after an
        // earlier one.
        mainHandler.removeCallbacks(progressTask)
        mainHandler.postDelayed(progressTask, 10000L)
        // The saved position is looked up under the address without its query, so a token that
        // changes in the query does not hide it.
        val saved = AppConfig.sp.getLong(progressKey(url), 0L)
        mainHandler.removeCallbacks(resumeTask)
        // With a saved position, resumeTask runs 500 ms after play starts; resumeRetries starts at
        // 0 for its attempts.
        if (saved > 0) {
            resumeUrl = url
            resumeKey = buildStreamQuery(url)
            resumeFrom = saved
            resumeRetries = 0
            mainHandler.postDelayed(resumeTask, 500L)
        }
    }

    /**
     * Null when the channel has no line at sourceIndex.
     */
    fun currentUrl(): String? = currentChannel()?.urlList?.getOrNull(sourceIndex)

    fun positionKey(): String = "$groupIndex:$channelIndex:$sourceIndex"

    /**
     * The first engine that is set, checked in the order ExoPlayer, MediaPlayer, VLC.
     */
    fun currentPlaybackPlayer(): Any? = player.exoPlayer ?: player.mediaPlayer ?: player.vlcPlayer

    fun hasHealthyPlayback(): Boolean = player.isPlaying()

    /** A seekable (on-demand) stream may sit idle on a full buffer, so its low throughput is no stall. */
    fun shouldIgnoreStall(): Boolean = player.canSeek()

    /** Before giving up on a line, its stream gets the next engine in pref player_order. */
    fun tryPlaybackDecoderFallback(): Boolean {
        // Returns false without switching when there is no current URL.
        return player.switchToNextPlayer(currentUrl() ?: return false)
    }

    /**
     * The line failed: the next line of the channel plays; after the last one the next channel, with
     * pref play_timeout_switch_channel on, else the error.
     */
    fun onPlaybackFailed() {
        // Example: a channel with 3 lines at sourceIndex 2 gets 3 < 3, which is false, so the next
        // channel plays or the error shows.
        if (sourceIndex + 1 < (currentChannel()?.urlList?.size ?: 0)) {
            sourceIndex++
            playCurrentChannel()
        } else if (AppConfig.sp.getBoolean("play_timeout_switch_channel", false)) {
            PlaybackRecovery.autoNextChannel(this)
        } else {
            showError(getString(R.string.error_play))
        }
    }

    fun nextChannel() {
        val channels = currentGroup().channels
        // Wraps from the last channel to the first and plays at once, without the 300 ms delay of
        // schedulePlay.
        channelIndex = (channelIndex + 1) % channels.size
        sourceIndex = 0
        refreshChannelViews()
        playCurrentChannel()
    }

    /**
     * Shows a web-page channel in the page view in place of the video: TBS's with pref webview_type 1,
     * else the system's; images load with pref webview_load_images.
     */
    fun playUrl(url: String, name: String?) {
        // The video player is released first, so its stream stops before the page takes its place.
        player.releasePlayers()
        WebPageRoute.onWebStart()
        closePage()
        errorText.visibility = View.GONE
        val images = AppConfig.sp.getBoolean("webview_load_images", false)
        // closePage above has hidden both page views; only the one matching webview_type is shown
        // again.
        if (AppConfig.sp.getInt("webview_type", 0) == 1) {
            x5WebView.settings.setLoadsImagesAutomatically(images)
            x5WebView.visibility = View.VISIBLE
            x5WebView.loadUrl(url)
        } else {
            webView.settings.loadsImagesAutomatically = images
            webView.visibility = View.VISIBLE
            webView.loadUrl(url)
        }
        if (name != null) currentChannelName.text = name
    }

    private fun closePage() {
        // Loading about:blank stops the page's scripts and media before the view is hidden.
        if (webView.visibility == View.VISIBLE) {
            webView.loadUrl("about:blank")
            webView.visibility = View.GONE
        }
        if (x5WebView.visibility == View.VISIBLE) {
            x5WebView.loadUrl("about:blank")
            x5WebView.visibility = View.GONE
        }
    }

    /**
     * A web-route callback counts as current only while the player is the same object and its
     * requestId has not moved past the generation it started with.
     */
    fun isWebRouteCurrent(owner: Any?, generation: Int): Boolean = owner === player && generation == player.requestId

    // VOD progress: saved per stream while a seekable stream plays, offered again when it is played.
    private fun progressKey(url: String): String = "vod_progress_" + buildStreamQuery(url)

    fun saveProgressIfNeeded() {
        val url = currentUrl() ?: return
        // Only seekable streams save progress; live ones return here.
        if (!::player.isInitialized || !player.canSeek()) return
        val position = player.getCurrentPosition()
        // A position of 0 is not written, so it cannot overwrite a position saved earlier.
        if (position > 0) AppConfig.sp.edit().putLong(progressKey(url), position).apply()
    }

    /** The stream's address without its query, which often carries tokens that change. */
    fun buildStreamQuery(url: String?): String? = url?.substringBefore('?')

    fun isLiveUrl(url: String?): Boolean =
        url != null && listOf("http://", "https://", "rtmp://", "rtsp://").any { url.startsWith(it, ignoreCase = true) }

    /** A saved position too near either end is not offered again. */
    fun persistSourceUrls(url: String) {
        // Removes the saved position stored under this stream's query-less key.
        AppConfig.sp.edit().remove(progressKey(url)).apply()
    }

    fun resetPlayback() {
        // With these cleared, resumeTask has no address or position to restore.
        resumeUrl = null
        resumeKey = null
        resumeFrom = 0L
        resumeRetries = 0
    }

    // Marquee from prefs marquee_enabled / marquee_content, checked again every minute.
    fun updateMarquee() {
        // A pending start is removed first, so repeated calls do not start two animations.
        marqueeStartTask?.let { mainHandler.removeCallbacks(it) }
        if (AppConfig.sp.getBoolean("marquee_enabled", false) && isMarqueeInWindow()) {
            marqueeStartTask = MainActivityTask(5, this).also { mainHandler.post(it) }
        } else {
            marqueeText.clearAnimation()
            marqueeText.visibility = View.GONE
        }
        // The next check is posted 60 s on, whether the marquee is on or off.
        marqueeUpdateTask = MainActivityTask(4, this).also { mainHandler.postDelayed(it, 60000L) }
    }

    fun startMarqueeAnimation() {
        marqueeText.visibility = View.VISIBLE
        val width = resources.displayMetrics.widthPixels.toFloat()
        val textWidth = marqueeText.paint.measureText(marqueeText.text.toString())
        // Moves from the right edge of the screen until the whole text is off the left edge.
        val animation = TranslateAnimation(width, -textWidth, 0f, 0f)
        // About 0.15 px per ms. Example: 1920 px screen and 480 px of text gives 2400 / 0.15 =
        // 16000 ms; the time is at least 1000 ms.
        animation.duration = ((width + textWidth) / 0.15f).toLong().coerceAtLeast(1000L)
        animation.interpolator = LinearInterpolator()
        animation.repeatCount = Animation.INFINITE
        marqueeText.startAnimation(animation)
    }

    // Corner ad: the images of pref corner_ad_images in turn, each for corner_ad_duration seconds.
    fun isCornerAdShowing(): Boolean = cornerAdImage.visibility == View.VISIBLE

    fun showCornerAd() {
        if (cornerAdUrls.isEmpty()) return
        // Example: 3 images with cornerAdIndex 7 shows image 7 % 3 = 1.
        val url = cornerAdUrls[cornerAdIndex % cornerAdUrls.size]
        // The pref is a percentage: 100 is opaque, and 40 gives an alpha of 0.4.
        cornerAdImage.alpha = AppConfig.sp.getInt("corner_ad_opacity", 100) / 100f
        mainScope.launch {
            // The download runs on the IO dispatcher; decoding and the view update run back on the
            // main thread of mainScope.
            val bytes = withContext(Dispatchers.IO) { HttpClient.getBytes(url) }
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // A failed download or an undecodable image leaves the view as it was.
            if (bitmap != null) {
                cornerAdImage.setImageBitmap(bitmap)
                cornerAdImage.visibility = View.VISIBLE
            }
        }
        // The next rotation is scheduled whatever the download's outcome; the default is 10 s.
        val duration = AppConfig.sp.getInt("corner_ad_duration", 10) * 1000L
        cornerAdHandler?.postDelayed({
            cornerAdIndex++
            showCornerAd()
        }, duration)
    }

    fun clearCornerAd() {
        // Removes the pending rotation, so the ads stop until showCornerAd is called again.
        cornerAdHandler?.removeCallbacksAndMessages(null)
        cornerAdImage.visibility = View.GONE
        cornerAdImage.setImageDrawable(null)
        cornerAdSignature = null
    }

    private fun showSplash() {
        splashSeconds = AppConfig.configInt("splash_seconds", 0)
        // A length of 0 or less shows no splash at all.
        if (splashSeconds <= 0) return
        splash.visibility = View.VISIBLE
        splashAdSkip.text = "跳过 ${splashSeconds}s"
        // The first countdown tick runs 1 s after the splash appears.
        splashHandler = Handler(Looper.getMainLooper()).also { it.postDelayed(MainActivityTask(14, this), 1000L) }
    }

    fun dismissSplash() {
        splashHandler?.removeCallbacksAndMessages(null)
        splashHandler = null
        splash.visibility = View.GONE
    }

    /** Voice control, each assistant while its pref is on: iFlytek broadcasts, and Sharjeck's assistant app. */
    private fun registerVoice() {
        if (AppConfig.isIflytekVoiceEnabled()) {
            iflytekService = IflytekLiveService(this)
            val filter = IntentFilter(IFLYTEK_ACTION)
            // From API 33 on, registration goes through ReceiverCompat.registerExportedReceiver,
            // because that level adds export flags to receivers registered at run time.
            if (Build.VERSION.SDK_INT >= 33) ReceiverCompat.registerExportedReceiver(this, iflytekReceiver, filter)
            else registerReceiver(iflytekReceiver, filter)
        }
        if (AppConfig.sp.getBoolean("sharjeck_voice_enabled", false)) {
            AIOpenUtils.INSTANCE.initialize(this)
            // This screen listens to the live receiver, so its callbacks arrive at
            // onSwitchChannel.
            sharjeckLiveReceiver = AIOpenUtils.INSTANCE.registerLiveReceiver(this).also { it.listener = this }
            sharjeckReceiver = AIOpenUtils.INSTANCE.registerLiveTvReceiver(this)
        }
    }

    fun uploadChannelsToIflytek() {
        // Sends every channel name in list order, across groups; this does nothing while
        // iflytekService is null.
        iflytekService?.uploadChannels(channelList.groups.flatMap { group -> group.channels.map { it.name } })
    }

    /** A voice command that started this screen is carried out once the list has loaded. */
    fun handleVoiceCommand(intent: Intent) {
        // Passes only intents with IFLYTEK_ACTION to the receiver, as if they had been broadcast.
        if (intent.action == IFLYTEK_ACTION) iflytekReceiver.onReceive(this, intent)
    }

    override fun onSwitchByNumber(channelNum: Int) {
        // Uses the same cross-group numbering as typed numbers. A number past the last channel
        // finds nothing and does nothing.
        val target = locateChannel(channelNum, visibleGroups()) ?: return
        if (selectChannel(target.first, target.second)) onChannelSelected()
    }

    /** The first channel whose name holds the spoken name, ignoring case, spaces and '-'. */
    override fun onSwitchByName(channelName: String) {
        val ignored = Regex("[ -]")
        // Example: "CCTV-1" becomes "CCTV1". A match in a locked group fails selectChannel, and
        // the search goes on to later groups.
        val wanted = channelName.replace(ignored, "")
        channelList.groups.forEachIndexed { group, channels ->
            val index = channels.channels.indexOfFirst { it.name.replace(ignored, "").contains(wanted, ignoreCase = true) }
            if (index >= 0 && selectChannel(group, index)) {
                onChannelSelected()
                return
            }
        }
    }

    /**
     * Steps by a fixed +1 or -1; pref channel_flip does not apply to voice.
     */
    override fun onNextChannel() = stepChannel(1)

    override fun onPrevChannel() = stepChannel(-1)

    override fun onOpen() = showChannelInfo()

    /**
     * Sharjeck's keyword is one of the phrases AIOpenUtils registers, or a channel number or name;
     * its command may also step up or down.
     */
    override fun onSwitchChannel(channelKeyword: String, command: String) {
        val phrase = channelKeyword.trim()
        // Only the group that matched holds digits and the other is "", so joining them gives the
        // number: "线路2" gives "2", which becomes line index 1.
        val line = Regex("^(?:线路(\\d+)|第(\\d+)条线路)$").find(phrase)?.groupValues?.let { it[1] + it[2] }
        // The optional prefix and suffix let forms such as "第5台" and "切换到12" give a plain number.
        val number = Regex("^(?:切换到|第)?(\\d+)台?$").find(phrase)?.groupValues?.get(1)
        // Order matters: next and prev come first, then line phrases, then numbers, then fixed
        // phrases; anything left is searched as a name after a leading verb is stripped.
        when {
            command == "next" || phrase in listOf("下一个台", "下一个频道", "下一台", "换台", "切换频道", "换个台", "切台") -> onNextChannel()
            command == "prev" || phrase in listOf("上一个台", "上一个频道", "上一台") -> onPrevChannel()
            phrase == "上一条线路" -> switchLine(sourceIndex - 1)
            phrase == "下一条线路" -> switchLine(sourceIndex + 1)
            // Wraps to the first line: with 3 lines at index 2, (2 + 1) % 3 = 0. Without a current
            // channel the divisor is 1, and switchLine returns.
            phrase == "换条线路" || phrase == "切换线路" -> switchLine((sourceIndex + 1) % (currentChannel()?.urlList?.size ?: 1))
            line != null -> switchLine(line.toInt() - 1)
            number != null -> onSwitchByNumber(number.toInt())
            phrase in listOf("打开设置", "进入设置", "设置") -> pressKey(KeyEvent.KEYCODE_MENU)
            phrase in listOf("打开频道列表", "显示频道", "频道列表") -> pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
            phrase in listOf("返回", "退出", "关闭") -> pressKey(KeyEvent.KEYCODE_BACK)
            else -> onSwitchByName(phrase.replace(Regex("^(播放|看|切到)"), ""))
        }
    }

    /** Plays the channel's line of that index, when it has one. */
    private fun switchLine(index: Int) {
        if (index !in (currentChannel()?.urlList ?: return).indices) return
        sourceIndex = index
        // Plays at once, without the delay of schedulePlay.
        playCurrentChannel()
    }

    /** The key as the remote sends it, down then up. */
    private fun pressKey(keyCode: Int) {
        // Sent through dispatchKeyEvent, so the key takes the same path as a remote key and
        // reaches onKeyDown.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The list of one group, set by refreshChannelViews; the displayed numbers depend on
         * groupIndex as well.
         */
        var channels: List<Channel> = emptyList()

        override fun getItemCount(): Int = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val channel = channels[position]
            holder.itemView.findViewById<TextView>(R.id.channel_name)!!.text = "${channelNumber(position)}  ${channel.name}"
            holder.itemView.findViewById<TextView>(R.id.channel_programme)!!.text = programmeFor(channel.name)
            holder.itemView.setOnClickListener {
                // Chosen before the panel closes, as closing may apply a waiting list; it keeps the choice by name.
                val chosen = selectChannel(groupIndex, holder.bindingAdapterPosition)
                hideChannelPanel()
                if (chosen) onChannelSelected()
            }
        }
    }

    companion object {
        /**
         * The same action is used for the receiver's filter and for the check in
         * handleVoiceCommand.
         */
        private const val IFLYTEK_ACTION = "top.example.mytv.legacy.IFLYTEK_SWITCH_CHANNEL"

        /**
         * Replaces every "{androidId}" in the URL with AppConfig.androidId.
         */
        @JvmStatic fun replaceAndroidId(url: String): String = url.replace("{androidId}", AppConfig.androidId)

        /**
         * The URL is trimmed before the placeholder is replaced.
         */
        @JvmStatic fun resolveSourceUrl(url: String): String = replaceAndroidId(url.trim())

        /** Fetches a source with its User-Agent and returns the decoded body, or null. */
        @JvmStatic fun resolveSourceUrl(url: String, ua: String, activity: MainActivity): String? =
            HttpClient.get(resolveSourceUrl(url), ua, null)?.let { decodeSourceBody(it) }

        /**
         * Strips a leading UTF-8 byte-order mark (U+FEFF), which would otherwise sit in front of
         * the first line of the body.
         */
        @JvmStatic fun decodeSourceBody(body: String): String = body.removePrefix("\uFEFF")

        /** The name of the subscription in pref iptv_source_list whose URL this is, or "". */
        @JvmStatic fun sourceForUrl(url: String?): String {
            try {
                // An empty or malformed pref makes JSONArray throw; the catch below turns that
                // into "".
                val sources = JSONArray(AppConfig.sp.getString("iptv_source_list", "") ?: "")
                for (i in 0 until sources.length()) {
                    val source = sources.optJSONObject(i) ?: continue
                    // Compares the stored URL after the same trimming and placeholder replacement
                    // that resolveSourceUrl does.
                    if (replaceAndroidId(source.optString("url", "").trim()) == url) return source.optString("name", "")
                }
            } catch (e: Exception) {
            }
            return ""
        }

        @JvmStatic fun buildChannelList(activity: MainActivity, list: ChannelList, source: String): ChannelList =
            if (source.isEmpty()) list
            else ChannelList(list.groups.map { it.copy(name = source.substringBefore('\n').trim() + "·" + it.name) })

        /** Typed numbers count through all groups, as channel numbers on a TV do. */
        @JvmStatic fun isCrossGroupNumbering(): Boolean = true

        /** Group and channel index of the number-th (from 1) channel across the groups, or null. */
        @JvmStatic fun locateChannel(number: Int, groups: List<ChannelGroup>): Pair<Int, Int>? {
            // Example: groups of 5 and 8, number 8: left is 7, which is not below 5, so left
            // becomes 2, and 2 < 8 gives (1, 2). A number past 13 returns null.
            var left = number - 1
            groups.forEachIndexed { index, group ->
                if (left < group.channels.size) return Pair(index, left)
                left -= group.channels.size
            }
            return null
        }

        /** Inside the window of prefs corner_ad_start_time and corner_ad_end_time ("HH:mm"), when both are set. */
        @JvmStatic fun isCornerAdAllowed(): Boolean {
            // If either time is missing or does not parse, the ad is allowed all day.
            val start = minutesOf(AppConfig.sp.getString("corner_ad_start_time", "") ?: "") ?: return true
            val end = minutesOf(AppConfig.sp.getString("corner_ad_end_time", "") ?: "") ?: return true
            val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
            // Both ends are included. A window that crosses midnight, such as 22:00 to 06:00 (1320
            // to 360), allows 23:30 (1410) and blocks 12:00 (720).
            return if (start <= end) now in start..end else now >= start || now <= end
        }

        private fun minutesOf(time: String): Int? {
            val parts = time.split(':')
            // Example: "7:5" gives 425. Values are not range-checked, and extra ':' parts are
            // ignored.
            val hours = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
            val minutes = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
            return hours * 60 + minutes
        }

        /** Pref aspect_ratio: 0 fit, 1 fill, 2 16:9, 3 4:3. */
        @JvmStatic fun defaultAspectRatio(prefs: SharedPreferences): Int = prefs.getInt("aspect_ratio", 0).coerceIn(0, 3)

        /** The marquee has no time window of its own. */
        @JvmStatic fun isMarqueeInWindow(): Boolean = true

        @JvmStatic fun formatTime(ms: Long): String {
            val seconds = ms / 1000
            // Example: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05". Locale.US keeps the
            // digits ASCII whatever the device language.
            return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            else String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
        }
    }
}
