package cn.pririvo.aitutor.core.materials

import cn.pririvo.aitutor.skill.api.ContentBlock

/** Splits Markdown so tables show as native tables and the rest as native text where it can. */
object NativeMarkdownParts {
    private val formula = Regex("""\$\$[\s\S]+?\$\$|\$[^$\n]+\$|\\\([\s\S]+?\\\)|\\\[[\s\S]+?\\]""")
    private val image = Regex("""!\[[^\]]*]\([^)]*\)""")
    private val delimiterRow = Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$""")
    private val fence = Regex("""^\s{0,3}(```|~~~)""")

    /** Formulas need the document view; native text would show their source. */
    fun requiresFormulaView(markdown: String): Boolean = formula.containsMatchIn(markdown)

    fun hasImage(markdown: String): Boolean = image.containsMatchIn(markdown)

    /** GitHub-style tables outside code fences become Table blocks; the text between stays Text. */
    fun split(markdown: String): List<ContentBlock> {
        val lines = markdown.lines()
        val parts = mutableListOf<ContentBlock>()
        val text = mutableListOf<String>()
        fun flush() {
            if (text.joinToString("\n").isNotBlank()) parts += ContentBlock.Text(text.joinToString("\n").trim('\n'))
            text.clear()
        }
        var fenced = false
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            if (fence.containsMatchIn(line)) fenced = !fenced
            val headers = cells(line)
            if (!fenced && '|' in line && index + 1 < lines.size && delimiterRow.matches(lines[index + 1]) &&
                cells(lines[index + 1]).size == headers.size
            ) {
                flush()
                index += 2
                val rows = mutableListOf<List<String>>()
                while (index < lines.size && lines[index].isNotBlank() && '|' in lines[index]) {
                    // Short rows are padded and long rows cut to the header count.
                    val row = cells(lines[index])
                    rows += List(headers.size) { row.getOrElse(it) { "" } }
                    index++
                }
                parts += ContentBlock.Table(headers, rows)
                continue
            }
            text += line
            index++
        }
        flush()
        return parts
    }

    // Splits a table line on pipes that are not escaped, without the outer pipes.
    private fun cells(line: String): List<String> {
        val cells = mutableListOf<String>()
        val cell = StringBuilder()
        var escaped = false
        line.trim().removePrefix("|").forEach { c ->
            when {
                escaped -> { cell.append(if (c == '|') "|" else "\\$c"); escaped = false }
                c == '\\' -> escaped = true
                c == '|' -> { cells += cell.toString().trim(); cell.clear() }
                else -> cell.append(c)
            }
        }
        if (cell.isNotBlank() || !line.trim().endsWith("|")) cells += cell.toString().trim()
        return cells
    }
}
