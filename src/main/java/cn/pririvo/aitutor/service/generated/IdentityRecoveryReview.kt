/*
 * A review verdict, reference and reason, with all three fields required.
 */
package cn.pririvo.aitutor.service.generated

data class IdentityRecoveryReview (
  val approve: Boolean,
  val reference: String,
  val reason: String,
)
