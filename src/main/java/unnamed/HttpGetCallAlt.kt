package unnamed

import top.fenvevik.mytv.legacy.data.HttpClient

/**
 * 以 GET 请求 url，返回响应文本（失败时为 null）。
 */
class HttpGetCallAlt(private val url: String) {
    /**
     * Runs in the caller's coroutine context; no dispatcher switch happens here.
     */
    suspend operator fun invoke(): String? = HttpClient.get(url)
}
