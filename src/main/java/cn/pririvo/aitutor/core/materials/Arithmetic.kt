/*
 * Tree of one-variable expressions: x, constants, and binary nodes holding an operator string.
 */
package cn.pririvo.aitutor.core.materials

sealed interface Arithmetic {
    data object X : Arithmetic
    data class Constant(val value: Double) : Arithmetic
    data class Binary(
        val operator: String,
        val left: Arithmetic,
        val right: Arithmetic,
    ) : Arithmetic
}
