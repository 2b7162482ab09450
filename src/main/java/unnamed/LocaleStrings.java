/*
 * Picks one of three ready translations by AppConfig's language code. "zh-TW" and "en" select
 * their own text, and any other code, null included, falls back to simplified Chinese. The helpers
 * below wrap fixed words and numbers in that choice.
 */
package unnamed;

/** Chooses the text of the app's language: pref app_language, else default_language, else zh-CN. */
public final class LocaleStrings {
    public static String localized(String zhCN, String zhTW, String en) {
        String lang = AppConfig.getAppLanguage();
        return "zh-TW".equals(lang) ? zhTW : "en".equals(lang) ? en : zhCN;
    }

    public static String onText() {
        return localized("开", "開", "On");
    }

    public static String offText() {
        return localized("关", "關", "Off");
    }

    public static String defaultText() {
        return localized("默认", "默認", "Default");
    }

    public static String formatVipDays(int days) {
        return localized(days + " 天", days + " 天", days + " days");
    }

    public static String countdownMessage(int seconds) {
        return localized("请 " + seconds + " 秒后再试", "請 " + seconds + " 秒後再試", "Try again in " + seconds + "s");
    }
}
