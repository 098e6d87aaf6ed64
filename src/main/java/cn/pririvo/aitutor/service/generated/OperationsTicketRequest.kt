/*
 * Holds a ticket request in which all seven fields are required, non-null strings.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsTicketRequest(
  val account_id: String,
  val profile_id: String,
  val key: String,
  val category: String,
  val subject: String,
  val body: String,
  val reference_id: String
)
