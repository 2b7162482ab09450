/*
 * Fetches the packages on sale and stores the whole result on the activity. It fills the cards
 * only when sales are enabled and the list is non-empty.
 */
package unnamed

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import top.fenvevik.mytv.legacy.activities.PackageSelectActivity
import top.fenvevik.mytv.legacy.data.PaymentRepository

/** Loads the packages on sale into the package screen's cards. */
class PackageLoader(private val activity: PackageSelectActivity, private val unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = PaymentRepository.getPackages()
        activity.packagesResult = result
        val packages = result.packages
        if (result.enabled && !packages.isNullOrEmpty()) {
            activity.populatePackages(packages)
        } else {
            // Otherwise a toast shows the repository's error, or the generic no-packages text when
            // no error is set.
            Toast.makeText(activity, result.error ?: LocaleStrings.localized("暂无可购买的套餐", "暫無可購買的套餐", "No packages on sale"),
                Toast.LENGTH_SHORT).show()
        }
    }
}
