/*
 * Sealed, so a when over a span can cover all three kinds exhaustively.
 */
package cn.pririvo.aitutor.help

/** 一行正文里的一段：普通文字、加粗、行内代码。 */
sealed class HelpSpan {
    data class Text(val text: String) : HelpSpan()

    data class Strong(val text: String) : HelpSpan()

    data class Code(val text: String) : HelpSpan()
}
