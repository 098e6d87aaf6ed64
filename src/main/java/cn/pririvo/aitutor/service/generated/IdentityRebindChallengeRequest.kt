/*
 * Holds a phone, a side and a notice flag, with data-class equality, copy and toString.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRebindChallengeRequest(
val phone: String,
val side: String,
val notice_accepted: Boolean,
)
