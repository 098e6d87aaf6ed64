/*
 * Matches IdentityChallengeRequest except purpose may be omitted, defaulting to null like
 * dev_only.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityChallengeRequestInput(
    val phone: String,
    val device_id: String,
    val purpose: String? = null,
    val notice_accepted: Boolean,
    val dev_only: Boolean? = null,
)
