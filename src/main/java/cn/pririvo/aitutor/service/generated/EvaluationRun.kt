/*
 * Holds one evaluation run as immutable values: the skill version, model config and suite it
 * links, plus its state, money amounts and result counts.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Money amounts are strings, not numbers. Only reason, started_at and finished_at default to null;
 * every other field must be passed.
 */
data class EvaluationRun(
    val id: String,
    val skill_version_id: String,
    val skill_hash: String,
    val model_config_id: String,
    val suite_id: String,
    val created_by: String,
    val state: String,
    val reason: String? = null,
    val currency: String,
    val budget_micro: String,
    val reserved_micro: String,
    val spent_micro: String,
    val question_count: Long,
    val passed_count: Long,
    val failed_count: Long,
    val cost_known: Boolean,
    val usage_known: Boolean,
    val started_at: String? = null,
    val finished_at: String? = null,
    val deadline: String,
    val created_at: String,
    val updated_at: String,
)
