/*
 * Holds thirteen String fields covering request, review and batch; only expires_at may be null,
 * and amount is kept as text.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsGrant(
    val id: String,
    val account_id: String,
    val amount: String,
    val reason: String,
    val evidence: String,
    val expires_at: String?,
    val requested_by: String,
    val reviewed_by: String,
    val review_reason: String,
    val state: String,
    val batch_id: String,
    val created_at: String,
    val updated_at: String,
)
