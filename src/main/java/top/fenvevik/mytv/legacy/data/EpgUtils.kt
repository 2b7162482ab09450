package top.fenvevik.mytv.legacy.data

/** Programme guide housekeeping. */
object EpgUtils {
    /** Forgets the programmes loaded so far; the guide loads again with the next list. */
    fun clearCache() = EpgRepository.clear()
}
