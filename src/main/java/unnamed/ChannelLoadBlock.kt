package unnamed

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import top.fenvevik.mytv.legacy.R
import top.fenvevik.mytv.legacy.activities.MainActivity

/** Task 6's load: the programme on air for the channel the info overlay shows. */
class ChannelLoadBlock(
    private val unused: Any?,
    private val key: String,
    private val name: String,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.channelKey != key) return
        activity.findViewById<TextView>(R.id.current_programme)?.text = activity.programmeFor(name)
    }
}
