/*
 * Records the result of one case in a run, linked by run_id and case_id, with a status and cost
 * fields. The reason, started_at and finished_at fields default to null.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationCaseResult(
    val id: String,
    val run_id: String,
    val case_id: String,
    val status: String,
    val reason: String? = null,
    val output: Any?,
    val calls: Any?,
    val costs: Any?,
    val skill_hash: String,
    val model_config_id: String,
    val cost_micro: String,
    val usage_known: Boolean,
    val cost_known: Boolean,
    val started_at: String? = null,
    val finished_at: String? = null,
    val created_at: String,
)
