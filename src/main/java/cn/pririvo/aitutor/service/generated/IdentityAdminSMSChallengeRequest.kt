/*
 * Carries only a phone string, the sole field of an admin SMS challenge request.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminSMSChallengeRequest(
    val phone: String
)
