/*
 * A posted Runnable that performs one of MainActivity's UI jobs, selected by the id given at
 * construction; several jobs repost themselves through a Handler to run periodically. Most
 * branches read settings from AppConfig.sp and raise the Kotlin uninitialized-property error when
 * the preferences, a needed view or the player is not yet set. Several branches null out the
 * MainActivity field that names their pending task as soon as they run. Any id outside 0 to 14
 * runs the clock and network-speed ticker.
 */
package unnamed;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import org.json.JSONArray;

import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.data.ChannelGroup;

/** Runs one of MainActivity's posted UI tasks, chosen by {@link #taskId}. */
public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 14 have their own cases and every other value runs
     * the clock ticker.
     */
    public final int taskId;
    /**
     * Activity whose state every branch reads and changes; the task holds a strong reference to it
     * while it is queued on a Handler.
     */
    public final MainActivity activity;

    public MainActivityTask(int taskId, MainActivity activity) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (taskId) {
            case 0: {
                // Shows the loading indicator with the buffering text taken from resources.
                String string = mainActivity.getString(R.string.buffering);
                mainActivity.showLoading(string);
                return;
            }
            case 1: {
                // Cleared first so the activity sees no buffering ad task pending from here on.
                mainActivity.bufferingAdTask = null;
                SharedPreferences prefs = AppConfig.sp;
                // Intrinsics.throwUninitializedPropertyAccessException always throws, so the throw
                // null after it never runs; the same guard protects every lateinit read below.
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                // A missing key reads as false, so the ad stays off until the setting is saved as
                // true.
                boolean enabled = prefs.getBoolean("corner_ad_enabled", false);
                // The corner ad appears only if the setting is on and the activity is still
                // buffering when this task runs; otherwise nothing is shown.
                if (enabled && mainActivity.buffering) {
                    mainActivity.showCornerAd();
                    return;
                }
                return;
            }
            case 2: {
                // Progress is saved before the finishing check, so it is saved even while the
                // activity closes. The task then reschedules itself every 10 seconds only while
                // the player is playing and seekable.
                mainActivity.saveProgressIfNeeded();
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                Player player = mainActivity.player;
                if (player == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("player");
                    throw null;
                }
                if (player.isPlaying()) {
                    Player activePlayer = mainActivity.player;
                    if (activePlayer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("player");
                        throw null;
                    }
                    if (activePlayer.canSeek()) {
                        // Reposts this same instance, so the save loop keeps running until one of
                        // the checks above fails.
                        mainActivity.mainHandler.postDelayed(this, 10000L);
                        return;
                    }
                    return;
                }
                return;
            }
            case 3: {
                mainActivity.cornerAdRefreshTask = null;
                // Settings are reapplied only while the corner ad is enabled and currently
                // allowed; otherwise the ad is cleared at the end of this case.
                if (AppConfig.isCornerAdEnabled() && MainActivity.isCornerAdAllowed()) {
                    Boolean cornerAdEnabled = AppConfig.isCornerAdEnabled();
                    String cornerAdImages = AppConfig.getCornerAdImages();
                    SharedPreferences durationPrefs = AppConfig.sp;
                    if (durationPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    Integer duration = durationPrefs.getInt("corner_ad_duration", 10);
                    SharedPreferences intervalPrefs = AppConfig.sp;
                    if (intervalPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    Integer interval = intervalPrefs.getInt("corner_ad_interval", 60);
                    SharedPreferences positionPrefs = AppConfig.sp;
                    if (positionPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    String storedPosition = positionPrefs.getString("corner_ad_position", "right_bottom");
                    // The default is applied again here in case getString yields null; the same
                    // fallback is repeated for each string setting.
                    String position = storedPosition == null ? "right_bottom" : storedPosition;
                    Integer cornerAdWidth = AppConfig.getCornerAdWidth();
                    Integer cornerAdHeight = AppConfig.getCornerAdHeight();
                    Integer cornerAdMarginX = AppConfig.getCornerAdMarginX();
                    Integer cornerAdMarginY = AppConfig.getCornerAdMarginY();
                    Integer cornerAdDelay = AppConfig.getCornerAdDelay();
                    SharedPreferences startPrefs = AppConfig.sp;
                    if (startPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    String startTime = startPrefs.getString("corner_ad_start_time", "");
                    if (startTime == null) {
                        startTime = "";
                    }
                    SharedPreferences endPrefs = AppConfig.sp;
                    if (endPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    String storedEndTime = endPrefs.getString("corner_ad_end_time", "");
                    String endTime = storedEndTime == null ? "" : storedEndTime;
                    SharedPreferences opacityPrefs = AppConfig.sp;
                    if (opacityPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    // Joins every corner-ad setting with "|", ending with opacity (default 100);
                    // limit -1 means no truncation. Any change to one setting gives a different
                    // string.
                    String signature = CollectionsKt.joinToString(CollectionsKt.listOf(cornerAdEnabled, cornerAdImages, duration, interval, position, cornerAdWidth, cornerAdHeight, cornerAdMarginX, cornerAdMarginY, cornerAdDelay, startTime, endTime, Integer.valueOf(opacityPrefs.getInt("corner_ad_opacity", 100))), "|", "", "", -1, "...", null);
                    // Unchanged settings with the ad already on screen leave everything alone, so
                    // a repeat run does not restart the ad.
                    if (Intrinsics.areEqual(mainActivity.cornerAdSignature, signature) && mainActivity.isCornerAdShowing()) {
                        return;
                    }
                    // Otherwise any showing ad is removed before the new settings are applied.
                    if (mainActivity.isCornerAdShowing()) {
                        mainActivity.clearCornerAd();
                    }
                    // The signature is kept in cornerAdSignature and compared on the next run.
                    mainActivity.cornerAdSignature = signature;
                    try {
                        // The image setting is read as a JSON array; any exception while parsing
                        // or reading it yields an empty URL list, which clears the ad just below.
                        JSONArray jSONArray = new JSONArray(AppConfig.getCornerAdImages());
                        ArrayList arrayList = new ArrayList(jSONArray.length());
                        for (int index = 0; index < jSONArray.length(); index++) {
                            arrayList.add(jSONArray.getString(index));
                        }
                        mainActivity.cornerAdUrls = arrayList;
                    } catch (Exception unused) {
                        mainActivity.cornerAdUrls = CollectionsKt.emptyList();
                    }
                    // An empty list, whether from an empty array or a parse failure, clears the ad
                    // and skips both layout and scheduling.
                    if (mainActivity.cornerAdUrls.isEmpty()) {
                        mainActivity.clearCornerAd();
                        return;
                    }
                    View view = mainActivity.cornerAdImage;
                    FrameLayout.LayoutParams layoutParams = null;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("cornerAdImage");
                        throw null;
                    }
                    ViewGroup.LayoutParams currentParams = view.getLayoutParams();
                    // Size and position are set only when the view's params are
                    // FrameLayout.LayoutParams; with other params they stay as they are, but the
                    // ad is still scheduled.
                    if (currentParams instanceof FrameLayout.LayoutParams) {
                        layoutParams = (FrameLayout.LayoutParams) currentParams;
                    }
                    if (layoutParams != null) {
                        // Gravity 0 makes FrameLayout place the view at its top-left, so the left
                        // and top margins alone set the position.
                        layoutParams.gravity = 0;
                        float density = mainActivity.getResources().getDisplayMetrics().density;
                        View adView = mainActivity.cornerAdImage;
                        if (adView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cornerAdImage");
                            throw null;
                        }
                        ViewParent parent = adView.getParent();
                        View container = parent instanceof View ? (View) parent : null;
                        Integer parentWidth = container != null ? Integer.valueOf(container.getWidth()) : null;
                        // A missing parent, or one not yet laid out (size 0), falls back to the
                        // display's pixel size for that axis.
                        if (parentWidth == null || parentWidth.intValue() <= 0) {
                            parentWidth = null;
                        }
                        int areaWidth = parentWidth != null ? parentWidth.intValue() : mainActivity.getResources().getDisplayMetrics().widthPixels;
                        Integer parentHeight = container != null ? Integer.valueOf(container.getHeight()) : null;
                        if (parentHeight == null || parentHeight.intValue() <= 0) {
                            parentHeight = null;
                        }
                        int areaHeight = parentHeight != null ? parentHeight.intValue() : mainActivity.getResources().getDisplayMetrics().heightPixels;
                        // Sizes and margins are scaled from a 1920x1080 reference screen
                        float scaleX = areaWidth / 1920.0f;
                        float scaleY = areaHeight / 1080.0f;
                        // Configured sizes are doubled before scaling; for example, width 100 on a
                        // 1280-wide parent gives (int)(100 * 2 * 0.6667) = 133 px.
                        int adWidth = (int) (AppConfig.getCornerAdWidth() * 2.0f * scaleX);
                        int adHeight = (int) (AppConfig.getCornerAdHeight() * 2.0f * scaleY);
                        layoutParams.width = adWidth;
                        layoutParams.height = adHeight;
                        // The top margin sets the ad's bottom edge marginY above the area's
                        // bottom. On a 1080-high area with marginY 20 and height 150, top = 1080 -
                        // 40 - 150 = 890. The value is clamped at 0 when the ad would not fit.
                        layoutParams.setMargins((int) ((AppConfig.getCornerAdMarginX() * 2.0f) * scaleX), Math.max(0, areaHeight - ((int) ((AppConfig.getCornerAdMarginY() * 2.0f) * scaleY)) - adHeight), 0, 0);
                        View paramsTarget = mainActivity.cornerAdImage;
                        if (paramsTarget == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cornerAdImage");
                            throw null;
                        }
                        paramsTarget.setLayoutParams(layoutParams);
                        View layoutTarget = mainActivity.cornerAdImage;
                        if (layoutTarget == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cornerAdImage");
                            throw null;
                        }
                        layoutTarget.requestLayout();
                    }
                    // The handler is created once on the main looper and reused on later
                    // refreshes.
                    if (mainActivity.cornerAdHandler == null) {
                        mainActivity.cornerAdHandler = new Handler(Looper.getMainLooper());
                    }
                    // cornerAdIndex restarts at 0 whenever the URL list is rebuilt.
                    mainActivity.cornerAdIndex = 0;
                    // The delay is configured in seconds, so 3 becomes 3000 ms; a delay of 0 or
                    // less shows the ad at once.
                    long delayMillis = AppConfig.getCornerAdDelay() * 1000L;
                    if (delayMillis <= 0) {
                        mainActivity.showCornerAd();
                        return;
                    }
                    // Task 13 does the delayed show. Keeping it in cornerAdShowTask lets it be
                    // cancelled, and task 13 clears that field when it runs.
                    MainActivityTask showTask = new MainActivityTask(13, mainActivity);
                    mainActivity.cornerAdShowTask = showTask;
                    Handler adHandler = mainActivity.cornerAdHandler;
                    if (adHandler != null) {
                        adHandler.postDelayed(showTask, delayMillis);
                        return;
                    }
                    return;
                }
                // Reached when the ad is disabled or not allowed right now.
                mainActivity.clearCornerAd();
                return;
            }
            case 4: {
                // Nulled first so the activity no longer treats this update as pending.
                mainActivity.marqueeUpdateTask = null;
                mainActivity.updateMarquee();
                return;
            }
            case 5: {
                mainActivity.marqueeStartTask = null;
                SharedPreferences prefs = AppConfig.sp;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                // Starts the marquee only when it is enabled and isMarqueeInWindow agrees. The
                // text is reread from preferences on every start, so edited content shows on the
                // next start.
                boolean enabled = prefs.getBoolean("marquee_enabled", false);
                if (enabled && MainActivity.isMarqueeInWindow()) {
                    TextView textView = mainActivity.marqueeText;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("marqueeText");
                        throw null;
                    }
                    SharedPreferences contentPrefs = AppConfig.sp;
                    if (contentPrefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    String content = contentPrefs.getString("marquee_content", "");
                    textView.setText(content == null ? "" : content);
                    mainActivity.startMarqueeAnimation();
                    return;
                }
                return;
            }
            case 6: {
                String key = mainActivity.channelKey;
                // With an empty channelKey nothing is loaded, and any running job is left alone.
                if (key.length() != 0) {
                    String name = mainActivity.channelName;
                    Job job = mainActivity.programmeJob;
                    // The previous load job is cancelled before a new one replaces it in
                    // programmeJob.
                    if (job != null) {
                        job.cancel((CancellationException) null);
                    }
                    // The new coroutine runs ChannelLoadBlock on mainScope with the key and name
                    // read above, so later changes to those fields do not alter this load.
                    mainActivity.programmeJob = BuildersKt.launch(mainActivity.mainScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ChannelLoadBlock(null, key, name, mainActivity));
                    return;
                }
                return;
            }
            case 7: {
                mainActivity.hideChannelInfo();
                return;
            }
            case 8: {
                mainActivity.hideChannelPanel();
                return;
            }
            case 9: {
                // The buffer is emptied and the number input hidden before parsing, so even a bad
                // entry resets the input.
                StringBuilder sb = mainActivity.typedDigits;
                String digits = sb.toString();
                sb.setLength(0);
                View inputView = mainActivity.numberInput;
                if (inputView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("numberInput");
                    throw null;
                }
                inputView.setVisibility(View.GONE);
                if (digits.length() != 0) {
                    // Digits that overflow int make toIntOrNull return null, and the task then
                    // ends with no message.
                    Integer number = StringsKt.toIntOrNull(digits);
                    if (number != null) {
                        int channelNumber = number.intValue();
                        Pair<Integer, Integer> intPair;
                        // A number of 0 or below has no channel and falls through to the
                        // invalid-number toast.
                        if (channelNumber <= 0) {
                            intPair = null;
                        } else if (!MainActivity.isCrossGroupNumbering()) {
                            // Within-group numbering is 1-based: entering 3 selects index 2 of the
                            // current group, if that group has at least 3 channels.
                            int channelIndex = channelNumber - 1;
                            ChannelGroup group = mainActivity.currentGroup();
                            intPair = channelIndex >= 0 && channelIndex < group.getChannels().size() ? new Pair<>(mainActivity.groupIndex, Integer.valueOf(channelIndex)) : null;
                        } else {
                            // With cross-group numbering, locateChannel maps the number across all
                            // visible groups to a (group, channel) pair, or to null.
                            intPair = MainActivity.locateChannel(channelNumber, mainActivity.visibleGroups());
                        }
                        // A failed lookup and a selectChannel call that returns false both lead to
                        // the toast; only success calls onChannelSelected.
                        if (intPair == null || !mainActivity.selectChannel(intPair.getFirst(), intPair.getSecond())) {
                            SharedPreferences languagePrefs = AppConfig.sp;
                            if (languagePrefs == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("sp");
                                throw null;
                            }
                            // The message language follows app_language, then default_language
                            // (default zh-CN). zh-TW gets the first text, en gets the English text
                            // and any other value gets the last one.
                            String language = languagePrefs.getString("app_language", "");
                            if (language == null) {
                                language = "";
                            }
                            if (language.length() == 0) {
                                SharedPreferences defaultPrefs = AppConfig.sp;
                                if (defaultPrefs == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                                    throw null;
                                }
                                language = defaultPrefs.getString("default_language", "zh-CN");
                                if (language == null) {
                                    language = "zh-CN";
                                }
                            }
                            String message = "頻道號無效";
                            if (!language.equals("zh-TW")) {
                                message = language.equals("en") ? "Invalid channel number" : "频道号无效";
                            }
                            Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mainActivity.onChannelSelected();
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                mainActivity.hideQuickPanel();
                return;
            }
            case 11: {
                mainActivity.resetPlaybackOverlay();
                return;
            }
            case 12: {
                String url = mainActivity.resumeUrl;
                String key = mainActivity.resumeKey;
                long savedPosition = mainActivity.resumeFrom;
                // A resume is attempted only for a non-blank URL that isLiveUrl accepts and a
                // saved position above 0; otherwise it goes straight to resetPlayback.
                if (mainActivity.isLiveUrl(url) && url != null && !StringsKt.isBlank(url) && savedPosition > 0) {
                    String currentUrl = mainActivity.currentUrl();
                    String streamQuery = mainActivity.buildStreamQuery(currentUrl);
                    Handler mainHandler = mainActivity.mainHandler;
                    Runnable resumeTask = mainActivity.resumeTask;
                    // The player must be on the same stream, compared by stream query when a key
                    // was saved and by exact URL otherwise. A mismatch retries every 500 ms, up to
                    // 12 times (about 6 s), before falling through to resetPlayback.
                    if ((key != null && !Intrinsics.areEqual(streamQuery, key)) || (key == null && (currentUrl == null || StringsKt.isBlank(currentUrl) || !currentUrl.equals(url)))) {
                        if (mainActivity.resumeRetries < 12) {
                            // resumeRetries is shared by all three retry paths, so together they
                            // allow at most 12 retries.
                            mainActivity.resumeRetries = mainActivity.resumeRetries + 1;
                            mainHandler.postDelayed(resumeTask, 500L);
                            return;
                        }
                    } else {
                        Player player = mainActivity.player;
                        if (player == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("player");
                            throw null;
                        }
                        // The duration is read once and used both to cap the saved position and
                        // for the end-margin check.
                        long duration = player.getDuration();
                        Player activePlayer = mainActivity.player;
                        if (activePlayer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("player");
                            throw null;
                        }
                        // Seeking needs a seekable player with a known positive duration; until
                        // then the same 500 ms retry applies.
                        if (activePlayer.canSeek() && duration > 0) {
                            // Resume only when the saved position is not near the start or the end
                            long resumePosition = RangesKt.coerceAtMost(savedPosition, duration);
                            // Take a 60000 ms duration: a saved 3000 is too early, and a saved
                            // 55000 leaves only 5000, too close to the end. Both skip the seek and
                            // only persistSourceUrls runs, while a saved 30000 seeks. A saved
                            // value past the end is capped to the duration and also skipped.
                            if (resumePosition < 5000 || duration - resumePosition <= 10000) {
                                mainActivity.persistSourceUrls(url);
                            } else {
                                Player seekPlayer = mainActivity.player;
                                if (seekPlayer == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("player");
                                    throw null;
                                }
                                // A successful seek shows the resume toast with the formatted
                                // position; a refused seek retries while attempts remain.
                                if (seekPlayer.seekTo(resumePosition)) {
                                    Toast.makeText(mainActivity, "继续播放 " + MainActivity.formatTime(resumePosition), Toast.LENGTH_SHORT).show();
                                } else if (mainActivity.resumeRetries < 12) {
                                    mainActivity.resumeRetries = mainActivity.resumeRetries + 1;
                                    mainHandler.postDelayed(resumeTask, 500L);
                                    return;
                                }
                            }
                        } else if (mainActivity.resumeRetries < 12) {
                            mainActivity.resumeRetries = mainActivity.resumeRetries + 1;
                            mainHandler.postDelayed(resumeTask, 500L);
                            return;
                        }
                    }
                }
                // Every path that does not repost, including a successful seek, ends here with
                // resetPlayback.
                mainActivity.resetPlayback();
                return;
            }
            case 13: {
                // This is the delayed show posted by case 3. The settings are checked again when
                // it runs, so an ad disabled during the delay is not shown.
                mainActivity.cornerAdShowTask = null;
                SharedPreferences prefs = AppConfig.sp;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                boolean enabled = prefs.getBoolean("corner_ad_enabled", false);
                if (enabled && MainActivity.isCornerAdAllowed()) {
                    mainActivity.showCornerAd();
                    return;
                }
                return;
            }
            case 14: {
                // splashSeconds holds the seconds left on the splash. At 0 or below the splash
                // closes; otherwise the skip label shows the count and this task reposts in 1 s.
                mainActivity.splashSeconds--;
                // The decrement comes before the check, so a start value of 3 shows 2, then 1, and
                // closes on the third run.
                if (mainActivity.splashSeconds <= 0) {
                    mainActivity.dismissSplash();
                    return;
                }
                TextView skipText = mainActivity.splashAdSkip;
                if (skipText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splashAdSkip");
                    throw null;
                }
                skipText.setText("跳过 " + mainActivity.splashSeconds + "s");
                Handler splashHandler = mainActivity.splashHandler;
                if (splashHandler != null) {
                    // Reposts this same instance on splashHandler; without that handler the
                    // countdown stays at the current label.
                    splashHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
            }
            default: {
                // Clock and download speed, refreshed every second (every two seconds before API 21)
                Date date = new Date();
                // The formatters are created on every tick; the time uses the default locale and
                // the date uses Chinese month, day and weekday.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd E", Locale.CHINESE);
                TextView timeText = mainActivity.topTime;
                if (timeText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("topTime");
                    throw null;
                }
                timeText.setText(timeFormat.format(date));
                TextView dateText = mainActivity.topDate;
                if (dateText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("topDate");
                    throw null;
                }
                dateText.setText(dateFormat.format(date));
                // getTotalRxBytes counts bytes received on all interfaces, so the speed is
                // device-wide and not limited to this app.
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                long currentTimeMillis = System.currentTimeMillis();
                long lastRxBytes = mainActivity.lastRxBytes;
                // Speed is shown only from the second tick on, once a previous count and time
                // exist. If TrafficStats reports -1 (unsupported), the stored value is never
                // positive, so no speed appears.
                if (lastRxBytes > 0) {
                    long lastTime = mainActivity.lastRxTime;
                    if (lastTime > 0) {
                        long elapsed = currentTimeMillis - lastTime;
                        if (elapsed > 0) {
                            // Bytes per second is the byte delta over the elapsed ms; for example,
                            // 512000 bytes in 1000 ms gives 512000.
                            long bytesPerSecond = ((totalRxBytes - lastRxBytes) * 1000) / elapsed;
                            // Below 1024 shows B/s and below 1048576 shows whole KB/s (512000
                            // gives 500KB/s). Larger values show MB/s with one decimal (2097152
                            // gives 2.0MB/s).
                            String speedText = bytesPerSecond < 1024 ? bytesPerSecond + "B/s" : bytesPerSecond >= 1048576 ? String.format("%.1fMB/s", bytesPerSecond / 1024.0f / 1024.0f) : (bytesPerSecond / 1024) + "KB/s";
                            TextView speedView = mainActivity.netSpeed;
                            if (speedView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("netSpeed");
                                throw null;
                            }
                            speedView.setText(speedText);
                            TextView quickSpeedView = mainActivity.quickNetSpeed;
                            if (quickSpeedView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("quickNetSpeed");
                                throw null;
                            }
                            quickSpeedView.setText(speedText);
                        }
                    }
                }
                // lastRxBytes keeps the last byte total and lastRxTime the sample time,
                // for the next tick.
                mainActivity.lastRxBytes = totalRxBytes;
                mainActivity.lastRxTime = currentTimeMillis;
                mainActivity.mainHandler.postDelayed(this, Build.VERSION.SDK_INT < 21 ? 2000L : 1000L);
                return;
            }
        }
    }
}
