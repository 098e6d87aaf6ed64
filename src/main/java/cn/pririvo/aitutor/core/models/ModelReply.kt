package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.ToolCall
import kotlinx.serialization.json.JsonObject

/**
 * ModelReply is a model's reply with its teaching draft already parsed.
 */
data class ModelReply(
    /** Parsed teaching draft, or null when parsing failed. */
    val draft: TeachingDraft?,
    /** Tool calls the reply wanted to make this round. */
    val calls: List<ToolCall>,
    val usage: kotlinx.serialization.json.JsonObject,
    /** Provider finish reason (e.g. `stop`, `tool_calls`). */
    val finishReason: String,
    /** Opaque continuity state for the continuation round; null for stateless providers. */
    val continuation: ResponseContinuation? = null,
)
