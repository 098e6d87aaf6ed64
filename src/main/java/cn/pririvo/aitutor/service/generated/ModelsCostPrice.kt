package cn.pririvo.aitutor.service.generated

/**
 * Per-1K prices are strings, so parse them before arithmetic; approved_by and approved_at default
 * to null.
 */
data class ModelsCostPrice(
    val id: String,

    val config_id: String,

    val version: String,

    val currency: String,

    /** micro-unit per 1K input tokens */
    val input_micro_per_1k: String,

    val cache_micro_per_1k: String,

    /** micro-unit per 1K output tokens */
    val output_micro_per_1k: String,

    val effective_at: String,

    val created_by: String,

    val approved_by: String? = null,

    val approved_at: String? = null,

    val created_at: String
)
