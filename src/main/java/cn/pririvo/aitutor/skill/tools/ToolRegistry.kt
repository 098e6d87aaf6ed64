/*
 * Holds tool handlers keyed by name and apiVersion, and checks a call's arguments against the
 * resolved handler's input schema before anything runs it. register fills the map and resolve
 * looks a call up by the same pair. accepts combines that lookup with a per-argument type check in
 * fits. The companion supplies an identifier pattern and five version-1 specs, whose schemas come
 * from one builder that marks every field as required.
 */
package cn.pririvo.aitutor.skill.tools

import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolSpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The host's tools by name and apiVersion; a call is accepted only when its arguments fit the
 * tool's input schema (an object with typed properties, the required ones present, no others).
 */
class ToolRegistry {
    /**
     * Holds one handler per (name, apiVersion) pair; registering a second handler with the same
     * pair replaces the first.
     */
    private val handlers = mutableMapOf<Pair<String, Int>, ToolHandler>()

    fun register(handler: ToolHandler) {
        handlers[handler.spec.name to handler.spec.apiVersion] = handler
    }

    fun resolve(call: ToolCall): ToolHandler? = handlers[call.name to call.apiVersion]

    fun accepts(call: ToolCall): Boolean {
        // An unknown name or version returns false. An absent "properties" or "required" counts as
        // empty, so a schema with neither accepts only a call with no arguments.
        val schema = resolve(call)?.spec?.inputSchema ?: return false
        val properties = schema["properties"]?.jsonObject.orEmpty()
        val required = schema["required"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        // Undeclared keys fail because properties[key] is null; additionalProperties is never read
        // here. For review.build, {"setCount":3} fails for the missing approvedScopeId, and
        // {"setCount":"3","approvedScopeId":"s"} fails because the quoted 3 is a string.
        return call.arguments.keys.containsAll(required) &&
            call.arguments.all { (key, value) -> properties[key]?.let { fits(value, it.jsonObject) } ?: false }
    }

    /**
     * JSON null is a non-string primitive with no long or boolean value, so it fails string,
     * integer and boolean. Strings must be non-blank, and integers must parse as a Long, so 2.5
     * fails. A missing or other type accepts any value.
     */
    private fun fits(value: JsonElement, schema: JsonObject): Boolean = when (schema["type"]?.jsonPrimitive?.content) {
        "string" -> value is JsonPrimitive && value.isString && value.content.isNotBlank()
        "integer" -> value is JsonPrimitive && !value.isString && value.longOrNull != null
        "boolean" -> value is JsonPrimitive && !value.isString && value.booleanOrNull != null
        "object" -> value is JsonObject
        "array" -> value is JsonArray
        else -> true
    }

    companion object {
        /** Call, workspace, task, request and skill ids: UUIDs, hex digests, provider call ids. */
        val identity = Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")

        /**
         * Keyed by name only; all five use apiVersion 1.
         */
        val specs: Map<String, ToolSpec> = listOf(
            spec("records.search", "query" to "string"),
            spec("materials.render", "kind" to "string", "source" to "object"),
            spec("practice.create", "verifiedDraftId" to "string"),
            spec("review.build", "setCount" to "integer", "approvedScopeId" to "string"),
            spec("assessment.save", "verifiedResultId" to "string"),
        ).associateBy { it.name }

        /**
         * Each field becomes both a typed property and a required entry, so every listed field
         * must appear in a call.
         */
        private fun spec(name: String, vararg fields: Pair<String, String>) = ToolSpec(name, 1, buildJsonObject {
            put("type", "object")
            putJsonObject("properties") { fields.forEach { (key, type) -> putJsonObject(key) { put("type", type) } } }
            putJsonArray("required") { fields.forEach { add(JsonPrimitive(it.first)) } }
            put("additionalProperties", false)
        })
    }
}
