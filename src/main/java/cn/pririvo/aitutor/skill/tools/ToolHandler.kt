/*
 * Describes a tool: its ToolSpec and a suspend execute that turns JSON object arguments and a
 * context into a ToolResult.
 */
package cn.pririvo.aitutor.skill.tools

import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.api.ToolResult
import cn.pririvo.aitutor.skill.api.ToolSpec

import kotlinx.serialization.json.JsonObject

interface ToolHandler {
    val spec: ToolSpec
    suspend fun execute(args: JsonObject, context: ToolContext): ToolResult
}
