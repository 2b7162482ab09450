/*
 * Handles taps on settings rows: each instance is bound to one action code and the
 * SettingsActivity that owns the row, and onClick branches on that code. Most branches flip or
 * cycle one value in AppConfig.sp, write it with apply(), and then call refreshSettingValues so
 * the row shows the new value. The other branches show a toast in the user's language, open
 * another activity, build an update dialog, or queue an X5 download job on SettingsExecutor. The
 * toast language always comes from app_language, then default_language, then zh-CN.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.activities.PackageSelectActivity;
import top.fenvevik.mytv.legacy.activities.RedeemCodeActivity;
import top.fenvevik.mytv.legacy.activities.SettingsActivity;
import top.fenvevik.mytv.legacy.activities.TbsDebugActivity;
import top.fenvevik.mytv.legacy.data.EpgUtils;

/**
 * Listener for one settings row. The action code fixed at construction decides everything onClick
 * does. Codes 0 to 21 each have their own branch, and every other value opens TbsDebugActivity.
 */
public final class SettingsItemClickListener implements View.OnClickListener {
    /**
     * Branch selector read by the switch in onClick; it is never changed after construction.
     */
    public final int action;
    /**
     * Activity whose preferences view is refreshed, whose update and download fields are read or
     * written, and which serves as the Context for toasts, dialogs and intents.
     */
    public final SettingsActivity settings;

    public SettingsItemClickListener(int action, SettingsActivity settings) {
        this.action = action;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        // Every branch returns on its own, so nothing runs after the switch.
        SettingsActivity activity = this.settings;
        switch (action) {
            case 0:
                // Boolean toggles read the current value with the same default the branch treats
                // as unset. For example, a missing boot_launch reads false, so the first click
                // stores true.
                boolean bootLaunch = !AppConfig.sp.getBoolean("boot_launch", false);
                AppConfig.sp.edit().putBoolean("boot_launch", bootLaunch).apply();
                activity.refreshSettingValues();
                return;
            case 1:
                // channel_flip defaults to true, so on a fresh install the first click turns it
                // off.
                boolean channelFlip = !AppConfig.sp.getBoolean("channel_flip", true);
                AppConfig.sp.edit().putBoolean("channel_flip", channelFlip).apply();
                activity.refreshSettingValues();
                return;
            case 2:
                boolean sharjeckVoice = !AppConfig.sp.getBoolean("sharjeck_voice_enabled", false);
                AppConfig.sp.edit().putBoolean("sharjeck_voice_enabled", sharjeckVoice).apply();
                // Both voice toggles also raise has_voice_config_changed. Nothing in this class
                // ever clears it.
                AppConfig.sp.edit().putBoolean("has_voice_config_changed", true).apply();
                activity.refreshSettingValues();
                return;
            case 3:
                boolean iflytekVoice = !AppConfig.sp.getBoolean("iflytek_voice_enabled", false);
                AppConfig.sp.edit().putBoolean("iflytek_voice_enabled", iflytekVoice).apply();
                AppConfig.sp.edit().putBoolean("has_voice_config_changed", true).apply();
                activity.refreshSettingValues();
                return;
            case 4:
                boolean favoritesEnabled = !AppConfig.sp.getBoolean("favorites_enabled", false);
                AppConfig.sp.edit().putBoolean("favorites_enabled", favoritesEnabled).apply();
                activity.refreshSettingValues();
                return;
            case 5:
                // epg_enabled defaults to true, unlike most toggles here, so the first click
                // disables it.
                boolean epgEnabled = !AppConfig.sp.getBoolean("epg_enabled", true);
                AppConfig.sp.edit().putBoolean("epg_enabled", epgEnabled).apply();
                activity.refreshSettingValues();
                return;
            case 6:
                // Cycles zh-CN -> zh-TW -> en -> zh-CN
                String language = AppConfig.getAppLanguage();
                // The hash picks a branch and equals confirms it. Any value that is not confirmed
                // as zh-CN or zh-TW, including unknown strings and values whose equals check
                // fails, is stored as zh-CN.
                switch (language.hashCode()) {
                    case 3241:
                        // The result of this equals call is discarded, so this branch yields zh-CN
                        // whether or not the value is en.
                        language.equals("en");
                        language = "zh-CN";
                        break;
                    case 115813226:
                        if (language.equals("zh-CN")) {
                            language = "zh-TW";
                            break;
                        } else {
                            language = "zh-CN";
                            break;
                        }
                    case 115813762:
                        if (language.equals("zh-TW")) {
                            language = "en";
                            break;
                        } else {
                            language = "zh-CN";
                            break;
                        }
                    default:
                        language = "zh-CN";
                        break;
                }
                // The new code is stored before it is read back below. apply() updates the
                // in-memory preferences at once, so the read sees this value.
                AppConfig.sp.edit().putString("app_language", language).apply();
                String langName = AppConfig.getLanguageDisplayName(language);
                String msgZhCN = "语言已切换为".concat(langName);
                String msgZhTW = "語言已切換為".concat(langName);
                String msgEn = "Language switched to ".concat(langName);
                SharedPreferences sp = AppConfig.sp;
                // The toast language is resolved the same way as in the other branches. A null or
                // empty app_language falls back to default_language, and a null default_language
                // falls back to zh-CN.
                String saved = sp.getString("app_language", "");
                if (saved == null) {
                    saved = "";
                }
                String lang = saved;
                if (lang.length() == 0) {
                    SharedPreferences sp2 = AppConfig.sp;
                    String fallback = sp2.getString("default_language", "zh-CN");
                    lang = fallback == null ? "zh-CN" : fallback;
                }
                // zh-TW and en pick their own text, and any other code gets the simplified Chinese
                // message.
                String toastMsg = lang.equals("zh-TW") ? msgZhTW : lang.equals("en") ? msgEn : msgZhCN;
                Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                // The activity is recreated, not refreshed, so its views are rebuilt after the
                // language change.
                activity.recreate();
                return;
            case 7:
                // Starts as modern, which is the result for elegant, for any unlisted theme, and
                // for every failed equals check.
                String newTheme = "modern";
                String theme = AppConfig.sp.getString("ui_theme", "modern");
                if (theme == null) {
                    theme = "modern";
                }
                // neon is rewritten to modern before the switch, so it steps exactly as modern
                // does.
                if (theme.equals("neon")) {
                    theme = "modern";
                }
                // Confirmed steps are modern to classic, classic to elderly, elderly to minimal,
                // and minimal to elegant. Elegant falls through with newTheme still modern, which
                // closes the loop.
                switch (theme.hashCode()) {
                    case -1663019586:
                        theme.equals("elegant");
                        break;
                    case -1663986409:
                        if (theme.equals("elderly")) {
                            newTheme = "minimal";
                            break;
                        } else {
                            break;
                        }
                    case -1068799201:
                        if (theme.equals("modern")) {
                            newTheme = "classic";
                            break;
                        } else {
                            break;
                        }
                    case 853620882:
                        if (theme.equals("classic")) {
                            newTheme = "elderly";
                            break;
                        } else {
                            break;
                        }
                    case 1064537505:
                        if (theme.equals("minimal")) {
                            newTheme = "elegant";
                            break;
                        } else {
                            break;
                        }
                    default:
                        break;
                }
                AppConfig.sp.edit().putString("ui_theme", newTheme).apply();
                // ui_theme_user_set marks the theme as chosen by hand. It is written on every
                // click of this row.
                AppConfig.sp.edit().putBoolean("ui_theme_user_set", true).apply();
                Toast.makeText(activity, "主题已切换为: " + SettingsActivity.themeName(newTheme), Toast.LENGTH_SHORT).show();
                activity.refreshSettingValues();
                // The static flag is set after the preferences are written, so any code that
                // reacts to it reads the new ui_theme.
                AppConfig.themeChanged = true;
                return;
            case 8:
                // An empty updateVersion means no latest version is known yet, so only a retry
                // message is shown.
                if (activity.updateVersion.length() == 0) {
                    SharedPreferences sp3 = AppConfig.sp;
                    String saved3 = sp3.getString("app_language", "");
                    if (saved3 == null) {
                        saved3 = "";
                    }
                    String lang2 = saved3;
                    if (lang2.length() == 0) {
                        SharedPreferences sp4 = AppConfig.sp;
                        String fallback4 = sp4.getString("default_language", "zh-CN");
                        lang2 = fallback4 == null ? "zh-CN" : fallback4;
                    }
                    String retryMessage = "請稍後再試";
                    if (!lang2.equals("zh-TW")) {
                        retryMessage = lang2.equals("en") ? "Please try later" : "请稍后再试";
                    }
                    Toast.makeText(activity, retryMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Fallback version used when the package lookup throws or returns a null
                // versionName. The comparison then runs against 1.4.6.
                String currentVersion = "1.4.6";
                try {
                    android.content.pm.PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    String versionName = packageInfo.versionName;
                    currentVersion = versionName != null ? versionName : "1.4.6";
                } catch (Exception e) {
                }
                // The result is read as a sign. Zero or below shows the up-to-date toast and
                // stops, and only a positive result, meaning the fetched version is treated as
                // newer, builds the dialog.
                int compare = SettingsActivity.compareVersions(activity.updateVersion, currentVersion);
                if (compare <= 0) {
                    String strHasNew = LocaleStrings.localized("已是最新版本", "已是最新版本", "Latest version");
                    Toast.makeText(activity, strHasNew, Toast.LENGTH_SHORT).show();
                    return;
                }
                String strHasNew2 = LocaleStrings.localized("发现新版本", "發現新版本", "New Version Found");
                String strCurrentVer = LocaleStrings.localized("当前版本", "當前版本", "Current Version");
                // Forms the text under the title: current version, then latest version, then a
                // blank line, then the release notes.
                String versionLine = ": " + currentVersion + "\n";
                String strLatestVer = LocaleStrings.localized("最新版本", "最新版本", "Latest Version");
                String latestVersion = activity.updateVersion;
                String releaseNotes = activity.updateDescription;
                android.widget.LinearLayout linearLayout = new android.widget.LinearLayout(activity);
                // The button row below puts the buttons at the end edge.
                linearLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
                // Dark grey background with an alpha of 0xE6. Padding values here are in pixels,
                // not dp.
                linearLayout.setBackgroundColor(0xE6333333);
                linearLayout.setPadding(32, 24, 32, 24);
                android.widget.TextView textView = new android.widget.TextView(activity);
                textView.setText(strHasNew2);
                textView.setTextColor(android.graphics.Color.WHITE);
                textView.setTextSize(18.0f);
                textView.setPadding(0, 0, 0, 16);
                linearLayout.addView(textView);
                android.widget.TextView textView2 = new android.widget.TextView(activity);
                textView2.setText(strCurrentVer + versionLine + strLatestVer + ": " + latestVersion + "\n\n" + releaseNotes);
                textView2.setTextColor(android.graphics.Color.LTGRAY);
                textView2.setTextSize(14.0f);
                textView2.setPadding(0, 0, 0, 24);
                linearLayout.addView(textView2);
                android.widget.LinearLayout linearLayout2 = new android.widget.LinearLayout(activity);
                linearLayout2.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                // Gravity END pushes both buttons to the end edge of the horizontal row.
                linearLayout2.setGravity(android.view.Gravity.END);
                android.widget.Button button = new android.widget.Button(activity);
                button.setText(LocaleStrings.localized("稍后再说", "稍後再說", "Later"));
                button.setTextColor(android.graphics.Color.WHITE);
                button.setBackgroundResource(R.drawable.button_focus_selector);
                button.setFocusable(true);
                button.setFocusableInTouchMode(true);
                // Only the Later button gets layout params, with a 16-pixel end margin that
                // separates it from Update Now.
                android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginEnd(16);
                button.setLayoutParams(layoutParams);
                linearLayout2.addView(button);
                android.widget.Button downloadBtn = new android.widget.Button(activity);
                downloadBtn.setText(LocaleStrings.localized("立即更新", "立即更新", "Update Now"));
                downloadBtn.setTextColor(android.graphics.Color.WHITE);
                downloadBtn.setBackgroundResource(R.drawable.button_focus_selector);
                downloadBtn.setFocusable(true);
                downloadBtn.setFocusableInTouchMode(true);
                linearLayout2.addView(downloadBtn);
                linearLayout.addView(linearLayout2);
                // The dialog is created before the listeners so both buttons can be given the same
                // Dialog instance.
                android.app.Dialog dialog = new android.app.AlertDialog.Builder(activity).setView(linearLayout).create();
                // Later and Update Now both receive the dialog; Update Now also gets the activity
                // and code 7.
                button.setOnClickListener(new DialogDismissListener(1, dialog));
                downloadBtn.setOnClickListener(new ButtonClickListener(activity, dialog, 7));
                dialog.show();
                // The window exists only after show(). It is made transparent so the rounded or
                // coloured layout background stays the only visible frame.
                android.view.Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                // The focus request is posted with a 100 ms delay instead of run at once, so it
                // runs after show() has returned and targets the Update Now button.
                downloadBtn.postDelayed(new FocusRequester(downloadBtn, 2), 100L);
                return;
            case 9:
                Intent intent = new Intent(activity, RedeemCodeActivity.class);
                // Tags the launch with mytv_from = personal for RedeemCodeActivity to read.
                intent.putExtra("mytv_from", "personal");
                activity.startActivity(intent);
                return;
            case 10:
                activity.startActivity(new Intent(activity, PackageSelectActivity.class));
                return;
            case 11:
                // Steps the cache time by one hour, wrapping from 24 back to 0
                int hours = (int) (AppConfig.sp.getLong("source_cache_time", 3600000L) / 3600000) + 1;
                // The modulo runs on the int hour count, and the multiply by a long literal keeps
                // the result in long. 24 hours steps to 25, and 25 % 25 stores 0, while 0 steps to
                // 3600000.
                AppConfig.sp.edit().putLong("source_cache_time", hours % 25 * 3600000L).apply();
                activity.refreshSettingValues();
                return;
            case 12:
                // Zeroes only the two last-update timestamps; unlike action 18 it clears no cached
                // data. The toast language is resolved as in the other branches.
                AppConfig.sp.edit().putLong("source_cache_last_update", 0L).apply();
                AppConfig.sp.edit().putLong("config_cache_last_update", 0L).apply();
                String cacheMessage = "Cache cleared, restart to apply";
                SharedPreferences sp5 = AppConfig.sp;
                String saved5 = sp5.getString("app_language", "");
                if (saved5 == null) {
                    saved5 = "";
                }
                String lang3 = saved5;
                if (lang3.length() == 0) {
                    SharedPreferences sp6 = AppConfig.sp;
                    String fallback6 = sp6.getString("default_language", "zh-CN");
                    lang3 = fallback6 == null ? "zh-CN" : fallback6;
                }
                if (lang3.equals("zh-TW")) {
                    cacheMessage = "緩存已清除，重啟後生效";
                } else if (!lang3.equals("en")) {
                    cacheMessage = "缓存已清除，重启后生效";
                }
                Toast.makeText(activity, cacheMessage, Toast.LENGTH_SHORT).show();
                return;
            case 13:
                SharedPreferences sp7 = AppConfig.sp;
                // Comma-separated preference order. A null value falls back to the same default
                // string.
                String storedOrder = sp7.getString("player_order", "ijk,exo,system,vlc");
                if (storedOrder == null) {
                    storedOrder = "ijk,exo,system,vlc";
                }
                String playerOrder = storedOrder;
                boolean isSystemAvailable = Build.VERSION.SDK_INT >= 21;
                // Kotlin split with no limit. Each entry is trimmed and lowercased with
                // Locale.ROOT, so " EXO" becomes exo no matter what the device locale is.
                List<String> parsedOrder = StringsKt.split(playerOrder, new String[]{","}, false, 0);
                Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(parsedOrder, 10));
                for (String entry : parsedOrder) {
                    String lowered = StringsKt.trim(entry).toString().toLowerCase(Locale.ROOT);
                    destination.add(lowered);
                }
                ArrayList arrayList = new ArrayList();
                for (Object obj : destination) {
                    String playerName = (String) obj;
                    // Drops system when the SDK is 21 or higher and drops vlc otherwise. For
                    // example, the default order on SDK 21+ becomes [ijk, exo, vlc].
                    if (!isSystemAvailable ? !Intrinsics.areEqual(playerName, "vlc") : !Intrinsics.areEqual(playerName, "system")) {
                        arrayList.add(obj);
                    }
                }
                String currentPlayer;
                // Maps the stored int back to a name. 0 is system, 1 is ijk, 2 is vlc, 3 is exo,
                // and any other value is treated as ijk.
                switch (AppConfig.sp.getInt("player_type", 0)) {
                    case 0:
                        currentPlayer = "system";
                        break;
                    case 1:
                        currentPlayer = "ijk";
                        break;
                    case 2:
                        currentPlayer = "vlc";
                        break;
                    case 3:
                        currentPlayer = "exo";
                        break;
                    default:
                        currentPlayer = "ijk";
                        break;
                }
                // Steps to the entry after the current player, wrapping at the end. A current
                // player missing from the filtered list restarts at index 0. For example, type 0
                // (system) on SDK 21+ is not listed, so ijk is chosen.
                int nextIndex = arrayList.indexOf(currentPlayer);
                if (nextIndex >= 0) {
                    nextIndex = (nextIndex + 1) % arrayList.size();
                } else {
                    nextIndex = 0;
                }
                // An empty list, such as an order holding only system on SDK 21+, falls back to
                // ijk.
                String nextPlayer = !arrayList.isEmpty() ? (String) arrayList.get(nextIndex) : "ijk";
                int playerType = 1;
                // Name to int: system is 0, exo or exoplayer is 3, and vlc is 2. ijk, unknown
                // names and any failed equals check all store 1.
                switch (nextPlayer.hashCode()) {
                    case -887328209:
                        if (nextPlayer.equals("system")) {
                            playerType = 0;
                            break;
                        }
                        playerType = 1;
                        break;
                    case -442556419:
                        if (nextPlayer.equals("exoplayer")) {
                            playerType = 3;
                            break;
                        }
                        playerType = 1;
                        break;
                    case 100892:
                        if (nextPlayer.equals("exo")) {
                            playerType = 3;
                            break;
                        }
                        playerType = 1;
                        break;
                    case 104298:
                        nextPlayer.equals("ijk");
                        playerType = 1;
                        break;
                    case 116845:
                        if (nextPlayer.equals("vlc")) {
                            playerType = 2;
                            break;
                        }
                        playerType = 1;
                        break;
                    default:
                        playerType = 1;
                        break;
                }
                AppConfig.sp.edit().putInt("player_type", playerType).apply();
                activity.refreshSettingValues();
                return;
            case 14:
                // Cycles decoder_type through 0, 1 and 2. A stored value outside that range still
                // lands in it after the modulo.
                AppConfig.sp.edit().putInt("decoder_type", (AppConfig.sp.getInt("decoder_type", 0) + 1) % 3).apply();
                // Marks the decoder as chosen by hand on every click.
                AppConfig.sp.edit().putBoolean("decoder_type_user_set", true).apply();
                activity.refreshSettingValues();
                return;
            case 15:
                // Starts from MainActivity.defaultAspectRatio instead of reading aspect_ratio
                // directly, then wraps over four values, 0 to 3.
                int nextAspect = (MainActivity.defaultAspectRatio(AppConfig.sp) + 1) % 4;
                AppConfig.sp.edit().putInt("aspect_ratio", nextAspect).apply();
                activity.refreshSettingValues();
                return;
            case 16:
                // Any nonzero stored value becomes 0, and only 0 becomes 1.
                int webviewType = AppConfig.sp.getInt("webview_type", 0) != 0 ? 0 : 1;
                AppConfig.sp.edit().putInt("webview_type", webviewType).apply();
                activity.refreshSettingValues();
                return;
            case 17:
                boolean loadImages = !AppConfig.sp.getBoolean("webview_load_images", false);
                AppConfig.sp.edit().putBoolean("webview_load_images", loadImages).apply();
                activity.refreshSettingValues();
                return;
            case 18:
                // Resets cache times, source caches, ad config and the EPG cache in this order.
                // The toast appears only after all five calls return.
                AppConfig.resetSourceCacheTime();
                AppConfig.resetConfigCacheTime();
                AppConfig.resetSourceCaches();
                AppConfig.clearAdConfig();
                EpgUtils.INSTANCE.clearCache();
                String cleaned = LocaleStrings.localized("缓存已清理，重启后生效", "緩存已清理，重啟後生效", "Cache cleared, restart to apply");
                Toast.makeText(activity, cleaned, Toast.LENGTH_SHORT).show();
                return;
            case 19:
                // Cycles the timeout through 0 -> 3 -> 5 -> 10 -> 15 -> 0
                int nextTimeout;
                // Default 5, so an unset value steps to 10. Any stored value outside the cycle
                // resets to 0.
                switch (AppConfig.sp.getInt("play_timeout_switch_line", 5)) {
                    case 0:
                        nextTimeout = 3;
                        break;
                    case 3:
                        nextTimeout = 5;
                        break;
                    case 5:
                        nextTimeout = 10;
                        break;
                    case 10:
                        nextTimeout = 15;
                        break;
                    case 15:
                        nextTimeout = 0;
                        break;
                    default:
                        nextTimeout = 0;
                        break;
                }
                AppConfig.sp.edit().putInt("play_timeout_switch_line", nextTimeout).apply();
                activity.refreshSettingValues();
                return;
            case 20:
                // Defaults to false, so the first click enables switching channel on timeout.
                boolean switchChannel = !AppConfig.sp.getBoolean("play_timeout_switch_channel", false);
                AppConfig.sp.edit().putBoolean("play_timeout_switch_channel", switchChannel).apply();
                activity.refreshSettingValues();
                return;
            case 21:
                // xWebDownloading blocks a second download while one is running; it is set below before the
                // job is queued.
                if (activity.xWebDownloading) {
                    SharedPreferences sp8 = AppConfig.sp;
                    String saved8 = sp8.getString("app_language", "");
                    if (saved8 == null) {
                        saved8 = "";
                    }
                    String lang4 = saved8;
                    if (lang4.length() == 0) {
                        SharedPreferences sp9 = AppConfig.sp;
                        String fallback9 = sp9.getString("default_language", "zh-CN");
                        lang4 = fallback9 == null ? "zh-CN" : fallback9;
                    }
                    // Traditional text by default; en and any other code replace it below.
                    String downloadingMessage = "正在下載中...";
                    if (!lang4.equals("zh-TW")) {
                        downloadingMessage = lang4.equals("en") ? "Downloading..." : "正在下载中...";
                    }
                    Toast.makeText(activity, downloadingMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                // When x5Ready is set, only a ready message is shown and no download
                // starts.
                if (AppConfig.x5Ready) {
                    SharedPreferences sp10 = AppConfig.sp;
                    String saved10 = sp10.getString("app_language", "");
                    if (saved10 == null) {
                        saved10 = "";
                    }
                    String lang5 = saved10;
                    if (lang5.length() == 0) {
                        SharedPreferences sp11 = AppConfig.sp;
                        String fallback11 = sp11.getString("default_language", "zh-CN");
                        lang5 = fallback11 == null ? "zh-CN" : fallback11;
                    }
                    // Same language resolution as the downloading message above.
                    String readyMessage = "X5內核已就緒";
                    if (!lang5.equals("zh-TW")) {
                        readyMessage = lang5.equals("en") ? "X5 kernel ready" : "X5内核已就绪";
                    }
                    Toast.makeText(activity, readyMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                // xWebDownloading is set before the UI changes and the job is queued, so a quick second click
                // hits the guard above.
                activity.xWebDownloading = true;
                // The title, progress bar and status text are reset before the job is queued, so
                // the job starts from 0 progress and a Connecting status.
                android.widget.TextView textView3 = activity.x5DownloadTitle;
                textView3.setText(LocaleStrings.localized("下载中...", "下載中...", "Downloading..."));
                // The same x5DownloadProgress field is used both as a View, to show it, and as a
                // ProgressBar, to reset it.
                android.view.View view3 = activity.x5DownloadProgress;
                view3.setVisibility(View.VISIBLE);
                android.widget.ProgressBar progressBar = activity.x5DownloadProgress;
                progressBar.setProgress(0);
                android.widget.TextView statusView = activity.x5DownloadStatus;
                statusView.setText(LocaleStrings.localized("正在连接...", "正在連接...", "Connecting..."));
                // The callback holds the activity; the job gets both, plus code 11.
                X5DownloadCallback callback = new X5DownloadCallback(activity);
                // prepare() runs before SettingsExecutor.executor is read on each click.
                SettingsExecutor.prepare();
                SettingsExecutor.executor.execute(new X5DownloadJob(activity, callback, 11));
                return;
            default:
                // Any action value not handled above, including negatives, opens TbsDebugActivity.
                activity.startActivity(new Intent(activity, TbsDebugActivity.class));
                return;
        }
    }
}
