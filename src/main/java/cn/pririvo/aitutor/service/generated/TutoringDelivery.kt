/*
 * Immutable tutoring delivery record tied to run, profile, task and teacher ids; bill_id is null
 * unless given.
 */
package cn.pririvo.aitutor.service.generated

data class TutoringDelivery(
    val id: String,
    val run_id: String,
    val profile_id: String,
    val task_id: String,
    val content: String,
    val text: String,
    val teacher_id: String,
    val usage_known: Boolean,
    val bill_id: String? = null,
    val created_at: String,
)
