/*
 * Describes a tool by name and integer API version, with its input schema as JSON.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.json.JsonObject

data class ToolSpec(
    val name: String,
    val apiVersion: Int,
    val inputSchema: JsonObject,
)
