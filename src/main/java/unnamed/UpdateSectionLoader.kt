/*
 * Fetches the update info and stores its version, download address and notes on the settings
 * screen. It then labels the update row by comparing that version with the one the screen's
 * version row shows.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import top.fenvevik.mytv.legacy.activities.SettingsActivity
import top.fenvevik.mytv.legacy.data.AppUpdateRepository

/** Fills the update section: the latest version, its download address and notes. */
class UpdateSectionLoader(private val activity: SettingsActivity, private val unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val info = AppUpdateRepository.getUpdateInfo()
        activity.updateVersion = info.version
        activity.updateDownloadUrl = info.downloadUrl
        activity.updateDescription = info.description
        activity.settingUpdate.text = when {
            // An empty version means the check failed, so it is tested before any comparison.
            info.version.isEmpty() -> LocaleStrings.localized("检查失败", "檢查失敗", "Check failed")
            SettingsActivity.compareVersions(info.version, activity.settingVersion.text.toString()) > 0 ->
                LocaleStrings.localized("发现新版本 ", "發現新版本 ", "New version ") + info.version
            else -> LocaleStrings.localized("已是最新版本", "已是最新版本", "Latest version")
        }
    }
}
