package unnamed

import android.view.View
import kotlinx.coroutines.launch
import top.fenvevik.mytv.legacy.activities.RedeemCodeActivity
import top.fenvevik.mytv.legacy.data.UserRepository

/**
 * The redeem keypad by id: 4, 7-11 and 0-3 type the digits 0 to 9 (as the buttons btn_0 to btn_9),
 * 5 deletes the last digit, 6 sends the code; three refusals lock input for a minute.
 */
class KeypadClickListener(private val activity: RedeemCodeActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            5 -> if (!activity.countingDown && activity.inputCode.isNotEmpty()) {
                activity.inputCode = activity.inputCode.dropLast(1)
                activity.refreshCodeDisplay()
            }
            6 -> redeem()
            else -> activity.appendDigit(DIGITS[id].toString())
        }
    }

    private fun redeem() {
        if (activity.countingDown) return
        val code = activity.inputCode
        if (code.isEmpty()) {
            activity.messageText.text = LocaleStrings.localized("请输入授权码", "請輸入授權碼", "Enter redeem code")
            return
        }
        activity.messageText.text = LocaleStrings.localized("正在验证...", "正在驗證...", "Checking...")
        activity.scope.launch {
            val result = UserRepository.redeem(code, AppConfig.sp.getString("android_id", "") ?: "")
            if (result.success) {
                activity.statusText.text = LocaleStrings.formatVipDays(result.vipDays)
                activity.messageText.text = result.message ?: ""
                activity.inputCode = ""
                activity.refreshCodeDisplay()
            } else {
                activity.messageText.text = result.message ?: result.error ?: ""
                if (++activity.retryCount >= 3) RedeemCodeActivity.startCountdown(activity)
            }
        }
    }

    private companion object {
        /** The digit of each id; 5 and 6 are the delete and send keys. */
        val DIGITS = intArrayOf(6, 7, 8, 9, 0, -1, -1, 1, 2, 3, 4, 5)
    }
}
