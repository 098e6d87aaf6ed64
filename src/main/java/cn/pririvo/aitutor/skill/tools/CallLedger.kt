/*
 * Declares suspend storage for tool calls: reserving a call returns a Reservation, and results are
 * saved and then loaded by request id and call id.
 */
package cn.pririvo.aitutor.skill.tools

import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.api.ToolResult

interface CallLedger {
    suspend fun reserve(call: ToolCall, context: ToolContext): Reservation

    suspend fun load(requestId: String, callId: String): ToolResult?

    suspend fun save(call: ToolCall, context: ToolContext, result: ToolResult)
}
