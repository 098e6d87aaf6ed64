/*
 * Plain value record for one profile's material, with file details, size, state and timestamps.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Only deleted_at is optional; it defaults to null, so callers may omit it.
 */
data class LearningMaterial(
    val id: String,
    val profile_id: String,
    val filename: String,
    val mime: String,
    val bytes: String,
    val width: Long,
    val height: Long,
    val sha256: String,
    val state: String,
    val created_at: String,
    val deleted_at: String? = null,
)
