/*
 * Versioned token limits for routing and verification, each with an initial and a retry value; the
 * update metadata is optional.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsTokenThresholds(
    val version: String,
    val routing_initial: Long,
    val routing_retry: Long,
    val verification_initial: Long,
    val verification_retry: Long,
    val updated_at: String? = null,
    val updated_by: String? = null,
)
