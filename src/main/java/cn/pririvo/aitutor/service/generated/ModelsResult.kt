/*
 * Holds one model result's text, usage, model and protocol, plus optional tool calls and IDs.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsResult(
    val text: String,
    val toolCalls: List<ModelsToolCall>? = null,
    val usage: ModelsUsage,
    val requestId: String? = null,
    val responseId: String? = null,
    val model: String,
    val protocol: String,
)
