/*
 * Immutable tutoring run record; timestamps stay unparsed strings.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Only error_code, teacher_id and started_at may be null; each defaults to null.
 */
data class TutoringRun(
    val stage: String,
    val id: String,
    val profile_id: String,
    val task_id: String,
    val quote_id: String,
    val skill_version_id: String,
    val model_id: String,
    val status: String,
    val error_code: String? = null,
    val teacher_id: String? = null,
    val task_revision: Long,
    val started_at: String? = null,
    val deadline: String,
    val created_at: String,
    val updated_at: String,
)
