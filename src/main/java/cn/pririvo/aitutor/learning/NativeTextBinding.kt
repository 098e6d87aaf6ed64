/*
 * Bundles the source, colour and pixel size so NativeMarkdownText can compare them by value.
 */
package cn.pririvo.aitutor.learning

internal data class NativeTextBinding(
    val source: String,
    val color: Int,
    val size: Float
)
