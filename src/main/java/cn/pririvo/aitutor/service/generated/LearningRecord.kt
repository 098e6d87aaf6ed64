/*
 * Immutable record of one learning item that links profile, task and run ids, with its status-like
 * fields and timestamps kept as plain strings.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Keeps two Long counters, its own revision and task_revision, and deleted_at defaults to null
 * when omitted.
 */
data class LearningRecord(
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
)
