/*
 * Immutable run record with status, result and error code; ticket fields default to null, while
 * the nullable issues and calls lists have no default and must be passed explicitly.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsFailureCase(
    val run_id: String,
    val model_id: String,
    val model: String,
    val status: String,
    val result: String,
    val error_code: String,
    val teacher_id: String,
    val created_at: String,
    val ticket_id: String? = null,
    val ticket_state: String? = null,
    val issues: List<ModelsRunIssue>?,
    val calls: List<ModelsFailureCall>?
)
