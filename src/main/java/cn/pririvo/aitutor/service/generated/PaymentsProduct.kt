/*
 * Immutable product record pairing a title with cash_cents and micro_points amounts, both held as
 * strings.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsProduct(
    val id: String,
    val title: String,
    val cash_cents: String,
    val micro_points: String
)
