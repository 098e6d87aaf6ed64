/*
 * Immutable challenge request where purpose is required and dev_only defaults to null.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityChallengeRequest(
    val phone: String,
    val device_id: String,
    val purpose: String,
    val notice_accepted: Boolean,
    val dev_only: Boolean? = null,
)
