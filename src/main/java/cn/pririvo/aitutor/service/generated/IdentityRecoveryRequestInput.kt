/*
 * Holds an identity recovery request whose five fields all default to null.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRecoveryRequestInput(
  val old_phone: String? = null,
  val challenge_id: String? = null,
  val code: String? = null,
  val device_id: String? = null,
  val reference: String? = null,
)
