/*
 * Carries a redeem outcome, and its defaults describe an unsuccessful result with no data.
 */
package top.fenvevik.mytv.legacy.data

data class RedeemResult(
    val success: Boolean = false,
    val message: String? = null,
    val vipDays: Int = 0,
    val expiresAt: String? = null,
    val error: String? = null
)
