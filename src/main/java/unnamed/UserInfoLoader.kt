/*
 * Looks up the device's VIP status using the stored android_id and the MAC address from
 * NetworkUtils, then writes one line of text into the settings screen's settingVipDays field. The
 * success and failure texts come from LocaleStrings. The exception path picks its text by reading
 * the language preferences directly.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import top.fenvevik.mytv.legacy.activities.SettingsActivity
import top.fenvevik.mytv.legacy.data.UserRepository

/**
 * 调用 UserRepository.getUserInfo(androidId, mac) 获取用户信息：
 *   - 成功: settingVipDays 显示 VIP 天数
 *   - 失败: settingVipDays 显示 "获取失败"
 *   - 异常: settingVipDays 按界面语言显示网络错误
 */
class UserInfoLoader(private val settingsActivity: SettingsActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val androidId = AppConfig.sp.getString("android_id", "") ?: ""
            val macAddress = NetworkUtils.getMacAddress(settingsActivity)
            val info = UserRepository.getUserInfo(androidId, macAddress)
            settingsActivity.settingVipDays.text = if (info.success) {
                LocaleStrings.formatVipDays(info.vipDays)
            } else {
                LocaleStrings.localized("获取失败", "獲取失敗", "Load failed")
            }
        } catch (e: Exception) {
            // 未设置界面语言时使用默认语言
            val appLanguage = AppConfig.sp.getString("app_language", "") ?: ""
            // Example: an empty app_language with default_language "zh-TW" gives the traditional
            // Chinese text. Any value other than "en" or "zh-TW" gives simplified Chinese.
            val lang = appLanguage.ifEmpty {
                AppConfig.sp.getString("default_language", "zh-CN") ?: "zh-CN"
            }
            settingsActivity.settingVipDays.text = when (lang) {
                "en" -> "Network error"
                "zh-TW" -> "網絡錯誤"
                else -> "网络错误"
            }
        }
    }
}
