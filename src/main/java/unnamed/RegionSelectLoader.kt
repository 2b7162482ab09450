/*
 * Only the HTTP request moves to the IO dispatcher; the toasts, inflation and dialog calls run on
 * the caller's context, so callers must invoke this where UI calls are allowed. Data flows from
 * the JSON response into two string lists that back the spinners. The confirm button writes the
 * choice into the AppConfig fields, the preferences and the caller's TextView. Parse errors and
 * missing views inside the try end in a failure toast rather than propagating.
 */
package unnamed

import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.fenvevik.mytv.legacy.R
import top.fenvevik.mytv.legacy.activities.SettingsActivity
import top.fenvevik.mytv.legacy.data.HttpClient

/**
 * 地区选择对话框：
 *   1. Toast "正在获取地区列表..."
 *   2. GET {backend_url}/api/get_region_list.php
 *   3. 失败/`success=false`/列表为空 → Toast 提示
 *   4. 使用 `dialog_region_select` 构造 AlertDialog，两个 Spinner 填入
 *      provinces/isps，恢复上次选中项（AppConfig.selectedRegion / selectedIsp）
 *   5. 确认按钮保存所选地区与运营商并更新 regionTextView
 */
class RegionSelectLoader(
    private val settingsActivity: SettingsActivity,
    private val regionTextView: TextView,
) {
    suspend operator fun invoke() {
        try {
            Toast.makeText(
                settingsActivity,
                "正在获取地区列表...",
                Toast.LENGTH_SHORT
            ).show()

            // A missing config, a missing backend_url key or an empty value all fall back to the
            // built-in default host.
            val backendHost = AppConfig.config?.optString("backend_url", "")
                ?.takeIf { it.isNotEmpty() } ?: "https://backend.example"
            val regionUrl = "$backendHost/api/get_region_list.php"

            val response = withContext(Dispatchers.IO) { HttpClient.get(regionUrl) }
            // Null and empty responses are handled alike, before any JSON parsing is tried.
            if (response.isNullOrEmpty()) {
                Toast.makeText(settingsActivity, "获取地区列表失败", Toast.LENGTH_SHORT).show()
                return
            }

            // Text that is not JSON throws here, and the catch block reports it with the exception
            // message.
            val json = JSONObject(response)
            // A response with no success field counts as a failure.
            if (!json.optBoolean("success", false)) {
                val error = json.optString("error", "未知错误")
                Toast.makeText(settingsActivity, "获取地区列表失败：$error", Toast.LENGTH_SHORT).show()
                return
            }

            val provincesArray: JSONArray? = json.optJSONArray("provinces")
            val ispsArray: JSONArray? = json.optJSONArray("isps")
            // Requiring both lists to be non-empty keeps the confirm handler from reading a null
            // selectedItem from an empty spinner.
            if (provincesArray == null || provincesArray.length() == 0 ||
                ispsArray == null || ispsArray.length() == 0
            ) {
                Toast.makeText(settingsActivity, "地区列表为空", Toast.LENGTH_SHORT).show()
                return
            }

            val provinces = mutableListOf<String>()
            // getString turns non-string entries such as numbers into text and keeps array order,
            // so spinner positions match list indexes.
            for (i in 0 until provincesArray.length()) provinces.add(provincesArray.getString(i))
            val isps = mutableListOf<String>()
            for (i in 0 until ispsArray.length()) isps.add(ispsArray.getString(i))

            val dialogView = settingsActivity.layoutInflater
                .inflate(R.layout.dialog_region_select, null)
            NetworkUtils.applyScale(dialogView, settingsActivity.resources)

            val spinnerProvince =
                dialogView.findViewById<Spinner>(R.id.spinner_region)!!
            val spinnerIsp = dialogView.findViewById<Spinner>(R.id.spinner_isp)!!
            val btnConfirm = dialogView.findViewById<Button>(R.id.btn_region_confirm)!!

            val provAdapter = ArrayAdapter(settingsActivity, R.layout.spinner_region_item, provinces).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            spinnerProvince.adapter = provAdapter
            val ispAdapter = ArrayAdapter(settingsActivity, R.layout.spinner_region_item, isps).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            spinnerIsp.adapter = ispAdapter

            // 恢复上次保存的选中项
            if (AppConfig.selectedRegion.isNotEmpty()) {
                // Example: with provinces [A, B, C] and a saved region B, the spinner starts at
                // position 1. A saved value missing from the new list leaves the spinner on its
                // default position.
                provinces.indexOf(AppConfig.selectedRegion).takeIf { it >= 0 }?.let { spinnerProvince.setSelection(it) }
            }
            if (AppConfig.selectedIsp.isNotEmpty()) {
                isps.indexOf(AppConfig.selectedIsp).takeIf { it >= 0 }?.let { spinnerIsp.setSelection(it) }
            }

            val dialog = AlertDialog.Builder(settingsActivity)
                .setView(dialogView)
                .setCancelable(true)
                .create()

            btnConfirm.setOnClickListener {
                // The casts hold because both adapters are built from String lists.
                val selectedProvince = spinnerProvince.selectedItem as String
                val selectedIsp = spinnerIsp.selectedItem as String

                AppConfig.selectedRegion = selectedProvince
                AppConfig.selectedIsp = selectedIsp
                // The in-memory fields change at once, while apply writes the two preference keys
                // asynchronously.
                AppConfig.sp.edit().putString("selected_region", selectedProvince).putString("selected_isp", selectedIsp).apply()
                regionTextView.text = "$selectedProvince $selectedIsp"

                Toast.makeText(
                    settingsActivity,
                    "地区已保存: $selectedProvince $selectedIsp",
                    Toast.LENGTH_SHORT
                ).show()

                dialog.dismiss()
            }

            dialog.setOnShowListener {
                // Focus moves to the province spinner only once the dialog is visible.
                spinnerProvince.requestFocus()
            }
            dialog.show()

            NetworkUtils.applyDialogScale(dialog, settingsActivity.resources)

        } catch (e: Exception) {
            // If e.message is null, the string template inserts the text "null".
            Toast.makeText(settingsActivity, "获取地区列表失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
