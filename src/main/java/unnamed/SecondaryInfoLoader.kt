package unnamed

import android.view.View
import kotlinx.coroutines.CoroutineScope
import top.fenvevik.mytv.legacy.activities.SettingsActivity
import top.fenvevik.mytv.legacy.data.PaymentRepository

/** Shows the buy-package row only while the backend sells packages, with how many are on sale. */
class SecondaryInfoLoader(private val activity: SettingsActivity, private val unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = PaymentRepository.getPackages()
        val count = result.packages?.size ?: 0
        activity.btnBuyPackage.visibility = if (result.enabled && count > 0) View.VISIBLE else View.GONE
        activity.btnBuyPackageHint.text = LocaleStrings.localized("$count 个套餐可选", "$count 個套餐可選", "$count packages")
    }
}
