/*
 * Holds the same seven required string fields, in the same order, as ModelsCostInput; none has a
 * default.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsCostInputInput(
    val config_id: String,
    val version: String,
    val currency: String,
    val input_micro_per_1k: String,
    val cache_micro_per_1k: String,
    val output_micro_per_1k: String,
    val effective_at: String,
)
