/*
 * Routes a settings click by the id fixed at construction and casts target to match it. Id 6 needs
 * a TextView and runs RegionSelectLoader on the activity's scope. Id 7 needs a Dialog, closes it
 * and fetches the update. Any other id does nothing.
 */
package unnamed

import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.fenvevik.mytv.legacy.activities.SettingsActivity
import top.fenvevik.mytv.legacy.data.HttpClient
import top.fenvevik.mytv.legacy.net.UpdateApkFile

/**
 * Settings buttons by id: 6 opens the region dialog for the region text given, 7 closes the update
 * dialog given, downloads the update and hands it to the installer.
 */
class ButtonClickListener(private val activity: SettingsActivity, private val target: Any, private val id: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            6 -> activity.scope.launch { RegionSelectLoader(activity, target as TextView)() }
            7 -> {
                (target as Dialog).dismiss()
                Toast.makeText(activity, LocaleStrings.localized("正在下载更新...", "正在下載更新...", "Downloading update..."), Toast.LENGTH_SHORT).show()
                activity.scope.launch {
                    val file = File(activity.cacheDir, UpdateApkFile.filename(activity))
                    // The fetch and the write run on the IO dispatcher and give true only when
                    // bytes arrived and were written to the cache file. A null fetch gives false
                    // and shows the failure toast instead of installing.
                    val saved = withContext(Dispatchers.IO) {
                        HttpClient.getBytes(activity.updateDownloadUrl)?.let { file.writeBytes(it); true } ?: false
                    }
                    if (saved) SettingsActivity.installApk(activity, file)
                    else Toast.makeText(activity, LocaleStrings.localized("下载失败", "下載失敗", "Download failed"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
