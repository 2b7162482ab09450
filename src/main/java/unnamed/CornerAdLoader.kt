/*
 * Fetches the image for one corner ad slot and shows it on the main activity, but only while the
 * activity's sourceIndex still equals this loader's slot. The cache read, download, cache write
 * and decode run on the IO dispatcher, and the view updates run back on the caller's context. A
 * shown ad replaces the activity's adTask and posts it on cornerAdHandler. A null image or any
 * exception falls through to MainActivity.rotateCornerAd, guarded by the same slot check.
 */
package unnamed

import android.graphics.Bitmap
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.fenvevik.mytv.legacy.activities.MainActivity
import top.fenvevik.mytv.legacy.data.HttpClient

/**
 * 加载并显示角标广告：
 *
 *   1. 先读缓存 `AppConfig.readAdImageFile(url)`；未命中时 `HttpClient.getBytes(url)` 下载，
 *      下载成功则 `AppConfig.writeAdImageFile(url, bytes)` 写入缓存。
 *   2. 拿到字节后按 400x300 解码为 Bitmap。
 *   3. 广告位仍为当前序号时上屏：设置图片、`CornerAdLayoutHelper.apply` 调整布局、
 *      按 `corner_ad_opacity`（0..100）设置透明度并显示。
 *   4. 取消旧任务（若有），`corner_ad_duration` 秒后执行新的 CornerAdTask。
 *
 * 图片为空或出现异常时，若广告位仍为当前序号则调用 `MainActivity.rotateCornerAd` 轮到下一条。
 */
class CornerAdLoader(
    private val mainActivity: MainActivity,
    private val adSlot: Int,
    private val adUrl: String,
) {
    suspend operator fun invoke() {
        try {
            val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                var bytes = AppConfig.readAdImageFile(adUrl)
                if (bytes == null) {
                    bytes = HttpClient.getBytes(adUrl)
                    if (bytes != null) {
                        // Only a successful download is written to the cache, so a failed fetch
                        // goes back to the network on the next load.
                        AppConfig.writeAdImageFile(adUrl, bytes)
                    }
                }
                if (bytes != null) {
                    MainActivity.decodeScaledAdFileLegacy(400, 300, bytes)
                } else {
                    HttpClient.getLastError()
                    null
                }
            }

            if (bitmap != null) {
                // 广告位已不是当前序号时不显示
                if (adSlot == mainActivity.sourceIndex) {
                    val imageView = mainActivity.cornerAdImage
                    imageView.setImageBitmap(bitmap)
                    CornerAdLayoutHelper.apply(imageView, mainActivity)

                    // opacity -> alpha 0..1
                    val opacity = AppConfig.sp.getInt("corner_ad_opacity", 100)
                        .coerceIn(0, 100)
                    // Example: a stored opacity of 40 gives alpha 0.4, and a stored 150 is first
                    // clamped to 100, giving 1.0.
                    mainActivity.cornerAdImage.alpha = opacity / 100f
                    mainActivity.cornerAdImage.visibility = View.VISIBLE

                    // 取消旧任务后重新计时
                    mainActivity.adTask?.let { mainActivity.cornerAdHandler?.removeCallbacks(it) }
                    // Keeping the new task in adTask lets the next load cancel it before posting
                    // its own. With the default duration of 10 the delay is 10,000 ms.
                    val task = CornerAdTask(adSlot, mainActivity)
                    mainActivity.adTask = task
                    val durationMs = AppConfig.sp.getInt("corner_ad_duration", 10) * 1000L
                    mainActivity.cornerAdHandler?.postDelayed(task, durationMs)
                    // Returning skips the rotate check below. A decoded image for a stale slot
                    // also falls through, but that check fails for the same reason, so nothing
                    // happens.
                    return
                }
            }
        } catch (e: Exception) {
            // 异常与图片为空同样处理
        }
        // decode 失败/异常 → 继续轮播
        if (adSlot == mainActivity.sourceIndex) {
            // A loader whose slot is no longer current does not rotate, so only the loader for the
            // current slot can advance it.
            MainActivity.rotateCornerAd(mainActivity)
        }
    }
}
