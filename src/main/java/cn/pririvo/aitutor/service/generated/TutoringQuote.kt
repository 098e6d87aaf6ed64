/*
 * Holds one quote as plain values, with no defaults, so every field must be given.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Costs, limits and timestamps are kept as strings, and only task_revision is numeric.
 */
data class TutoringQuote(
    val rounding_quantum: String,
    val stage: String,
    val id: String,
    val profile_id: String,
    val task_id: String,
    val skill_version_id: String,
    val price_id: String,
    val model_id: String,
    val upper_cost: String,
    val input_upper: String,
    val output_upper: String,
    val task_revision: Long,
    val expires_at: String,
    val created_at: String
)
