/*
 * Holds a tool call's outcome as its call id, free-form status string and JSON payload.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.json.JsonObject

data class ToolResult(
    val callId: String,
    val status: String,
    val payload: JsonObject,
)
