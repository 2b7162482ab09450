/*
 * Wraps the payment backend's HTTP API: it loads the package list, creates orders and polls order
 * status. Every public call tries the addresses from getBackendUrls in order. An empty reply or an
 * exception moves on to the next address, while a JSON reply whose code is not 200 ends the call
 * at once with the server's message. When an order reply has no QR content, a second request goes
 * to its mapi_url, and the link found there is resolved against that URL. The object holds no
 * mutable state, and each public call runs on Dispatchers.Default.
 */
package top.fenvevik.mytv.legacy.data

import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppConfig

/**
 * 支付仓库
 */
object PaymentRepository {
    private const val TAG = "PaymentRepository"

    /**
     * 清理字符串：去空白、处理null
     */
    internal fun cleanString(value: String?): String? {
        if (value == null) return null
        val cleaned = value.trim()
        // Blank text and the literal text "null" both count as absent, so callers can use one ?:
        // check for missing, blank and null-valued JSON fields.
        return if (cleaned.isEmpty() || cleaned == "null") null else cleaned
    }

    /**
     * 从 code_url 中提取 text= 后面的内容
     */
    private fun extractQrcodeContentFromCodeUrl(codeUrl: String): String {
        val textMarker = "text="
        val startIndex = codeUrl.indexOf(textMarker)
        // With no text= marker, the whole code URL is returned unchanged as the payment content.
        if (startIndex < 0) return codeUrl

        // 提取 text= 之后的内容
        val afterText = codeUrl.substring(startIndex + textMarker.length)
        // The value runs up to the next & or to the end and is then URL-decoded as UTF-8. For
        // example, "a?text=ab%20c&size=2" gives "ab c". If decoding fails, as with a stray %, the
        // raw text is kept.
        val ampIndex = afterText.indexOf("&")
        val rawContent = if (ampIndex >= 0) afterText.substring(0, ampIndex) else afterText
        
        // URL 解码
        return try {
            URLDecoder.decode(rawContent, "UTF-8")
        } catch (e: Exception) {
            rawContent
        }
    }

    /**
     * 从 mapi.php 的响应中提取支付内容（二维码 URL 或支付页面 URL）
     */
    internal fun fetchQrcodeContentFromMapi(mapiUrl: String?): String? {
        // A null or blank URL returns null without making any request.
        val cleanMapiUrl = cleanString(mapiUrl) ?: return null
        
        val response = HttpClient.get(
            cleanMapiUrl,
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36",
            mapOf("Accept" to "application/json,text/plain,*/*")
        )
        
        // The requested URL is passed on so that relative links in the reply can be resolved
        // against it.
        val result = extractQrcodeContentFromMapiResponse(response, cleanMapiUrl)
        HttpClient.lastError // 可以记录错误
        return result
    }

    /**
     * 获取后台地址
     */
    internal fun getBackendUrls(): List<String> {
        // The main address comes first, then the two backups, and callers try them in that order.
        // If all three are filtered out, every public call returns the no-backend error without
        // sending a request.
        val rawUrls = listOf(
            AppConfig.backendUrl,
            AppConfig.backupUrl1,
            AppConfig.backupUrl2
        )
        // 过滤空字符串和 example.com 的占位地址
        return rawUrls.filter { it.isNotEmpty() && !it.contains("example.com") }
    }

    /**
     * 将相对地址解析为基于 mapi 地址的完整地址
     */
    private fun resolvePaymentContent(raw: String?, mapiUrl: String?): String? {
        val content = cleanString(raw) ?: return null
        val mapi = cleanString(mapiUrl)

        // Content that already carries a scheme is absolute. With no mapi URL there is nothing to
        // resolve against. In both cases the content is returned as is.
        if (content.contains("://")) return content
        if (mapi == null) return content

        // The base is the mapi URL up to "/mapi.php". If that text is absent, the whole mapi URL,
        // query included, becomes the base.
        val base = mapi.substringBefore("/mapi.php")
        // Protocol-relative content such as "//cdn/x" takes the scheme of the base, or http if the
        // base has none.
        if (content.startsWith("//")) return "${base.substringBefore("://", "http")}:$content"
        // A leading ./ is dropped, so "./q.png" and "q.png" resolve the same way.
        val path = content.removePrefix("./")
        return when {
            // Paths starting with / are appended to the full base, not to the host root. Other
            // paths are joined with exactly one slash. So with a base ending in "/p", both
            // "/q.png" and "q.png" end in "/p/q.png".
            path.startsWith("/") -> base + path
            else -> base.trimEnd('/') + "/" + path.trimStart('/')
        }
    }

    /**
     * 从 mapi.php 响应中提取支付链接
     */
    private fun extractQrcodeContentFromMapiResponse(
        response: String?,
        requestedUrl: String? = null
    ): String? {
        // A blank body returns null. A body that is not a JSON object throws inside the try and
        // also yields null.
        val body = cleanString(response) ?: return null
        return try {
            val json = JSONObject(body)

            // The first non-blank of qrcode, payurl, qr_code and url wins. Only when all of them
            // are absent is code_url used, with its text= value pulled out.
            val raw = listOf("qrcode", "payurl", "qr_code", "url")
                .firstNotNullOfOrNull { field -> cleanString(json.optString(field, null)) }
                ?: cleanString(json.optString("code_url", null))?.let { extractQrcodeContentFromCodeUrl(it) }

            resolvePaymentContent(raw, requestedUrl)
        } catch (e: Exception) {
            val preview = if (body.length > 120) body.substring(0, 120) else body
            null
        }
    }

    /**
     * 创建订单
     */
    suspend fun createOrder(
        packageId: Int,
        payType: String,
        deviceId: String
    ): OrderResult = withContext(Dispatchers.Default) {
        // Each backend is tried in turn. An empty reply or any exception, such as malformed JSON
        // or a missing required field, moves on to the next backend. A reply with a code other
        // than 200 returns at once with its message.
        val urls = getBackendUrls()
        
        if (urls.isEmpty()) {
            return@withContext OrderResult(
                success = false,
                error = "没有可用的后台地址"
            )
        }

        for (backendUrl in urls) {
            try {
                val url = "$backendUrl/api/create_order.php"
                
                // The order parameters are sent as a JSON body to create_order.php.
                val require = JSONObject().apply {
                    put("package_id", packageId)
                    put("pay_type", payType)
                    put("device_id", deviceId)
                }.toString()

                val response = HttpClient.post(url, require)

                if (response == null || response.isEmpty()) {
                    continue
                }

                val json = JSONObject(response)

                // A missing code counts as 0, so a reply without one is treated as a server-side
                // refusal and is not retried elsewhere.
                val code = json.optInt("code", 0)
                if (code != 200) {
                    val msg = json.optString("msg", "创建订单失败")
                    return@withContext OrderResult(
                        success = false,
                        error = msg
                    )
                }

                // data, order_no and amount are required. If any is missing, getJSONObject or
                // getString throws, and the next backend is tried even though this one answered.
                val data = json.getJSONObject("data")
                val orderNo = data.getString("order_no")
                // A JSON null for qrcode_content is checked separately so that it never reaches
                // the result as text.
                val qrcodeContent = if (data.has("qrcode_content") && !data.isNull("qrcode_content")) {
                    cleanString(data.optString("qrcode_content", null))
                } else {
                    null
                }

                // Without direct QR content, a second blocking request goes to mapi_url. If that
                // lookup yields null, the order still succeeds with no QR content.
                val resolvedQrcodeContent = qrcodeContent
                    ?: fetchQrcodeContentFromMapi(data.optString("mapi_url", null))


                return@withContext OrderResult(
                    success = true,
                    orderNo = data.getString("order_no"),
                    payUrl = data.optString("pay_url", null),
                    qrCodeUrl = data.optString("qr_code_url", null),
                    webViewUrl = data.optString("web_pay_url", null),
                    qrcodeContent = resolvedQrcodeContent,
                    amount = data.getString("amount"),
                    expiredAt = data.optString("expired_at", null)
                )
            } catch (e: Exception) {
                continue
            }
        }

        // This is reached only when every backend gave an empty reply or threw.
        return@withContext OrderResult(
            success = false,
            error = "网络错误"
        )
    }

    /**
     * 检查订单状态
     */
    suspend fun checkOrder(
        orderNo: String,
        deviceId: String
    ): CheckOrderResult = withContext(Dispatchers.Default) {
        // The failover rules match createOrder: empty replies and exceptions try the next backend,
        // and a non-200 code returns immediately.
        val urls = getBackendUrls()
        
        if (urls.isEmpty()) {
            return@withContext CheckOrderResult(
                success = false,
                error = "没有可用的后台地址"
            )
        }

        for (backendUrl in urls) {
            try {
                // The order number and device id are placed in the query string exactly as given.
                val url = "$backendUrl/api/check_order.php" +
                        "?order_no=$orderNo&device_id=$deviceId"

                val response = HttpClient.get(url)

                if (response == null || response.isEmpty()) {
                    continue
                }

                val json = JSONObject(response)
                val code = json.optInt("code", 0)
                
                if (code != 200) {
                    return@withContext CheckOrderResult(
                        success = false,
                        error = json.optString("msg", "查询失败")
                    )
                }

                val data = json.getJSONObject("data")
                // status, status_text and is_paid are required, while the redeem code and user
                // expiry are optional.
                return@withContext CheckOrderResult(
                    success = true,
                    orderNo = data.getString("order_no"),
                    status = data.getString("status"),
                    statusText = data.getString("status_text"),
                    isPaid = data.getBoolean("is_paid"),
                    redeemCode = data.optString("redeem_code", null),
                    userExpiresAt = data.optString("user_expires_at", null)
                )
            } catch (e: Exception) {
                continue
            }
        }

        return@withContext CheckOrderResult(
            success = false,
            error = "网络错误"
        )
    }

    /**
     * 获取套餐列表
     */
    suspend fun getPackages(): PackagesResult = withContext(Dispatchers.Default) {
        // Package loading follows the same failover rules as the other calls.
        val urls = getBackendUrls()
        
        if (urls.isEmpty()) {
            return@withContext PackagesResult(
                enabled = false,
                packages = null,
                payTypes = null,
                cardPlatformUrl = null,
                error = "没有可用的后台地址"
            )
        }

        for (backendUrl in urls) {
            try {
                val url = "$backendUrl/api/get_packages.php"

                val response = HttpClient.get(url)

                if (response == null || response.isEmpty()) {
                    continue
                }

                val json = JSONObject(response)
                val code = json.optInt("code", 0)
                
                if (code != 200) {
                    // Even on a non-200 reply, the enabled flag is read from data when it is
                    // present, defaulting to false.
                    val data = json.optJSONObject("data")
                    val enabled = data?.optBoolean("enabled", false) ?: false
                    return@withContext PackagesResult(
                        enabled = enabled,
                        packages = null,
                        payTypes = null,
                        cardPlatformUrl = null,
                        error = json.optString("msg", "未知错误")
                    )
                }

                val data = json.getJSONObject("data")
                val enabled = data.optBoolean("enabled", false)
                
                // A disabled payment feature is a normal result with no error, not a failure.
                if (!enabled) {
                    return@withContext PackagesResult(
                        enabled = false,
                        packages = null,
                        payTypes = null,
                        cardPlatformUrl = null,
                        error = null
                    )
                }

                // 解析套餐
                val packagesArray = data.optJSONArray("packages") ?: JSONArray()
                // A missing packages or pay_types array gives an empty list, and a package without
                // a features array gets an empty feature list.
                val packagesList = mutableListOf<Package>()
                for (i in 0 until packagesArray.length()) {
                    val pkgJson = packagesArray.getJSONObject(i)
                    val featuresArray = pkgJson.optJSONArray("features")
                    val featuresList = mutableListOf<String>()
                    if (featuresArray != null) {
                        for (j in 0 until featuresArray.length()) {
                            featuresList.add(featuresArray.getString(j))
                        }
                    }
                    // id, name, days and price are required for every package. One malformed entry
                    // throws and discards the whole reply in favour of the next backend.
                    packagesList.add(
                        Package(
                            id = pkgJson.getInt("id"),
                            name = pkgJson.getString("name"),
                            days = pkgJson.getInt("days"),
                            price = pkgJson.getString("price"),
                            originalPrice = pkgJson.optString("original_price", null),
                            description = pkgJson.optString("description", null),
                            features = featuresList
                        )
                    )
                }
                
                // 解析支付方式
                val payTypesArray = data.optJSONArray("pay_types") ?: JSONArray()
                val payTypesList = mutableListOf<PayType>()
                for (i in 0 until payTypesArray.length()) {
                    // Both type and name are required for each payment method. A missing one drops
                    // this backend's reply.
                    val ptJson = payTypesArray.getJSONObject(i)
                    payTypesList.add(
                        PayType(
                            type = ptJson.getString("type"),
                            name = ptJson.getString("name")
                        )
                    )
                }

                return@withContext PackagesResult(
                    enabled = true,
                    packages = packagesList,
                    payTypes = payTypesList,
                    cardPlatformUrl = data.optString("card_platform_url", null)
                )
            } catch (e: Exception) {
                continue
            }
        }

        // This is reached only when every backend failed to give a usable reply.
        return@withContext PackagesResult(
            enabled = false,
            packages = null,
            payTypes = null,
            cardPlatformUrl = null,
            error = "网络错误"
        )
    }
}
