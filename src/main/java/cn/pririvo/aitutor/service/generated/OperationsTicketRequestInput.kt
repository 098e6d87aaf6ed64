/*
 * Ticket input that requires only category, subject and body; the other four fields default to
 * null.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsTicketRequestInput(
  val account_id: String? = null,
  val profile_id: String? = null,
  val key: String? = null,
  val category: String,
  val subject: String,
  val body: String,
  val reference_id: String? = null
)
