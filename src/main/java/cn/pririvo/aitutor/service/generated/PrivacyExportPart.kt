/*
 * Records one numbered part of a privacy export request, with its SHA-256 digest, size and state.
 */
package cn.pririvo.aitutor.service.generated

data class PrivacyExportPart(
    val id: String,
    val request_id: String,
    val part: Long,
    val name: String,
    val sha256: String,
    val bytes: Long,
    val state: String,
    val created_at: String,
)
