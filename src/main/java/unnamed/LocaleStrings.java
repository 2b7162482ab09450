package unnamed;

/** Chooses the text of the app's language: pref app_language, else default_language, else zh-CN. */
public final class LocaleStrings {
    public static String pick(String zhCN, String zhTW, String en) {
        String lang = AppConfig.sp.getString("app_language", "");
        if (lang == null || lang.length() == 0) lang = AppConfig.sp.getString("default_language", "zh-CN");
        return "zh-TW".equals(lang) ? zhTW : "en".equals(lang) ? en : zhCN;
    }
}
