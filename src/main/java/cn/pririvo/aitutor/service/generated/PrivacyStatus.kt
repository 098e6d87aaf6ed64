/*
 * Holds one privacy request's status record as immutable values, with no logic of its own.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Timestamps stay as unparsed strings, and parts and retained may be null, which differs from an
 * empty list.
 */
data class PrivacyStatus(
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
    val parts: List<PrivacyExportPart>?,
    val retained: List<String>?,
)
