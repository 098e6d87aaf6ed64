/*
 * Immutable cost record for one config version; all seven fields are required strings, including
 * the three per-1k prices.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsCostInput(
    val config_id: String,
    val version: String,
    val currency: String,
    val input_micro_per_1k: String,
    val cache_micro_per_1k: String,
    val output_micro_per_1k: String,
    val effective_at: String,
)
