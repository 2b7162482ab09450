/*
 * Dispatches a configuration fetch to ConfigRepository by mode and returns its result.
 */
package unnamed

import android.util.Log
import top.fenvevik.mytv.legacy.data.ConfigRepository

/**
 * 按模式获取配置任务
 * mode=0: 广告配置
 * mode=2: 面板刷新模式，同步失败时仅记录日志
 * 其他: 获取配置
 */
internal suspend fun ConfigFetchTask(mode: Int): Any? {
    return when (mode) {
        0 -> ConfigRepository.fetchAdConfig()
        1 -> ConfigRepository.fetchConfig()
        2 -> {
            try {
                ConfigRepository.fetchConfig()
            } catch (e: Exception) {
                Log.e("MainActivity", "面板刷新模式：同步后台配置失败", e)
            }
        }
        else -> ConfigRepository.fetchConfig()
    }
}
