/*
 * Carries the state of one privacy job tied to a request: kind, stage, attempt count, processed
 * objects and part count, plus timestamps and an error code that default to null.
 */
package cn.pririvo.aitutor.service.generated

data class PrivacyJob(
    val id: String,
    val request_id: String,
    val kind: String,
    val state: String,
    val stage: String,
    val attempts: Long,
    val next_attempt_at: String? = null,
    val waiting_for_objects_until: String? = null,
    val data_erased_at: String? = null,
    val expires_at: String? = null,
    val finished_at: String? = null,
    val processed_objects: Long,
    val part_count: Long,
    val error_code: String? = null,
    val created_at: String,
    val updated_at: String,
)
