/*
 * Carries a refund request in which every field, including the key, must be supplied.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsRefundRequest(
    val account_id: String,
    val order_id: String,
    val key: String,
    val requested_by: String,
    val amount: String,
    val `final`: Boolean,
    val reason: String,
)
