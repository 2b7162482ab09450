/*
 * Creates an order for the package and pay type given, shows its web or QR pay dialog, and polls
 * the order as the activity's job.
 */
package unnamed

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.launch
import top.fenvevik.mytv.legacy.activities.PackageSelectActivity
import top.fenvevik.mytv.legacy.data.Package
import top.fenvevik.mytv.legacy.data.PaymentRepository

/**
 * A pay type button (0 alipay, 1 wechat, 2 qqpay): creates the order, shows its web or QR pay
 * dialog, and polls the order as the activity's job.
 */
class PackageClickListener(private val activity: PackageSelectActivity, private val pkg: Package, private val payType: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        activity.payTypeDialog?.dismiss()
        // payType indexes these three names, so only 0 to 2 are valid.
        val type = listOf("alipay", "wechat", "qqpay")[payType]
        val androidId = AppConfig.sp.getString("android_id", "") ?: ""
        activity.scope.launch {
            val order = PaymentRepository.createOrder(pkg.id, type, androidId)
            val orderNo = order.orderNo
            if (!order.success || orderNo == null) {
                Toast.makeText(activity, order.error ?: "", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val amount = order.amount ?: pkg.price
            val webUrl = order.webViewUrl
            if (webUrl != null) activity.showWebPayDialog(pkg, webUrl, orderNo, amount)
            else activity.showQrCodePayDialog(pkg, order.qrCodeUrl ?: order.qrcodeContent ?: order.payUrl ?: "", orderNo, amount)
            // The previous job is cancelled before it is replaced, so an earlier order stops being
            // polled.
            activity.job?.cancel()
            activity.job = activity.scope.launch { PaymentPollCoroutine(orderNo, activity)(this) }
        }
    }
}
