/*
 * Carries teacher_id, reason, expected_revision and an optional auxiliary list defaulting to null.
 */
package cn.pririvo.aitutor.service.generated

data class TutoringTeacherChangeInput(
    val teacher_id: String,
    val auxiliary: List<String>? = null,
    val reason: String,
    val expected_revision: Long,
)
