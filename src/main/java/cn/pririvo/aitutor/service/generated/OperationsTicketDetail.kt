/*
 * Same fields as OperationsTicket plus a messages list, which is nullable yet has no default, so
 * callers must pass it.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsTicketDetail(
    val id: String,
    val account_id: String,
    val profile_id: String,
    val category: String,
    val subject: String,
    val reference_id: String,
    val state: String,
    val assigned_to: String,
    val created_at: String,
    val updated_at: String,
    val messages: List<OperationsTicketMessage>?,
)
