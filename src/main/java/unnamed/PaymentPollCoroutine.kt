/*
 * Checks an order's payment state about once a second and stops at the first paid result or after
 * 60 rounds. On success it dismisses the activity's pay dialog before calling onPaymentSuccess.
 * attempt is a field, so invoking the same instance again resumes from the count the previous run
 * left behind.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import top.fenvevik.mytv.legacy.activities.PackageSelectActivity
import top.fenvevik.mytv.legacy.data.PaymentRepository

/**
 * 轮询订单支付状态：最多 60 次，每次等待后调用 PaymentRepository.checkOrder(orderNumber, androidId)。
 * 已支付时关闭支付对话框并调用 PackageSelectActivity.onPaymentSuccess，然后结束。
 * 单次查询的异常被忽略，次数用完后结束。
 */
class PaymentPollCoroutine(
    private val orderNumber: String,
    private val pollActivity: PackageSelectActivity,
) : suspend (CoroutineScope) -> Unit {
    private val maxAttempts = 60
    private var attempt = 0

    override suspend fun invoke(scope: CoroutineScope) {
        while (attempt < maxAttempts) {
            // The wait comes before each query, so the first check happens one second after the
            // start.
            delay(1000L)
            try {
                val androidId = AppConfig.sp.getString("android_id", "") ?: ""
                val result = PaymentRepository.checkOrder(orderNumber, androidId)
                if (result.isPaid) {
                    pollActivity.payDialog?.dismiss()
                    pollActivity.onPaymentSuccess()
                    return
                }
            } catch (e: Exception) {
                // 单次查询失败不打断循环
            }
            // A check that errors and a check that is unpaid both count toward the 60-round limit.
            attempt++
        }
    }
}
