/*
 * Folds each answer character by character (full-width to half-width, spaces dropped, a few
 * Chinese punctuation marks mapped, ASCII lowercased), then strips outer dollar signs; two answers
 * are equivalent when their folded strings are equal, including when both fold to empty.
 */
package cn.pririvo.aitutor.core.exam

/**
 * 答案等价判定：把全角/半角、空白、部分中文标点折叠后再比较。
 *
 * 只做保真折叠（ASCII 大小写也折），**不**做数学解析：1/2 与 0.5 不等价，
 * "x=2"与"x＝2"（中间分别是 ASCII 等号和全角等号）等价但与"x=3"不等价。
 */
object AnswerNormalizer {
    /** 两个原始答案是否等价（先各自 normalize 再逐字符相等）。 */
    fun equivalent(a: String, b: String): Boolean =
        with(normalize(a)) { isNotEmpty() && this == normalize(b) } ||
            normalize(a).isEmpty() && normalize(b).isEmpty()

    /** 规范化：全角转半角、去掉全部空白、中文标点归一为英文、ASCII 字母转小写，最后去首尾 $。 */
    fun normalize(raw: String): String = buildString(raw.length) {
        for (ch in raw) {
            val c = toHalfWidth(ch)
            if (c.isWhitespace() || Character.isSpaceChar(c)) continue
            append(PUNCTUATION[c] ?: lowerAscii(c))
        }
    }.trim('$')

    // 中文常见标点 → 英文等价，折叠用（保守白名单，不碰 ^_{ 这些数学字符）
    private val PUNCTUATION = mapOf(
        '。' to '.', '、' to ',', '“' to '"', '”' to '"',
        '‘' to '\'', '’' to '\'', '−' to '-',
    )

    /**
     * The full-width block maps down by 0xFEE0, so '！' (U+FF01) becomes '!' (U+0021); the
     * ideographic space becomes a plain space, which normalize then drops.
     */
    private fun toHalfWidth(c: Char): Char = when (c) {
        in '！'..'～' -> (c.code - 0xFEE0).toChar()
        '　' -> ' '
        else -> c
    }

    private fun lowerAscii(c: Char): Char = if (c in 'A'..'Z') c + ('a' - 'A') else c
}
