/*
 * Bundles an old phone, a single challenge id and code pair, a device id and a reference, all as
 * strings.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRecoveryRequest(
val old_phone: String,
val challenge_id: String,
val code: String,
val device_id: String,
val reference: String,
)
