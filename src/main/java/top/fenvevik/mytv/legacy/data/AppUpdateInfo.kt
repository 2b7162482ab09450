/*
 * Holds one update check result: version, download link, notes, force flag, cache lifetime, cache
 * origin.
 */
package top.fenvevik.mytv.legacy.data

data class AppUpdateInfo(
    val version: String = "",
    val downloadUrl: String = "",
    val description: String = "",
    val forceUpdate: Boolean = false,
    val cacheHours: Int = 0,
    val fromCache: Boolean = false
)
