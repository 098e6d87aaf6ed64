/*
 * One tool invocation: call id, tool name, integer API version and JSON object arguments.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.json.JsonObject

data class ToolCall(val id: String, val name: String, val apiVersion: Int, val arguments: JsonObject)
