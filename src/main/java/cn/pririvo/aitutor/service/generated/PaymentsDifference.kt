/*
 * Immutable record of an expected-versus-actual mismatch within a scope for one account and
 * business, with all values held as strings.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsDifference(
    val id: String,
    val account_id: String,
    val business_id: String,
    val scope: String,
    val expected: String,
    val actual: String,
    val reason: String,
    val state: String,
    val created_at: String
)
