package cn.pririvo.aitutor.core.materials

/**
 * Cuts streamed Markdown into the blocks that are already closed: those ended by a blank line
 * outside a code fence or a $$ formula. Fed the cumulative text of one reply; a text that does not
 * continue the previous one starts over.
 */
class MarkdownStreamBuffer {
    private var seen = ""
    private var consumed = 0
    private val closed = mutableListOf<String>()

    fun update(text: String): List<String> {
        if (!text.startsWith(seen.substring(0, consumed))) {
            consumed = 0
            closed.clear()
        }
        seen = text
        var fenced = false
        var math = false
        var start = consumed
        var lineStart = consumed
        while (true) {
            // Only finished lines count; the last one may still grow.
            val end = text.indexOf('\n', lineStart)
            if (end < 0) break
            val line = text.substring(lineStart, end)
            if (line.trimStart().startsWith("```") || line.trimStart().startsWith("~~~")) fenced = !fenced
            if (!fenced && line.split("$$").size % 2 == 0) math = !math
            lineStart = end + 1
            if (line.isBlank() && !fenced && !math) {
                val block = text.substring(start, end).trim('\n')
                if (block.isNotBlank()) closed += block
                start = lineStart
                consumed = lineStart
            }
        }
        return closed.toList()
    }
}
