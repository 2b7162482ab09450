package top.fenvevik.mytv.legacy.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.AppConfig

/** The user's membership on the backend: VIP days by device, and redeeming a code for more. */
object UserRepository {
    data class UserInfo(val success: Boolean, val vipDays: Int = 0, val expiresAt: String? = null)

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    suspend fun getUserInfo(androidId: String, macAddress: String): UserInfo = withContext(Dispatchers.IO) {
        val response = HttpClient.get(
            "${AppConfig.backendUrl}/api/get_user_info.php?device_id=${encode(androidId)}&mac=${encode(macAddress)}"
        ) ?: throw IllegalStateException(HttpClient.lastError)
        val json = JSONObject(response)
        val data = json.optJSONObject("data")
        if (json.optInt("code", 0) != 200 || data == null) UserInfo(false)
        else UserInfo(true, data.optInt("vip_days", 0), data.optString("expires_at", null))
    }

    suspend fun redeem(code: String, androidId: String): RedeemResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code).put("device_id", androidId).toString()
        val response = HttpClient.post("${AppConfig.backendUrl}/api/redeem.php", body)
            ?: return@withContext RedeemResult(error = HttpClient.lastError)
        val json = JSONObject(response)
        val data = json.optJSONObject("data")
        if (json.optInt("code", 0) != 200) RedeemResult(message = json.optString("msg", ""))
        else RedeemResult(true, json.optString("msg", ""), data?.optInt("vip_days", 0) ?: 0, data?.optString("expires_at", null))
    }
}
