/*
 * Mirrors the four fields of IdentityRebindRequest as a distinct type, so values need explicit
 * conversion between them.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRebindRequestInput(
val old_challenge_id: String,
val old_code: String,
val new_challenge_id: String,
val new_code: String,
)
