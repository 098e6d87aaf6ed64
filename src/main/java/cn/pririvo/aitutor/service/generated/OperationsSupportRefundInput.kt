/*
 * Support refund input: `final` is a Boolean, and every other field, including amount, is a
 * required String.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsSupportRefundInput(
    val account_id: String,
    val order_id: String,
    val key: String,
    val requested_by: String,
    val amount: String,
    val `final`: Boolean,
    val reason: String,
    val reference: String,
)
