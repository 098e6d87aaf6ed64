/*
 * Pairs a challenge id with a code twice, once for the old side and once for the new.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRebindRequest(
val old_challenge_id: String,
val old_code: String,
val new_challenge_id: String,
val new_code: String,
)
