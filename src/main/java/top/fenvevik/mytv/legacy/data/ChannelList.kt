package top.fenvevik.mytv.legacy.data

/** One channel: its name, its lines (one URL each) and the group it was listed under. */
data class Channel(val name: String, val urlList: List<String>, val groupName: String = "")

data class ChannelGroup(val name: String, val channels: List<Channel>, val isLocked: Boolean = false)

data class ChannelList(val groups: List<ChannelGroup>) {
    val totalCount: Int get() = groups.sumOf { it.channels.size }
}
