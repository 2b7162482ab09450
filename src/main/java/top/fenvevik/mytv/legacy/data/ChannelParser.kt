package top.fenvevik.mytv.legacy.data

/**
 * Parses the channel-list text a source serves: M3U (`#EXTM3U`, `#EXTINF` with `group-title` and the
 * name after the last comma) or plain `name,url` lines under `group,#genre#` headers (a header
 * `group,#genre#,locked` marks a locked group). Lines of one name in one group make one Channel.
 */
object ChannelParser {
    fun parse(text: String?): ChannelList? {
        if (text.isNullOrBlank()) return null
        val groups = LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>()
        val locked = HashSet<String>()
        fun add(group: String, name: String, url: String) {
            if (name.isEmpty() || url.isEmpty()) return
            groups.getOrPut(group) { LinkedHashMap() }.getOrPut(name) { ArrayList() }.let { if (url !in it) it.add(url) }
        }
        val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.first().startsWith("#EXTM3U")) {
            var group = ""
            var name = ""
            for (line in lines) {
                if (line.startsWith("#EXTINF")) {
                    group = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                    name = line.substringAfterLast(',').trim()
                } else if (!line.startsWith("#")) {
                    add(group, name, line)
                    name = ""
                }
            }
        } else {
            var group = ""
            for (line in lines) {
                val parts = line.split(',').map { it.trim() }
                if (parts.size >= 2 && parts[1] == "#genre#") {
                    group = parts[0]
                    if (parts.getOrNull(2) == "locked") locked.add(group)
                } else if (parts.size >= 2) {
                    add(group, parts[0], line.substringAfter(',').trim())
                }
            }
        }
        return ChannelList(groups.map { (group, channels) ->
            ChannelGroup(group, channels.map { Channel(it.key, it.value, group) }, group in locked)
        })
    }
}
