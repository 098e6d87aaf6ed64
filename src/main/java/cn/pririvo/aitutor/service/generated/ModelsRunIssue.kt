/*
 * Describes one issue in a run: location, reason, codes, call index, retry number and creation
 * time, with every field required.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsRunIssue(
    val id: String,
    val run_id: String,
    val phase: String,
    val node: String,
    val reason: String,
    val error_code: String,
    val verdict_code: String,
    val call_index: Long,
    val retry_number: Long,
    val created_at: String,
)
