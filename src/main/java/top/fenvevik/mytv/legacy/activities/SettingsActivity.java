/*
 * Runs the settings screen. It shows seven category entries, and the position of each one picks
 * which of seven content sections is visible; each row shows a value read from the preferences in
 * AppConfig. onCreate binds every view and attaches click, focus and press-feedback listeners. It
 * then fills in the device and version details, calls refreshSettingValues and setCategoryTitles,
 * starts the user-info loaders on a main-thread coroutine scope and opens section 0. onResume
 * refreshes the values again and rewrites every label in the current language, so preference or
 * language changes made while paused appear on return. The scope lives as long as the activity and
 * is cancelled in onDestroy.
 */
package top.fenvevik.mytv.legacy.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.MainCoroutineDispatcher;
import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.ui.CurrentSubscriptionSetting;

import unnamed.UpdateSectionLoader;
import unnamed.SecondaryInfoLoader;
import unnamed.UserInfoLoader;
import unnamed.X5DownloadCallback;
import unnamed.PressFeedbackListener;
import unnamed.NetworkUtils;
import unnamed.AppConfig;
import unnamed.ApkInstaller;
import unnamed.LocaleStrings;
import unnamed.CategoryFocusListener;
import unnamed.SettingsItemClickListener;
import unnamed.InitialFocusRunnable;
import unnamed.ButtonClickListener;
import unnamed.CategoryClickListener;

/**
 * Holds references to views from activity_settings, plus a few public fields. The listener classes
 * receive the activity itself in their constructors, so they can reach these fields and methods.
 */
public final class SettingsActivity extends Activity {
    public static final int initialTab = 0;
    
    /**
     * Built on the main dispatcher, so every coroutine launched here (the update, user and
     * secondary loaders) starts on the UI thread and may touch views directly. The separate Job
     * lets onDestroy cancel all of them together.
     */
    public final CoroutineScope scope;
    
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread even when it
     * is posted from a background thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public TextView settingBoot;
    public TextView settingFlip;
    public TextView settingSharjeckVoice;
    public TextView settingIflytekVoice;
    public TextView settingFavorites;
    public TextView settingEpgEnabled;
    public TextView settingLanguage;
    public TextView settingTheme;
    public TextView settingVersion;
    public TextView settingUpdate;
    public TextView settingAboutContent;
    public TextView settingDeviceId;
    public TextView settingMacAddress;
    public TextView settingVipDays;
    public View btnRedeem;
    public View btnBuyPackage;
    public TextView btnBuyPackageHint;
    public TextView settingCacheTime;
    public View settingCacheItem;
    public View settingSourceItem;
    public TextView settingPlayer;
    public TextView settingDecoder;
    public TextView settingAspect;
    public TextView settingWebview;
    public TextView settingWebviewLoadImages;
    public TextView settingTimeoutLine;
    public TextView settingTimeoutChannel;
    
    // 分类导航
    public View catUser;
    public View catApp;
    public View catEpg;
    public View catUi;
    public View catUpdate;
    public View catPlayer;
    public View catAbout;
    /**
     * Filled once in onCreate in a fixed order: user, app, EPG, UI, update, player, about. The
     * index of each entry is passed to its click and focus listeners, and updateCategorySelection
     * uses the same index.
     */
    public final ArrayList<View> catViews = new ArrayList<>();
    
    // 分区内容
    public View sectionUser;
    public View sectionApp;
    public View sectionEpg;
    public View sectionUi;
    public View sectionUpdate;
    public View sectionPlayer;
    /**
     * Filled in onCreate in the same order as catViews, so position i here and position i in
     * catViews refer to the same category. showSection depends on that match when it shows a
     * section and highlights the entry at one shared index.
     */
    public final ArrayList<View> sectionViews = new ArrayList<>();
    
    // X5下载相关
    public boolean xWebDownloading = false;
    public View btnDownloadX5;
    public TextView x5DownloadTitle;
    public TextView x5DownloadStatus;
    public ProgressBar x5DownloadProgress;
    
    /**
     * These start as empty strings rather than null, so code reading them before they are set can
     * still call string methods on them.
     */
    public String updateVersion = "";
    public String updateDownloadUrl = "";
    public String updateDescription = "";
    
    public SettingsActivity() {
        CoroutineDispatcher dispatchers = Dispatchers.getDefault();
        MainCoroutineDispatcher dispatcher = Dispatchers.getMain();
        CompletableJob job = JobKt.Job(null);
        // Creates the scope in the constructor rather than in onCreate, so the field can be final
        // and is ready before any lifecycle callback launches work on it.
        this.scope = CoroutineScopeKt.CoroutineScope(dispatcher.plus(job));
    }
    
    /**
     * Static, taking the activity explicitly, so listeners and loaders can call it without keeping
     * their own context. A missing file produces a toast and no intent. Otherwise the intent built
     * by ApkInstaller is started.
     */
    public static final void installApk(SettingsActivity activity, File file) {
        try {
            // Checked first so that a deleted or never-finished download gives a clear message
            // instead of an installer error.
            if (!file.exists()) {
                Toast.makeText(activity,
                    LocaleStrings.localized("APK文件不存在", "APK文件不存在", "APK file not found"),
                    Toast.LENGTH_SHORT).show();
            } else {
                activity.startActivity(ApkInstaller.installIntent(activity, file));
            }
        } catch (Exception e) {
            // Any failure, for example startActivity throwing because no activity can handle the
            // intent, lands here. A null exception message is replaced with an empty string, so
            // the toast reads like "Install failed: " with nothing after it.
            String message = e.getMessage();
            if (message == null) message = "";
            Toast.makeText(activity,
                LocaleStrings.localized("安装失败: " + message, "安裝失敗: " + message, "Install failed: " + message),
                Toast.LENGTH_SHORT).show();
        }
    }
    
    // 按"."逐段比较版本号，非数字段视为0；返回正数表示第一个版本更高
    public static int compareVersions(String version1, String version2) {
        // Example: "1.10" against "1.9" gives [1, 10] and [1, 9]. The first segments match, the
        // second give 10 - 9, so the result is 1. A plain string comparison would rank "1.9"
        // higher.
        Iterable parts1 = StringsKt.split(version1, new String[]{"."}, false, 0);
        ArrayList<Integer> numbers1 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts1, 10));
        for (String part : (Iterable<String>) parts1) {
            Integer number = StringsKt.toIntOrNull(part);
            // A segment that is not a number, such as "beta" in "2.beta", or an empty segment from
            // "2..1", is counted as 0. "2.beta" therefore equals "2.0".
            numbers1.add(number != null ? number : 0);
        }
        Iterable parts2 = StringsKt.split(version2, new String[]{"."}, false, 0);
        ArrayList<Integer> numbers2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts2, 10));
        for (String part : (Iterable<String>) parts2) {
            Integer number = StringsKt.toIntOrNull(part);
            numbers2.add(number != null ? number : 0);
        }
        // Loops over the longer list. getOrNull returns null past the end of the shorter one, and
        // that is read as 0, so "1.2" and "1.2.0" compare equal and return 0.
        int max = Math.max(numbers1.size(), numbers2.size());
        for (int i = 0; i < max; i++) {
            Integer number1 = (Integer) CollectionsKt.getOrNull(numbers1, i);
            int value1 = number1 != null ? number1 : 0;
            Integer number2 = (Integer) CollectionsKt.getOrNull(numbers2, i);
            int value2 = number2 != null ? number2 : 0;
            if (value1 != value2) {
                // Returns the raw difference of the first segments that differ, so callers must
                // test only the sign. Comparing "3.0" with "1.5" returns 2, not 1.
                return value1 - value2;
            }
        }
        return 0;
    }
    
    /**
     * Maps a stored theme id to a display name in the app language. "elderly", "elegant",
     * "classic" and "minimal" have their own branches. "modern", and any id not listed, falls
     * through to the LocaleStrings name.
     */
    public static String themeName(String theme) {
        switch (theme) {
            case "elderly": {
                // Resolves the language in the same order used throughout this class: app_language
                // if set and non-empty, otherwise default_language, otherwise zh-CN. Any code
                // other than zh-TW or en gets the simplified-Chinese name.
                String lang = AppConfig.sp.getString("app_language", "");
                if (lang == null) lang = "";
                if (lang.length() == 0) {
                    lang = AppConfig.sp.getString("default_language", "zh-CN");
                    if (lang == null) lang = "zh-CN";
                }
                return lang.equals("zh-TW") ? "老年主題" : (lang.equals("en") ? "Elderly" : "老年主题");
            }
            case "elegant": {
                String lang = AppConfig.sp.getString("app_language", "");
                if (lang == null) lang = "";
                if (lang.length() == 0) {
                    lang = AppConfig.sp.getString("default_language", "zh-CN");
                    if (lang == null) lang = "zh-CN";
                }
                return lang.equals("zh-TW") ? "藍色主題" : (lang.equals("en") ? "Blue" : "蓝色主题");
            }
            case "classic": {
                String lang = AppConfig.sp.getString("app_language", "");
                if (lang == null) lang = "";
                if (lang.length() == 0) {
                    lang = AppConfig.sp.getString("default_language", "zh-CN");
                    if (lang == null) lang = "zh-CN";
                }
                return lang.equals("zh-TW") ? "經典主題" : (lang.equals("en") ? "Classic" : "经典主题");
            }
            case "minimal": {
                String lang = AppConfig.sp.getString("app_language", "");
                if (lang == null) lang = "";
                if (lang.length() == 0) {
                    lang = AppConfig.sp.getString("default_language", "zh-CN");
                    if (lang == null) lang = "zh-CN";
                }
                return lang.equals("zh-TW") ? "極簡主題" : (lang.equals("en") ? "Minimal" : "极简主题");
            }
            case "modern":
            default:
                break;
        }
        // Reached for "modern" and for any unknown id, so a theme added elsewhere without a branch
        // here shows the modern name rather than failing.
        return LocaleStrings.localized("现代主题", "現代主題", "Modern");
    }
    
    /**
     * Hides every section, then shows only the one at index. An index outside 0 to 6 leaves all
     * sections hidden and, through updateCategorySelection, no entry selected.
     */
    public final void showSection(int index) {
        ArrayList<View> sections = sectionViews;
        for (View view : sections) {
            view.setVisibility(View.GONE);
        }
        // The bounds check keeps a bad index from throwing. It still reaches
        // updateCategorySelection and the index-4 check below.
        if (index >= 0 && index < sections.size()) {
            sections.get(index).setVisibility(View.VISIBLE);
        }
        updateCategorySelection(index);
        // Index 4 is sectionUpdate in the order built in onCreate. The update loader is launched
        // each time that section is shown, including repeat visits, so its content is reloaded
        // each time and not cached here.
        if (index == 4) {
            UpdateSectionLoader loader = new UpdateSectionLoader(this, null);
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, loader);
        }
    }
    
    /**
     * Marks exactly the entry at index as selected and clears the others. Running through the
     * whole list means a change of category never leaves two entries selected.
     */
    public final void updateCategorySelection(int index) {
        for (int i = 0; i < catViews.size(); i++) {
            catViews.get(i).setSelected(i == index);
        }
    }
    
    /**
     * Writes a localized title into each category entry. Each entry is expected to be a ViewGroup
     * whose child at index 1 is the title TextView.
     */
    public final void setCategoryTitles() {
        // If an entry is not a ViewGroup, or its child at index 1 is missing or not a TextView,
        // that title is skipped silently. A layout change that moves the title therefore leaves it
        // untranslated but does not crash.
        ViewGroup userGroup = catUser instanceof ViewGroup ? (ViewGroup) catUser : null;
        View userChild = userGroup != null ? userGroup.getChildAt(1) : null;
        TextView userTitle = userChild instanceof TextView ? (TextView) userChild : null;
        if (userTitle != null) {
            userTitle.setText(LocaleStrings.localized("个人中心", "個人中心", "Profile"));
        }
        
        ViewGroup appGroup = catApp instanceof ViewGroup ? (ViewGroup) catApp : null;
        View appChild = appGroup != null ? appGroup.getChildAt(1) : null;
        TextView appTitle = appChild instanceof TextView ? (TextView) appChild : null;
        if (appTitle != null) {
            appTitle.setText(LocaleStrings.localized("应用", "應用", "App"));
        }
        
        ViewGroup epgGroup = catEpg instanceof ViewGroup ? (ViewGroup) catEpg : null;
        View epgChild = epgGroup != null ? epgGroup.getChildAt(1) : null;
        TextView epgTitle = epgChild instanceof TextView ? (TextView) epgChild : null;
        if (epgTitle != null) {
            epgTitle.setText(LocaleStrings.localized("节目", "節目", "Programs"));
        }
        
        ViewGroup uiGroup = catUi instanceof ViewGroup ? (ViewGroup) catUi : null;
        View uiChild = uiGroup != null ? uiGroup.getChildAt(1) : null;
        TextView uiTitle = uiChild instanceof TextView ? (TextView) uiChild : null;
        if (uiTitle != null) {
            uiTitle.setText(LocaleStrings.localized("界面", "界面", "UI"));
        }
        
        ViewGroup updateGroup = catUpdate instanceof ViewGroup ? (ViewGroup) catUpdate : null;
        View updateChild = updateGroup != null ? updateGroup.getChildAt(1) : null;
        TextView updateTitle = updateChild instanceof TextView ? (TextView) updateChild : null;
        if (updateTitle != null) {
            updateTitle.setText(LocaleStrings.localized("更新", "更新", "Update"));
        }
        
        ViewGroup playerGroup = catPlayer instanceof ViewGroup ? (ViewGroup) catPlayer : null;
        View playerChild = playerGroup != null ? playerGroup.getChildAt(1) : null;
        TextView playerTitle = playerChild instanceof TextView ? (TextView) playerChild : null;
        if (playerTitle != null) {
            playerTitle.setText(LocaleStrings.localized("播放器", "播放器", "Player"));
        }
        
        ViewGroup aboutGroup = catAbout instanceof ViewGroup ? (ViewGroup) catAbout : null;
        View aboutChild = aboutGroup != null ? aboutGroup.getChildAt(1) : null;
        TextView aboutTitle = aboutChild instanceof TextView ? (TextView) aboutChild : null;
        if (aboutTitle != null) {
            aboutTitle.setText(LocaleStrings.localized("关于", "關於", "About"));
        }
    }
    
    /**
     * Re-reads every displayed setting from the shared preferences and AppConfig and writes the
     * text into its value view. It only reads and never writes preferences, so calling it again
     * after any change is harmless. onCreate and onResume both call it.
     */
    public final void refreshSettingValues() {
        SharedPreferences sp = AppConfig.sp;
        
        // The stored value is in milliseconds and defaults to 3600000, which is one hour. Integer
        // division truncates: 7200000 shows 2, and 1800000 gives 0, which shows the no-cache text.
        int cacheTimeHour = (int)(sp.getLong("source_cache_time", 3600000L) / 3600000);
        // Any value of zero whole hours, including a stored value below one hour, is shown as no
        // cache, because the test is on the truncated hour count.
        settingCacheTime.setText(cacheTimeHour > 0 ? 
            LocaleStrings.localized(cacheTimeHour + "小时", cacheTimeHour + "小時", cacheTimeHour + "h") : 
            LocaleStrings.localized("不缓存", "不緩存", "No cache"));
        
        int playerType = sp.getInt("player_type", 0);
        // 0 shows AndroidMediaPlayer, 1 IJK, 2 VLC and 3 ExoPlayer. Any other stored number also
        // shows IJK.
        settingPlayer.setText(playerType != 0 ? (playerType != 1 ? (playerType != 2 ? (playerType != 3 ? "IJK" : "ExoPlayer") : "VLC") : "IJK") : "AndroidMediaPlayer");
        
        int decoderType = AppConfig.getDecoderType();
        // 1 shows hardware decoding and 2 software decoding. 0, and any other value, shows
        // LocaleStrings.defaultText().
        settingDecoder.setText(decoderType == 0 ? LocaleStrings.defaultText() : (decoderType == 1 ? LocaleStrings.localized("硬解", "硬解", "Hardware") : (decoderType == 2 ? LocaleStrings.localized("软解", "軟解", "Software") : LocaleStrings.defaultText())));
        
        int defaultRatio = MainActivity.defaultAspectRatio(sp);
        // The ratio code comes from MainActivity.defaultAspectRatio. 1 shows 16:9, 2 shows 4:3 and
        // 3 shows fill. 0 and any unknown code show original.
        settingAspect.setText(defaultRatio != 0 ? (defaultRatio != 1 ? (defaultRatio != 2 ? (defaultRatio != 3 ? LocaleStrings.localized("原始", "原始", "Original") : LocaleStrings.localized("填充", "填充", "Fill")) : "4:3") : "16:9") : LocaleStrings.localized("原始", "原始", "Original"));
        
        // Only type 1 shows X5, marked not ready unless AppConfig.x5Ready is set. Every
        // other stored value shows the system WebView.
        int wvType = sp.getInt("webview_type", 0);
        settingWebview.setText(wvType == 1 ? 
            (AppConfig.x5Ready ? LocaleStrings.localized("腾讯X5", "騰訊X5", "Tencent X5") : LocaleStrings.localized("腾讯X5(未就绪)", "騰訊X5(未就緒)", "Tencent X5 (Not Ready)")) : 
            LocaleStrings.localized("系统自带", "系統自帶", "System"));
        
        boolean loadImages = sp.getBoolean("webview_load_images", false);
        settingWebviewLoadImages.setText(loadImages ? LocaleStrings.onText() : LocaleStrings.offText());
        
        // Seconds before switching line, defaulting to 5. Zero or a negative value shows the off
        // text instead of a number.
        int timeoutSeconds = sp.getInt("play_timeout_switch_line", 5);
        settingTimeoutLine.setText(timeoutSeconds > 0 ? LocaleStrings.localized(timeoutSeconds + "秒", timeoutSeconds + "秒", timeoutSeconds + "s") : LocaleStrings.offText());
        
        boolean timeoutSwitch = sp.getBoolean("play_timeout_switch_channel", false);
        settingTimeoutChannel.setText(timeoutSwitch ? LocaleStrings.onText() : LocaleStrings.offText());
        
        boolean boot = sp.getBoolean("boot_launch", false);
        settingBoot.setText(boot ? LocaleStrings.onText() : LocaleStrings.offText());
        
        // channel_flip and epg_enabled default to true. The other boolean rows shown here default
        // to false when the key has never been written.
        boolean flip = sp.getBoolean("channel_flip", true);
        settingFlip.setText(flip ? LocaleStrings.onText() : LocaleStrings.offText());
        
        boolean shajeckVoice = sp.getBoolean("sharjeck_voice_enabled", false);
        settingSharjeckVoice.setText(shajeckVoice ? LocaleStrings.onText() : LocaleStrings.offText());

        // Unlike its neighbours, this value comes from AppConfig.isIflytekVoiceEnabled() and not
        // from a direct preference read, so any default or extra condition lives there.
        boolean iflytekVoice = AppConfig.isIflytekVoiceEnabled();
        settingIflytekVoice.setText(iflytekVoice ? LocaleStrings.onText() : LocaleStrings.offText());
        
        boolean favorites = sp.getBoolean("favorites_enabled", false);
        settingFavorites.setText(favorites ? LocaleStrings.onText() : LocaleStrings.offText());
        
        boolean epgEnabled = sp.getBoolean("epg_enabled", true);
        settingEpgEnabled.setText(epgEnabled ? LocaleStrings.onText() : LocaleStrings.offText());
        
        // The language and theme rows go through AppConfig getters rather than raw keys, so the
        // stored value and the text shown can differ from the key name.
        settingLanguage.setText(AppConfig.getLanguageDisplayName(AppConfig.getAppLanguage()));
        
        settingTheme.setText(themeName(AppConfig.getUiTheme()));
    }

    /**
     * The order matters. The layout must be set before any findViewById. Both view lists must be
     * filled before listeners take their indices and before showSection(0). refreshSettingValues
     * needs every value view bound first.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout first; every findViewById below returns null until it has run.
        setContentView(R.layout.activity_settings);
        
        // Called immediately after the layout is set. onResume calls
        // CurrentSubscriptionSetting.refresh with the same preferences.
        CurrentSubscriptionSetting.install(this, AppConfig.sp);
        
        // 分类导航
        catUser = findViewById(R.id.cat_user);
        catApp = findViewById(R.id.cat_app);
        catEpg = findViewById(R.id.cat_epg);
        catUi = findViewById(R.id.cat_ui);
        catUpdate = findViewById(R.id.cat_update);
        catPlayer = findViewById(R.id.cat_player);
        catAbout = findViewById(R.id.cat_about);
        // The order here fixes each category's index for the click and focus listeners and for
        // showSection. Reordering this list without reordering sectionViews would pair entries
        // with the wrong sections.
        catViews.addAll(CollectionsKt.listOf(new View[]{catUser, catApp, catEpg, catUi, catUpdate, catPlayer, catAbout}));
        
        // 分区内容
        sectionUser = findViewById(R.id.section_user);
        sectionApp = findViewById(R.id.section_app);
        sectionEpg = findViewById(R.id.section_epg);
        sectionUi = findViewById(R.id.section_ui);
        sectionUpdate = findViewById(R.id.section_update);
        sectionPlayer = findViewById(R.id.section_player);
        View sectionAbout = findViewById(R.id.section_about);
        // sectionAbout stays local, not a field, and lives only in this list. It is index 6,
        // matching catAbout.
        sectionViews.addAll(CollectionsKt.listOf(new View[]{sectionUser, sectionApp, sectionEpg, sectionUi, sectionUpdate, sectionPlayer, sectionAbout}));
        
        // ==================== 初始化所有UI引用 ====================
        settingDeviceId = findViewById(R.id.setting_device_id);
        settingMacAddress = findViewById(R.id.setting_mac_address);
        settingVipDays = findViewById(R.id.setting_vip_days);
        btnRedeem = findViewById(R.id.btn_redeem);
        btnBuyPackage = findViewById(R.id.btn_buy_package);
        btnBuyPackageHint = findViewById(R.id.btn_buy_package_hint);
        settingCacheTime = findViewById(R.id.setting_cache_time);
        settingSourceItem = findViewById(R.id.setting_source_item);
        settingCacheItem = findViewById(R.id.setting_cache_item);
        settingPlayer = findViewById(R.id.setting_player);
        settingDecoder = findViewById(R.id.setting_decoder);
        settingAspect = findViewById(R.id.setting_aspect);
        settingWebview = findViewById(R.id.setting_webview);
        settingWebviewLoadImages = findViewById(R.id.setting_webview_load_images);
        settingTimeoutLine = findViewById(R.id.setting_timeout_line);
        settingTimeoutChannel = findViewById(R.id.setting_timeout_channel);
        btnDownloadX5 = findViewById(R.id.btn_download_x5);
        x5DownloadTitle = findViewById(R.id.x5_download_title);
        x5DownloadStatus = findViewById(R.id.x5_download_status);
        x5DownloadProgress = findViewById(R.id.x5_download_progress);
        settingBoot = findViewById(R.id.setting_boot);
        settingFlip = findViewById(R.id.setting_flip);
        settingSharjeckVoice = findViewById(R.id.setting_sharjeck_voice);
        settingIflytekVoice = findViewById(R.id.setting_iflytek_voice);
        settingFavorites = findViewById(R.id.setting_favorites);
        settingEpgEnabled = findViewById(R.id.setting_epg_enabled);
        settingLanguage = findViewById(R.id.setting_language);
        settingTheme = findViewById(R.id.setting_theme);
        settingVersion = findViewById(R.id.setting_version);
        settingUpdate = findViewById(R.id.setting_update);
        settingAboutContent = findViewById(R.id.setting_about_content);
        
        // ==================== 分类导航点击 ====================
        for (int i = 0; i < catViews.size(); i++) {
            final View cat = catViews.get(i);
            cat.setOnClickListener(new CategoryClickListener(i, this));
            cat.setOnFocusChangeListener(new CategoryFocusListener(this, i, 1));
        }
        
        // ==================== 用户区分点击 ====================
        btnRedeem.setOnClickListener(new SettingsItemClickListener(9, this));
        btnBuyPackage.setOnClickListener(new SettingsItemClickListener(10, this));
        
        // ==================== 应用区分点击 ====================
        settingSourceItem.setOnClickListener(new SettingsItemClickListener(11, this));
        {
            View regionSelectItem = findViewById(R.id.setting_region_select_item);
            TextView currentRegion = findViewById(R.id.setting_region_current);
            // The region row appears only when AppConfig enables region selection. Otherwise it is
            // set to GONE and gets no click listener.
            if (AppConfig.isRegionSelectEnabled()) {
                regionSelectItem.setVisibility(View.VISIBLE);
                // Shows "province - city" only when both parts are non-empty. A half-filled region
                // shows the not-selected text.
                if (AppConfig.getProvince().length() > 0 && AppConfig.getCity().length() > 0) {
                    currentRegion.setText("当前：" + AppConfig.getProvince() + " - " + AppConfig.getCity());
                } else {
                    currentRegion.setText("当前：未选择");
                }
                // The current-region TextView goes to the listener so that it can update the text
                // after a new choice without this activity redrawing it.
                regionSelectItem.setOnClickListener(new ButtonClickListener(this, currentRegion, 6));
            } else {
                regionSelectItem.setVisibility(View.GONE);
            }
        }
        
        // ==================== 播放器区分点击 ====================
        findViewById(R.id.setting_player_item).setOnClickListener(new SettingsItemClickListener(13, this));
        findViewById(R.id.setting_decoder_item).setOnClickListener(new SettingsItemClickListener(14, this));
        findViewById(R.id.setting_aspect_item).setOnClickListener(new SettingsItemClickListener(15, this));
        findViewById(R.id.setting_webview_item).setOnClickListener(new SettingsItemClickListener(16, this));
        findViewById(R.id.setting_webview_load_images_item).setOnClickListener(new SettingsItemClickListener(17, this));
        findViewById(R.id.setting_cache_item).setOnClickListener(new SettingsItemClickListener(18, this));
        findViewById(R.id.setting_timeout_line_item).setOnClickListener(new SettingsItemClickListener(19, this));
        findViewById(R.id.setting_timeout_channel_item).setOnClickListener(new SettingsItemClickListener(20, this));
        
        // X5下载按钮
        btnDownloadX5.setOnClickListener(new SettingsItemClickListener(21, this));
        
        // 注册TBS下载回调
        QbSdk.setTbsListener(new X5DownloadCallback(this));
        
        // 根据当前状态更新UI
        if (AppConfig.x5Ready) {
            x5DownloadTitle.setText(LocaleStrings.localized("已就绪", "已就緒", "Ready"));
            x5DownloadStatus.setText(LocaleStrings.localized("X5内核可用", "X5內核可用", "X5 kernel available"));
            x5DownloadProgress.setVisibility(View.GONE);
        } else {
            x5DownloadTitle.setText(LocaleStrings.localized("下载X5内核", "下載X5內核", "Download X5 Kernel"));
            x5DownloadStatus.setText(LocaleStrings.localized("点击下载腾讯X5内核(约30MB)", "點擊下載騰訊X5內核(約30MB)", "Click to download Tencent X5 (~30MB)"));
        }
        
        // X5 Debug按钮
        findViewById(R.id.btn_tbs_debug).setOnClickListener(new SettingsItemClickListener(22, this));
        
        // ==================== 其他区分点击 ====================
        findViewById(R.id.setting_boot_item).setOnClickListener(new SettingsItemClickListener(0, this));
        findViewById(R.id.setting_flip_item).setOnClickListener(new SettingsItemClickListener(1, this));
        findViewById(R.id.setting_sharjeck_voice_item).setOnClickListener(new SettingsItemClickListener(2, this));
        findViewById(R.id.setting_iflytek_voice_item).setOnClickListener(new SettingsItemClickListener(3, this));
        findViewById(R.id.setting_favorites_item).setOnClickListener(new SettingsItemClickListener(4, this));
        findViewById(R.id.setting_epg_enabled_item).setOnClickListener(new SettingsItemClickListener(5, this));
        
        // 语言设置
        findViewById(R.id.setting_language_item).setOnClickListener(new SettingsItemClickListener(6, this));
        
        // 主题设置
        findViewById(R.id.setting_theme_item).setOnClickListener(new SettingsItemClickListener(7, this));
        
        findViewById(R.id.setting_update_item).setOnClickListener(new SettingsItemClickListener(8, this));
        
        // 按压反馈
        Iterator iterator = CollectionsKt.listOf(new Integer[]{R.id.cat_user, R.id.cat_app, R.id.cat_epg, R.id.cat_ui, R.id.cat_update,
                R.id.cat_player, R.id.cat_about, R.id.btn_redeem, R.id.setting_source_item, R.id.setting_cache_item,
                R.id.setting_player_item, R.id.setting_decoder_item, R.id.setting_aspect_item,
                R.id.setting_webview_item, R.id.setting_timeout_line_item, R.id.setting_timeout_channel_item,
                R.id.btn_download_x5, R.id.setting_boot_item, R.id.setting_flip_item, R.id.setting_sharjeck_voice_item,
                R.id.setting_iflytek_voice_item, R.id.setting_favorites_item, R.id.setting_epg_enabled_item,
                R.id.setting_update_item, R.id.setting_language_item, R.id.setting_theme_item}).iterator();
        while (iterator.hasNext()) {
            View touchView = findViewById(((Number) iterator.next()).intValue());
            // The null check lets an id that is absent from the current layout be skipped instead
            // of throwing.
            if (touchView != null) {
                touchView.setOnTouchListener(new PressFeedbackListener(3));
            }
        }
        
        // ==================== 获取设备信息 ====================
        String androidId = AppConfig.sp.getString("android_id", "");
        settingDeviceId.setText(androidId == null ? "" : androidId);
        // The MAC address is read once here and not refreshed in onResume.
        settingMacAddress.setText(NetworkUtils.getMacAddress(this));
        
        // 版本
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            settingVersion.setText(version != null ? version : "1.4.6");
        } catch (Exception e) {
            settingVersion.setText("1.4.6");
        }
        
        // 关于内容
        String aboutContent = AppConfig.sp.getString("about_content", "");
        if (aboutContent == null) aboutContent = "";
        if (aboutContent.length() == 0) {
            aboutContent = AppConfig.sp.getString("app_language", "");
            if (aboutContent == null) aboutContent = "";
            if (aboutContent.length() == 0) {
                aboutContent = AppConfig.sp.getString("default_language", "zh-CN");
                if (aboutContent == null) aboutContent = "zh-CN";
            }
            // zh-TW and en get their own placeholders. Every other code, including the zh-CN
            // default, gets the simplified-Chinese one.
            if (aboutContent.equals("zh-TW")) aboutContent = "暫無內容";
            else if (aboutContent.equals("en")) aboutContent = "No content";
            else aboutContent = "暂无内容";
        }
        settingAboutContent.setText(aboutContent);
        
        // 刷新所有值
        refreshSettingValues();
        setCategoryTitles();
        
        // ==================== 加载用户信息 ====================
        settingVipDays.setText(LocaleStrings.localized("加载中...", "加載中...", "Loading..."));
        UserInfoLoader loader = new UserInfoLoader(this);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, loader);
        
        // Both loaders run on the main-thread scope and are cancelled with it in onDestroy if
        // still running.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SecondaryInfoLoader(this, null));
        
        // 默认显示用户分区
        showSection(0);
        
        // 焦点逻辑
        catUser.post(new InitialFocusRunnable(0, this));
    }
    
    /**
     * Runs after onCreate and again each time the screen returns to the front. It re-reads the
     * settings and rewrites all labels in the current language, so a language change made
     * elsewhere takes effect here without recreating the activity.
     */
    @Override
    public final void onResume() {
        super.onResume();
        
        // Refreshes the subscription row set up by install in onCreate, using the same
        // preferences.
        CurrentSubscriptionSetting.refresh(this, AppConfig.sp);
        
        refreshSettingValues();
        setCategoryTitles();
        // Every label below is looked up by id on each resume and null-checked, so a layout
        // without one of them skips it instead of crashing.
        TextView userSectionTitle = findViewById(R.id.section_user_title);
        if (userSectionTitle != null) userSectionTitle.setText(LocaleStrings.localized("个人中心", "個人中心", "Profile"));
        TextView appSectionTitle = findViewById(R.id.section_app_title);
        if (appSectionTitle != null) appSectionTitle.setText(LocaleStrings.localized("应用", "應用", "App"));
        TextView uiSectionTitle = findViewById(R.id.section_ui_title);
        if (uiSectionTitle != null) uiSectionTitle.setText(LocaleStrings.localized("界面", "界面", "UI"));
        TextView epgSectionTitle = findViewById(R.id.section_epg_title);
        if (epgSectionTitle != null) epgSectionTitle.setText(LocaleStrings.localized("节目", "節目", "Programs"));
        TextView updateSectionTitle = findViewById(R.id.section_update_title);
        if (updateSectionTitle != null) updateSectionTitle.setText(LocaleStrings.localized("更新", "更新", "Update"));
        TextView playerSectionTitle = findViewById(R.id.section_player_title);
        if (playerSectionTitle != null) playerSectionTitle.setText(LocaleStrings.localized("播放器", "播放器", "Player"));
        TextView aboutSectionTitle = findViewById(R.id.section_about_title);
        if (aboutSectionTitle != null) aboutSectionTitle.setText(LocaleStrings.localized("关于", "關於", "About"));
        
        TextView deviceIdLabel = findViewById(R.id.label_device_id);
        if (deviceIdLabel != null) {
            // Same language order as themeName: app_language, then default_language, then zh-CN.
            // The labels below each repeat this lookup inline, so a new language code must be
            // added to every one of them.
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            deviceIdLabel.setText(lang.equals("zh-TW") ? "設備ID" : (lang.equals("en") ? "Device ID" : "设备ID"));
        }
        
        TextView macLabel = findViewById(R.id.label_mac_address);
        if (macLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            macLabel.setText(lang.equals("zh-TW") ? "MAC地址" : (lang.equals("en") ? "MAC Address" : "MAC地址"));
        }
        
        TextView vipDaysLabel = findViewById(R.id.label_vip_days);
        if (vipDaysLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            vipDaysLabel.setText(lang.equals("zh-TW") ? "會員剩餘天數" : (lang.equals("en") ? "VIP Remaining Days" : "会员剩余天数"));
        }
        
        TextView redeemLabel = findViewById(R.id.label_redeem);
        if (redeemLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            redeemLabel.setText(lang.equals("zh-TW") ? "兌換會員碼" : (lang.equals("en") ? "Redeem Code" : "兑换会员码"));
        }
        
        TextView redeemHint = findViewById(R.id.label_redeem_hint);
        if (redeemHint != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            redeemHint.setText(lang.equals("zh-TW") ? "輸入會員兌換碼激活會員" : (lang.equals("en") ? "Enter code to activate VIP" : "输入会员兑换码激活会员"));
        }
        
        TextView buyPkgLabel = findViewById(R.id.label_buy_package);
        if (buyPkgLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            buyPkgLabel.setText(lang.equals("zh-TW") ? "套餐購買" : (lang.equals("en") ? "Buy Package" : "套餐购买"));
        }
        
        TextView bootLabel = findViewById(R.id.label_boot);
        if (bootLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            bootLabel.setText(lang.equals("zh-TW") ? "開機自啟" : (lang.equals("en") ? "Boot Launch" : "开机自启"));
        }
        
        TextView cacheLabel = findViewById(R.id.label_cache);
        if (cacheLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            cacheLabel.setText(lang.equals("zh-TW") ? "緩存時間" : (lang.equals("en") ? "Cache Time" : "缓存时间"));
        }
        
        TextView clearCacheLabel = findViewById(R.id.label_clear_cache);
        if (clearCacheLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            clearCacheLabel.setText(lang.equals("zh-TW") ? "清除緩存" : (lang.equals("en") ? "Clear Cache" : "清除缓存"));
        }
        
        TextView clearCacheHint = findViewById(R.id.label_clear_cache_hint);
        if (clearCacheHint != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            clearCacheHint.setText(lang.equals("zh-TW") ? "清除直播源/EPG/廣告緩存，重啟後生效" : (lang.equals("en") ? "Clear source/EPG/ad cache, restart to apply" : "清除直播源/EPG/广告缓存，重启后生效"));
        }
        
        TextView themeLabel = findViewById(R.id.label_theme);
        if (themeLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            themeLabel.setText(lang.equals("zh-TW") ? "主題" : (lang.equals("en") ? "Theme" : "主题"));
        }
        TextView langLabel = findViewById(R.id.label_language);
        if (langLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            langLabel.setText(lang.equals("zh-TW") ? "語言" : (lang.equals("en") ? "Language" : "语言"));
        }
        
        TextView flipLabel = findViewById(R.id.label_flip);
        if (flipLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            flipLabel.setText(lang.equals("zh-TW") ? "換台反轉" : (lang.equals("en") ? "Channel Flip" : "换台反转"));
        }
        
        TextView sharjeckLabel = findViewById(R.id.label_sharjeck_voice);
        if (sharjeckLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            sharjeckLabel.setText(lang.equals("zh-TW") ? "夏杰語音" : (lang.equals("en") ? "Sharjeck Voice" : "夏杰语音"));
        }

        TextView iflytekLabel = findViewById(R.id.label_iflytek_voice);
        if (iflytekLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            iflytekLabel.setText(lang.equals("zh-TW") ? "訊飛語音" : (lang.equals("en") ? "iFlytek Voice" : "讯飞语音"));
        }

        TextView favLabel = findViewById(R.id.label_favorites);
        if (favLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            favLabel.setText(lang.equals("zh-TW") ? "收藏功能" : (lang.equals("en") ? "Favorites" : "收藏功能"));
        }
        TextView epgEnabledLabel = findViewById(R.id.label_epg_enabled);
        if (epgEnabledLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            epgEnabledLabel.setText(lang.equals("zh-TW") ? "EPG節目單" : (lang.equals("en") ? "EPG Program" : "EPG节目单"));
        }
        
        TextView epgSourceLabel = findViewById(R.id.label_epg_source);
        if (epgSourceLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            epgSourceLabel.setText(lang.equals("zh-TW") ? "EPG源" : (lang.equals("en") ? "EPG Source" : "EPG源"));
        }
        
        TextView checkUpdateLabel = findViewById(R.id.label_check_update);
        if (checkUpdateLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            checkUpdateLabel.setText(lang.equals("zh-TW") ? "檢查更新" : (lang.equals("en") ? "Check Update" : "检查更新"));
        }
        
        // This label, and the category titles, go through LocaleStrings.localized, while most
        // other labels here use the inline lookup. A language change must work in both paths.
        TextView versionLabel = findViewById(R.id.label_version);
        if (versionLabel != null) {
            versionLabel.setText(LocaleStrings.localized("当前版本", "當前版本", "Current Version"));
        }
        
        TextView playerLabel = findViewById(R.id.label_player);
        if (playerLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            playerLabel.setText(lang.equals("zh-TW") ? "播放器內核" : (lang.equals("en") ? "Player Kernel" : "播放器内核"));
        }
        
        TextView decoderLabel = findViewById(R.id.label_decoder);
        if (decoderLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            decoderLabel.setText(lang.equals("zh-TW") ? "解碼方式" : (lang.equals("en") ? "Decoder Type" : "解码方式"));
        }
        
        TextView aspectLabel = findViewById(R.id.label_aspect);
        if (aspectLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            aspectLabel.setText(lang.equals("zh-TW") ? "畫面比例" : (lang.equals("en") ? "Aspect Ratio" : "画面比例"));
        }
        
        TextView webviewLabel = findViewById(R.id.label_webview);
        if (webviewLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            webviewLabel.setText(lang.equals("zh-TW") ? "WebView內核" : (lang.equals("en") ? "WebView Kernel" : "WebView内核"));
        }
        
        TextView timeoutLineLabel = findViewById(R.id.label_timeout_line);
        if (timeoutLineLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            timeoutLineLabel.setText(lang.equals("zh-TW") ? "超時切換線路" : (lang.equals("en") ? "Timeout Switch Line" : "超时切换线路"));
        }
        
        TextView timeoutChannelLabel = findViewById(R.id.label_timeout_channel);
        if (timeoutChannelLabel != null) {
            String lang = AppConfig.sp.getString("app_language", "");
            if (lang == null) lang = "";
            if (lang.length() == 0) {
                lang = AppConfig.sp.getString("default_language", "zh-CN");
                if (lang == null) lang = "zh-CN";
            }
            timeoutChannelLabel.setText(lang.equals("zh-TW") ? "超時自動換台" : (lang.equals("en") ? "Auto Switch Channel" : "超时自动换台"));
        }
        
        // 更新X5相关文字
        x5DownloadTitle.setText(AppConfig.x5Ready ? 
            LocaleStrings.localized("已就绪", "已就緒", "Ready") : 
            LocaleStrings.localized("下载X5内核", "下載X5內核", "Download X5 Kernel"));
        x5DownloadStatus.setText(AppConfig.x5Ready ? 
            LocaleStrings.localized("X5内核可用", "X5內核可用", "X5 kernel available") : 
            LocaleStrings.localized("点击下载腾讯X5内核(约30MB)", "點擊下載騰訊X5內核(約30MB)", "Click to download Tencent X5 (~30MB)"));
    }
    
    /**
     * Cancels the scope after the base class has run. After this, nothing launched on it keeps
     * running against views that have been destroyed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A cancelled scope cannot be reused. Any later launch on it is cancelled straight away,
        // so nothing launched after this point does any work.
        CoroutineScopeKt.cancel(scope, null);
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this screen and consumes the key instead of taking the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Any key other than back takes the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
