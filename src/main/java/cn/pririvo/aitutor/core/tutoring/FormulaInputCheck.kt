/*
 * Checks user-typed text for formula problems and returns at most one suggested rewrite. inspect
 * masks escaped dollars, then finds math spans. Full-width parentheses inside those spans win over
 * any other issue. Only when there are none does it test delimiter balance and propose appending a
 * closer.
 */
package cn.pririvo.aitutor.core.tutoring

/**
 * Deterministic check of user-typed formulas: full-width parentheses inside math spans and
 * unbalanced $...$, \(...\) or \[...\] delimiters. Escaped \$ is masked out before inspection.
 */
object FormulaInputCheck {

    private val ESCAPED_DOLLAR = Regex("""\\\$""")
    /**
     * Used so that an odd dollar count alone is not flagged, e.g. "costs $5" has no backslash,
     * caret or underscore and passes.
     */
    private val MATH_EVIDENCE = Regex("""[\\^_]""")
    private val FULL_WIDTH_BRACKETS = charArrayOf('（', '）')

    /** One-shot suggestion, or null when the input needs no intervention. */
    fun inspect(text: String): FormulaSuggestion? {
        if (text.isBlank()) return null
        val masked = ESCAPED_DOLLAR.replace(text) { " ".repeat(it.value.length) }
        val mathSpans = mathSpans(masked)
        // Full-width parentheses inside a math span are suggested as ASCII ones.
        val widthHits = masked.indices.filter { index ->
            masked[index] in FULL_WIDTH_BRACKETS && mathSpans.any { index <= it.last && it.first <= index }
        }
        if (widthHits.isNotEmpty()) {
            val suggested = StringBuilder(text).apply {
                widthHits.forEach { index -> setCharAt(index, if (text[index] == '（') '(' else ')') }
            }.toString()
            return FormulaSuggestion(text, suggested, FormulaInputIssue.FULL_WIDTH_DELIMITER_IN_MATH)
        }
        if (delimitersAreUnbalanced(masked)) {
            // The closer belongs to a pair that has more openers than closers: \( is checked
            // before \[, then an odd dollar count; a surplus closer alone gets no suggestion.
            val closer = when {
                occurrences(masked, "\\(") > occurrences(masked, "\\)") -> "\\)"
                occurrences(masked, "\\[") > occurrences(masked, "\\]") -> "\\]"
                masked.count { it == '$' } % 2 == 1 && MATH_EVIDENCE.containsMatchIn(masked) -> "$"
                else -> null
            }
            if (closer != null) {
                return FormulaSuggestion(text, text + closer, FormulaInputIssue.UNBALANCED_MATH_DELIMITER)
            }
        }
        return null
    }

    // windowed returns no windows on text shorter than the needle, so the count is then zero.
    private fun occurrences(masked: String, needle: String): Int =
        masked.windowed(needle.length).count { it == needle }

    private fun mathSpans(masked: String): List<IntRange> {
        val spans = mutableListOf<IntRange>()
        val dollars = masked.indices.filter { masked[it] == '$' }
        // Dollars pair in order, the first with the second and the third with the fourth, and a
        // trailing unpaired one opens no span, e.g. "$a$ $b" spans only a.
        dollars.chunked(2).forEach { pair ->
            if (pair.size == 2) spans += (pair[0] + 1) until pair[1]
        }
        listOf("\\(" to "\\)", "\\[" to "\\]").forEach { (open, close) ->
            var cursor = 0
            while (true) {
                val start = masked.indexOf(open, cursor)
                if (start < 0) break
                val end = masked.indexOf(close, start + open.length)
                if (end < 0) break
                spans += (start + open.length) until end
                // Searching resumes after the closer, so spans of one delimiter kind never
                // overlap.
                cursor = end + close.length
            }
        }
        return spans
    }

    private fun delimitersAreUnbalanced(masked: String): Boolean {
        if (masked.count { it == '$' } % 2 == 1 && MATH_EVIDENCE.containsMatchIn(masked)) return true
        return occurrences(masked, "\\(") != occurrences(masked, "\\)") || occurrences(masked, "\\[") != occurrences(masked, "\\]")
    }
}
