/*
 * Audits an actor's action on a target, keeping before and after states.
 */
package cn.pririvo.aitutor.service.generated

data class IdentitySecurityAudit (
  val id: String,
  val actor_id: String,
  val target_id: String,
  val action: String,
  val reason: String,
  val before_state: String,
  val after_state: String,
  val created_at: String,
)
