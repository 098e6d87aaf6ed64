/*
 * Has the same three fields as IdentityRebindChallengeRequest but is a separate type, so values
 * need explicit conversion between them.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRebindChallengeRequestInput(
val phone: String,
val side: String,
val notice_accepted: Boolean,
)
