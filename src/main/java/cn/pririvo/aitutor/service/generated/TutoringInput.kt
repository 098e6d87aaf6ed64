/*
 * Immutable tutoring request; only profile_id, intent, text and confirmed are required, and every
 * other field defaults to null.
 */
package cn.pririvo.aitutor.service.generated

data class TutoringInput(
    val profile_id: String,
    val task_id: String? = null,
    val intent: String,
    val text: String,
    val attempt: String? = null,
    val teacher_id: String? = null,
    val auxiliary: List<String>? = null,
    val activity: String? = null,
    val review_scope: String? = null,
    val material_ids: List<String>? = null,
    val confirmed: Boolean,
    val learning_grade: Long? = null,
    val learning_term: Long? = null,
    val expected_learning_grade: Long? = null,
    val expected_learning_term: Long? = null,
)
