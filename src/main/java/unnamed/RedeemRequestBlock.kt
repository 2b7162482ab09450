/*
 * Fills the redeem screen's account and status lines. The account line shows at once from the
 * stored android_id. The status line then waits on a user lookup by that id and the MAC address,
 * and shows the remaining VIP days, a load-failure note, or a network-error note if the lookup
 * throws.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import top.fenvevik.mytv.legacy.activities.RedeemCodeActivity
import top.fenvevik.mytv.legacy.data.UserRepository

/** Shows the device's membership on the redeem screen when it opens. */
class RedeemRequestBlock(private val activity: RedeemCodeActivity, private val unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val androidId = AppConfig.sp.getString("android_id", "") ?: ""
        // Longer ids are cut to 16 characters; a missing id leaves only the label.
        activity.accountText.text = LocaleStrings.localized("账号: ", "賬號: ", "Account: ") + androidId.take(16)
        activity.statusText.text = try {
            val info = UserRepository.getUserInfo(androidId, NetworkUtils.getMacAddress(activity))
            if (info.success) LocaleStrings.localized("会员剩余: ", "會員剩餘: ", "VIP left: ") + LocaleStrings.formatVipDays(info.vipDays)
            else LocaleStrings.localized("获取失败", "獲取失敗", "Load failed")
        } catch (e: Exception) {
            LocaleStrings.localized("网络错误", "網絡錯誤", "Network error")
        }
    }
}
