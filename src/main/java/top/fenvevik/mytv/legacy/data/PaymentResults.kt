package top.fenvevik.mytv.legacy.data

/** A package on sale: days of membership for a price. */
data class Package(
    val id: Int,
    val name: String,
    val days: Int,
    val price: String,
    val originalPrice: String?,
    val description: String?,
    val features: List<String>,
)

data class PayType(val type: String, val name: String)

data class PackagesResult(
    val enabled: Boolean,
    val packages: List<Package>?,
    val payTypes: List<PayType>?,
    val cardPlatformUrl: String?,
    val error: String? = null,
)

data class OrderResult(
    val success: Boolean,
    val orderNo: String? = null,
    val payUrl: String? = null,
    val qrCodeUrl: String? = null,
    val webViewUrl: String? = null,
    val qrcodeContent: String? = null,
    val amount: String? = null,
    val expiredAt: String? = null,
    val error: String? = null,
)

data class CheckOrderResult(
    val success: Boolean,
    val orderNo: String? = null,
    val status: String? = null,
    val statusText: String? = null,
    val isPaid: Boolean = false,
    val redeemCode: String? = null,
    val userExpiresAt: String? = null,
    val error: String? = null,
)
