package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import top.fenvevik.mytv.legacy.net.SourceCacheStore;

/** App-wide settings: the prefs file {@code mytv_legacy} and the bundled assets/config.json. */
public final class AppConfig {
    public static SharedPreferences sp;
    public static JSONObject config;
    private static Context appContext;
    /** The X5 web kernel is installed and ready. */
    public static boolean x5Ready;
    /** The theme was changed on the settings screen. */
    public static boolean themeChanged;
    /** The region and ISP picked in the region dialog (prefs selected_region, selected_isp). */
    public static String selectedRegion = "";
    public static String selectedIsp = "";
    public static String backendUrl = "";
    /** Further backend addresses tried in turn after backend_url. */
    public static String backupUrl1 = "";
    public static String backupUrl2 = "";
    public static String androidId = "";
    /** Request headers for the streams, one "Name: value" a line (pref custom_headers). */
    public static String customHeaders = "";
    public static String customUserAgent = "";
    public static String sourceType = "";

    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = app;
        sp = app.getSharedPreferences("mytv_legacy", Context.MODE_PRIVATE);
        try (InputStream input = app.getAssets().open("config.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            config = new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            config = new JSONObject();
        }
        backendUrl = sp.getString("backend_url", config.optString("backend_url", ""));
        backupUrl1 = config.optString("backup_url_1", "");
        backupUrl2 = config.optString("backup_url_2", "");
        customHeaders = sp.getString("custom_headers", "");
        customUserAgent = sp.getString("custom_user_agent", "");
        sourceType = sp.getString("source_type", "");
        selectedRegion = sp.getString("selected_region", "");
        selectedIsp = sp.getString("selected_isp", "");
        androidId = sp.getString("android_id", "");
        if (androidId.isEmpty()) {
            String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            androidId = id == null ? "" : id;
            sp.edit().putString("android_id", androidId).apply();
        }
    }

    public static String getAppLanguage() {
        String lang = sp.getString("app_language", "");
        if (lang == null || lang.length() == 0) lang = sp.getString("default_language", "zh-CN");
        return lang == null ? "zh-CN" : lang;
    }

    public static String getLanguageDisplayName(String code) {
        return "zh-TW".equals(code) ? "繁體中文" : "en".equals(code) ? "English" : "简体中文";
    }

    public static String getUiTheme() {
        return sp.getString("ui_theme", "modern");
    }

    public static int getDecoderType() {
        return sp.getInt("decoder_type", 0);
    }

    public static boolean isIflytekVoiceEnabled() {
        return sp.getBoolean("iflytek_voice_enabled", false);
    }

    public static boolean isRegionSelectEnabled() {
        return sp.getBoolean("region_select_enabled", config.optBoolean("region_select_enabled", true));
    }

    public static String getProvince() {
        return selectedRegion;
    }

    public static String getCity() {
        return selectedIsp;
    }

    public static void resetSourceCacheTime() {
        sp.edit().putLong("source_cache_last_update", 0L).apply();
    }

    public static void resetConfigCacheTime() {
        sp.edit().putLong("config_cache_last_update", 0L).apply();
    }

    /** Deletes the stored source bodies. */
    public static void resetSourceCaches() {
        java.io.File[] files = new java.io.File(appContext.getFilesDir(), "mytv_cache").listFiles();
        if (files != null) for (java.io.File file : files) file.delete();
    }

    public static void clearAdConfig() {
        sp.edit().remove("corner_ad_images").apply();
    }

    /** A setting from the prefs, else from assets/config.json, else def. */
    public static int configInt(String key, int def) {
        return sp.getInt(key, config.optInt(key, def));
    }

    public static boolean isCornerAdEnabled() {
        return sp.getBoolean("corner_ad_enabled", config.optBoolean("corner_ad_enabled", false));
    }

    /** The corner-ad image addresses, a JSON array of strings. */
    public static String getCornerAdImages() {
        return sp.getString("corner_ad_images", config.optString("corner_ad_images", "[]"));
    }

    public static int getCornerAdWidth() {
        return configInt("corner_ad_width", 160);
    }

    public static int getCornerAdHeight() {
        return configInt("corner_ad_height", 90);
    }

    public static int getCornerAdMarginX() {
        return configInt("corner_ad_margin_x", 20);
    }

    public static int getCornerAdMarginY() {
        return configInt("corner_ad_margin_y", 20);
    }

    /** Seconds before the corner ad shows. */
    public static int getCornerAdDelay() {
        return configInt("corner_ad_delay", 0);
    }

    /** The cached body of a source, while pref source_cache_time (ms) has not passed since it was stored. */
    public static String getCachedSource(String url) {
        long age = System.currentTimeMillis() - sp.getLong("source_cache_last_update", 0L);
        if (age < 0 || age >= sp.getLong("source_cache_time", 3600000L)) return null;
        return SourceCacheStore.read(sp, sourceKey(url), null);
    }

    public static void putCachedSource(String url, String body) {
        SourceCacheStore.write(sp, sourceKey(url), body);
        sp.edit().putLong("source_cache_last_update", System.currentTimeMillis()).apply();
    }

    private static String sourceKey(String url) {
        return "source_cache_" + Integer.toHexString(url.hashCode());
    }
}
