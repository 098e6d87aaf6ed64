/*
 * Holds one refund record as an immutable value; amounts, state and timestamps stay plain strings
 * that nothing here parses or checks.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsRefund(
    val id: String,
    val account_id: String,
    val order_id: String,
    val amount: String,
    val cash_cents: String,
    val `final`: Boolean,
    val state: String,
    val requested_by: String,
    val approved_by: String,
    val reason: String,
    val review_reason: String,
    val created_at: String,
    val updated_at: String,
)
