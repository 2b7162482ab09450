package top.fenvevik.mytv.legacy.data

import android.util.Xml
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/** The programme guide: an XMLTV document from pref epg_source_url, read as the programme on air per channel name. */
object EpgRepository {
    private val onAir = HashMap<String, String>()

    fun programmeFor(channelName: String): String = synchronized(onAir) { onAir[channelName] } ?: ""

    fun clear() = synchronized(onAir) { onAir.clear() }

    suspend fun fetchEpg(url: String) = withContext(Dispatchers.IO) {
        val xml = HttpClient.get(url) ?: return@withContext
        val names = HashMap<String, String>()
        val found = HashMap<String, String>()
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            var channelId = ""
            var airing = false
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "channel" -> channelId = parser.getAttributeValue(null, "id") ?: ""
                    "display-name" -> names[channelId] = parser.nextText().trim()
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel") ?: ""
                        val start = time.parse(parser.getAttributeValue(null, "start") ?: "")?.time ?: Long.MAX_VALUE
                        val stop = time.parse(parser.getAttributeValue(null, "stop") ?: "")?.time ?: 0L
                        airing = now in start until stop
                    }
                    "title" -> if (airing) found[names[channelId] ?: channelId] = parser.nextText().trim()
                }
            }
        } catch (e: Exception) {
            HttpClient.lastError = e.message ?: "EPG"
        }
        synchronized(onAir) { onAir.putAll(found) }
    }
}
