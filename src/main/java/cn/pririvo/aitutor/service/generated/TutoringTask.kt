/*
 * Immutable tutoring task record; timestamps stay unparsed strings.
 */
package cn.pririvo.aitutor.service.generated

/**
 * parent_id, learning_grade and learning_term are the only optional fields, each defaulting to
 * null.
 */
data class TutoringTask(
    val id: String,
    val profile_id: String,
    val parent_id: String? = null,
    val intent: String,
    val stage: String,
    val learning_grade: Long? = null,
    val learning_term: Long? = null,
    val teacher_id: String,
    val skill_version_id: String,
    val original: String,
    val revision: Long,
    val status: String,
    val created_at: String,
    val updated_at: String,
)
