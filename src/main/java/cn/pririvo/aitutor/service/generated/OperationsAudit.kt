/*
 * Groups eight String fields (actor, action, target object, state and creation time) into one
 * value.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsAudit(
    val id: String,
    val actor_id: String,
    val actor_scope: String,
    val action: String,
    val object_type: String,
    val object_id: String,
    val state: String,
    val created_at: String,
)
