/*
 * Carries five Long token counts beside a known flag, with unknownReason defaulting to null when
 * omitted.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsUsage(
    val known: Boolean,
    val unknownReason: String? = null,
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedInputTokens: Long,
    val reasoningTokens: Long,
    val totalTokens: Long,
)
