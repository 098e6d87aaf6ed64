/*
 * Accepts a refund request where only order_id and reason are required; the rest default to null.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsRefundRequestInput(
    val account_id: String? = null,
    val order_id: String,
    val key: String? = null,
    val requested_by: String? = null,
    val amount: String? = null,
    val `final`: Boolean? = null,
    val reason: String,
)
