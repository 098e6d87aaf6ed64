/*
 * Bundles integer width and height with float left, right, top, bottom edges.
 */
package cn.pririvo.aitutor.learning

internal data class VisibleSlice(
    val width: Int,
    val height: Int,
    val left: Float,
    val right: Float,
    val top: Float,
    val bottom: Float,
)
