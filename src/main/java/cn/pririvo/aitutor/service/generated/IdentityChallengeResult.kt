/*
 * Immutable challenge result: challenge_id, expires_at kept as a plain string, and a Long
 * retry_after_seconds.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityChallengeResult(
    val challenge_id: String,
    val expires_at: String,
    val retry_after_seconds: Long,
)
