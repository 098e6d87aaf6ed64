/*
 * Immutable record of a single model call, pairing its input, output and reasoning token counts
 * and duration with a usage_known flag and status.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsFailureCall(
    val purpose: String,
    val output_limit: Long,
    val call_index: Long,
    val usage_known: Boolean,
    val input_tokens: Long,
    val output_tokens: Long,
    val reasoning_tokens: Long,
    val duration_ms: Long,
    val status: String,
    val created_at: String
)
