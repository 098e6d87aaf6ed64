/*
 * Repeats every LearningRecord field, then adds an optional revision history and an evidence_valid
 * flag.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Has no type link to LearningRecord, so converting between them copies each field by hand;
 * revisions has no default and must be passed, even as null.
 */
data class LearningRecordDetail(
    val id: String,
    val profile_id: String,
    val task_id: String,
    val run_id: String,
    val kind: String,
    val stage: String,
    val subject: String,
    val status: String,
    val evidence_class: String,
    val source: String,
    val revision: Long,
    val task_revision: Long,
    val created_at: String,
    val deleted_at: String? = null,
    val revisions: List<LearningRevision>?,
    val evidence_valid: Boolean,
)
