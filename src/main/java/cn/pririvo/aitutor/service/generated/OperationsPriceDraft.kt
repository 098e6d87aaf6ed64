/*
 * Price draft record with its review fields: snapshot, state and timestamps are all plain,
 * non-nullable Strings.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsPriceDraft(
    val id: String,
    val price_id: String,
    val snapshot: String,
    val state: String,
    val requested_by: String,
    val reviewed_by: String,
    val review_reason: String,
    val created_at: String,
    val updated_at: String,
)
