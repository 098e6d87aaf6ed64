/*
 * Bill amounts as digit strings, with the rounding quantum defaulting to "1".
 */
package cn.pririvo.aitutor.service

data class Bill(
    val id: String,
    val amount: String,
    val reversed: String,
    val createdAt: String,
    val roundingQuantum: String = "1",
)
