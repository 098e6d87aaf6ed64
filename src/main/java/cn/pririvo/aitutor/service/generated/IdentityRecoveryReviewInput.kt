/*
 * Review input where approve may be null; reference and reason are required.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRecoveryReviewInput(
  val approve: Boolean? = null,
  val reference: String,
  val reason: String,
)
