/*
 * Immutable render job with a Long attempt count; next_attempt_at and error_code are nullable and
 * default to null when omitted.
 */
package cn.pririvo.aitutor.service.generated

data class LearningRenderJob(
    val attempts: Long,
    val next_attempt_at: String? = null,
    val error_code: String? = null,
    val id: String,
    val profile_id: String,
    val run_id: String,
    val record_id: String,
    val state: String,
    val created_at: String
)
