/*
 * Yields the pieces of input that lie between successive matches from the sequence's getNextMatch
 * function, like a split. nextState caches one computed piece, so repeated hasNext calls don't
 * advance, while next consumes the piece and resets the state. The last piece runs from the end of
 * the previous match to the end of input, and a positive limit caps the number of pieces.
 */
package unnamed

/**
 * 按 RegexSequence.getNextMatch 把 input 切成若干段的只读迭代器，每段以 IntRange 返回。
 */
class RegexMatchIterator(
    private val matcher: RegexSequence,
) : Iterator<IntRange> {
    /**
     * -1：尚未计算下一项；0：已结束；1：下一项已就绪。
     */
    private var nextState: Int = -1

    /**
     * 当前段的起点。
     */
    private var matchEnd = matcher.startIndex.coerceIn(0, matcher.input.length)

    /**
     * 下次查找的起点；-1 表示尾段已给出。
     */
    private var nextSearchIndex: Int = matchEnd

    /**
     * [hasNext]/[next] 要返回的下一段。
     */
    private var currentRange: IntRange? = null

    /**
     * 已切出的段数，用于 limit 限制。
     */
    private var matchCount = 0

    /**
     * 在 hasNext/next 前调用，计算下一段。
     */
    private fun computeNext() {
        val searchIndex = nextSearchIndex
        if (searchIndex < 0) {
            // 已走到终点 → 进 done 态
            nextState = 0
            currentRange = null
        } else {
            val sequence = matcher
            val limit = sequence.limit
            val nextMatch = sequence.getNextMatch

            // Example: with limit 2, the first call sets matchCount to 1 and searches. The second
            // call sets it to 2 and returns the remainder without searching, so there are two
            // pieces in all.
            if (limit > 0 && ++matchCount >= limit) {
                // 达到段数上限：剩余部分作为尾段
                currentRange = IntRange(matchEnd, sequence.input.lastIndex)
                nextSearchIndex = -1
            } else if (searchIndex > sequence.input.length) {
                // 查找位置已超出 input：剩余部分作为尾段
                currentRange = IntRange(matchEnd, sequence.input.lastIndex)
                nextSearchIndex = -1
            } else {
                val result = nextMatch.invoke(sequence.input, nextSearchIndex)
                if (result != null) {
                    val start = result.first
                    val len = result.second
                    // Example: for input "a,b" with a match at index 1 of length 1 and matchEnd 0,
                    // this yields 0..0 and moves matchEnd to 2. The next call then finds no match
                    // and yields 2..2.
                    currentRange = matchEnd until start
                    matchEnd = start + len          // 下一段起点
                    // 空匹配时前移一位，避免原地反复匹配
                    nextSearchIndex = matchEnd + (if (len == 0) 1 else 0)
                } else {
                    // When matchEnd equals input.length this range is empty, so input that ends in
                    // a match still yields an empty trailing piece.
                    currentRange = IntRange(matchEnd, sequence.input.lastIndex)
                    nextSearchIndex = -1
                }
            }
            nextState = 1
        }
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) computeNext()
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) computeNext()
        if (nextState == 0) throw kotlin.NoSuchElementException()
        // currentRange is non-null here because every branch assigns it before nextState is set to
        // 1.
        val res = currentRange!!
        currentRange = null
        nextState = -1
        return res
    }
}
