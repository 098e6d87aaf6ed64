/*
 * Produces task titles: sanitize keeps a trimmed raw title of 1 to 14 characters, otherwise
 * fallback uses the stem's first 20 characters.
 */
package cn.pririvo.aitutor.core.tutoring

/**
 * 题目标题的领域内后备规则。
 */
object TaskTitles {
    const val MAX_TITLE_LENGTH = 14

    private const val NAMELESS_TITLE = "未命名题目"

    fun fallback(stem: String): String = stem.trim().take(20).ifBlank { NAMELESS_TITLE }

    fun sanitize(
        raw: String,
        stem: String,
    ): String = raw.trim().takeIf { it.isNotEmpty() && it.length <= MAX_TITLE_LENGTH } ?: fallback(stem)
}
