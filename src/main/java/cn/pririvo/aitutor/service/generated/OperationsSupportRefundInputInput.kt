/*
 * Refund request fields; account, order, reason and reference are required, the other four default
 * to null.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsSupportRefundInputInput(
    val account_id: String,
    val order_id: String,
    val key: String? = null,
    val requested_by: String? = null,
    val amount: String? = null,
    val final: Boolean? = null,
    val reason: String,
    val reference: String,
)
