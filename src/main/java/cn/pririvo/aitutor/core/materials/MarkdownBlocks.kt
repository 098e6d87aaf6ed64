package cn.pririvo.aitutor.core.materials

import cn.pririvo.aitutor.skill.api.ContentBlock
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.AttributeProvider
import org.commonmark.renderer.html.HtmlRenderer

/** The HTML that fills the renderer document's {{CONTENT}}, and the blocks that could not be shown. */
data class MarkdownDocument(val html: String, val errors: List<String>)

/** Turns content blocks into the HTML of the lesson document. */
object MarkdownBlocks {
    private val extensions = listOf(TablesExtension.create(), StrikethroughExtension.create())
    private val parser = Parser.builder().extensions(extensions).build()
    // Raw HTML in Markdown is shown as text, never run; a link keeps its target only without a
    // scheme or with a web or mail one, so a script link never runs either.
    private val renderer = HtmlRenderer.builder().extensions(extensions).escapeHtml(true)
        .attributeProviderFactory { AttributeProvider { _, tagName, attributes ->
            val scheme = linkScheme.find(attributes["href"].orEmpty())?.value?.lowercase()
            if (tagName == "a" && scheme != null && scheme !in setOf("http:", "https:", "mailto:")) attributes["href"] = ""
        } }.build()
    private val linkScheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

    // Characters and line starts that Markdown or a formula would read as syntax.
    private val syntax = Regex("""[\\`*_#>\[\]!|$<&~]|^\s*([-+=]+|\d+[.)])(\s|$)|^ {4}""", RegexOption.MULTILINE)
    private val assetId = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,199}")

    /** Escapes text for XML and HTML content and attribute values. */
    fun escape(value: String): String = buildString {
        value.forEach {
            when (it) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(it)
            }
        }
    }

    /** True when the text reads the same shown as plain text as rendered as Markdown. */
    fun isPlainText(text: String): Boolean = !syntax.containsMatchIn(text)

    fun render(blocks: List<ContentBlock>): MarkdownDocument {
        val errors = mutableListOf<String>()
        val html = blocks.joinToString("\n") { block ->
            when (block) {
                is ContentBlock.Text -> "<section class=\"text\">${renderer.render(parser.parse(block.markdown))}</section>"
                is ContentBlock.Math -> if (block.display) {
                    "<div class=\"math display\">\\[${escape(block.latex)}\\]</div>"
                } else {
                    "<span class=\"math inline\">\\(${escape(block.latex)}\\)</span>"
                }
                is ContentBlock.Image -> if (assetId.matches(block.assetId)) {
                    "<figure><img src=\"/asset/${block.assetId}\" alt=\"${escape(block.caption)}\"><figcaption>${escape(block.caption)}</figcaption></figure>"
                } else {
                    errors += "Invalid image asset"
                    "<p>${escape(block.caption)}</p>"
                }
                is ContentBlock.Table -> {
                    // Every row must have exactly one cell per header.
                    if (block.headers.isEmpty() || block.rows.any { it.size != block.headers.size }) errors += "Invalid table"
                    "<table><thead><tr>" + block.headers.joinToString("") { "<th>${escape(it)}</th>" } + "</tr></thead><tbody>" +
                        block.rows.joinToString("") { row -> "<tr>" + row.joinToString("") { "<td>${escape(it)}</td>" } + "</tr>" } +
                        "</tbody></table>"
                }
            }
        }
        return MarkdownDocument(html, errors)
    }
}
