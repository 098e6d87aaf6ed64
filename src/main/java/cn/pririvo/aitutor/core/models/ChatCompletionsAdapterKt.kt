/*
 * Packs reasoning text from a tool-calling reply into a continuation bound to the config,
 * workspace and task.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.ToolCall

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Returns null when the reasoning is null or there are no calls.
 */
internal fun thinkingToolContinuation(config: ModelConfig, request: ModelRequest, reasoning: String?, calls: List<ToolCall>): ResponseContinuation? =
    reasoning?.takeIf { calls.isNotEmpty() }?.let {
        ResponseContinuation(
            listOf(buildJsonObject { put("reasoning_content", it) }),
            config,
            request.workspaceId,
            request.taskId
        )
    }
