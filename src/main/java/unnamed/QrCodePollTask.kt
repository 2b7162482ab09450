/*
 * Shows the loading view, fetches the image bytes on the IO dispatcher and decodes them. It then
 * shows either the bitmap or the error view; the view changes run outside the IO block.
 */
package unnamed

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.fenvevik.mytv.legacy.data.HttpClient

/** Loads the pay QR image into the QR dialog, showing its loading and error states. */
class QrCodePollTask(
    private val loading: View,
    private val error: View,
    private val image: ImageView,
    private val dialogView: View,
    private val url: String,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        val bytes = withContext(Dispatchers.IO) { HttpClient.getBytes(url) }
        // A failed fetch and bytes that cannot be decoded both leave bitmap null and show the
        // error view.
        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        loading.visibility = View.GONE
        if (bitmap != null) image.setImageBitmap(bitmap) else error.visibility = View.VISIBLE
    }
}
