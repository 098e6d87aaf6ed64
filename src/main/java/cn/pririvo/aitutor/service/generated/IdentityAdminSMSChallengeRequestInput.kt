/*
 * Repeats the single phone field of IdentityAdminSMSChallengeRequest as a separate input type.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityAdminSMSChallengeRequestInput(
    val phone: String
)
