/*
 * One conversation message, holding a role and content blocks; the tool calls, tool results and
 * continuation are empty or null unless given.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolResult

data class ModelMessage(
    val role: String,
    val blocks: List<ContentBlock>,
    val calls: List<ToolCall> = emptyList(),
    val results: List<ToolResult> = emptyList(),
    val continuation: ResponseContinuation? = null
)
