/*
 * Support ticket record; every field, timestamps included, is a required non-null string with no
 * default.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsTicket(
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
)
