/*
 * One ticket message, tied to its ticket by ticket_id; all fields are required strings.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsTicketMessage(
    val id: String,
    val ticket_id: String,
    val author_id: String,
    val author_scope: String,
    val body: String,
    val created_at: String,
)
