package cn.pririvo.aitutor.core.models

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure JsonObject manipulation of `ModelConfig.parameters` for the reasoning
 * level.
 *
 * The level is NOT a normalized field on [ModelConfig]. It is a
 * wire token inside `parameters` at the protocol's reasoning key:
 * - CHAT_COMPLETIONS: `parameters["reasoning_effort"]` is a bare string token.
 * - RESPONSES: `parameters["reasoning"]` is an object whose `"effort"` key
 *   carries the token; sibling keys (e.g. `"summary"`) are preserved.
 *
 * These helpers read, write, and clear that token. They never read a
 * credential and never build the outbound HTTP body.
 */

/** Parameter key that carries the reasoning level, keyed by protocol. */
fun reasoningParameterKey(protocol: Protocol): String = when (protocol) {
    Protocol.CHAT_COMPLETIONS -> "reasoning_effort"
    Protocol.RESPONSES -> "reasoning"
}

/**
 * Return a copy of [parameters] carrying [level] as the reasoning effort for
 * [protocol]. A null [level] REMOVES the key (and, for RESPONSES, only the
 * `effort` member, preserving sibling keys). The modelId is not part of
 * [parameters], so it is already immutable here.
 */
fun withReasoningLevel(parameters: JsonObject, protocol: Protocol, level: String?): JsonObject {
    // Non-null levels must be 1 to 32 letters, digits, underscores or hyphens; "high" passes,
    // "very high" throws.
    require(level == null || reasoningLevelToken.matches(level)) { "reasoning level is not writable as a wire token: $level" }
    val key = reasoningParameterKey(protocol)
    val without = JsonObject(parameters - key)
    // Only an object value is kept as the RESPONSES base; any other value at the key is replaced.
    val existing = parameters[key] as? JsonObject
    return when (protocol) {
        Protocol.CHAT_COMPLETIONS -> when (level) {
            null -> without
            else -> JsonObject(without + (key to JsonPrimitive(level)))
        }
        Protocol.RESPONSES -> {
            // Drop the old effort but keep sibling members such as summary.
            val reasoning = JsonObject((existing ?: JsonObject(emptyMap())).toMutableMap().apply { remove("effort") })
            when (level) {
                // Clearing removes the whole key once no siblings remain, rather than storing an
                // empty object.
                null -> if (reasoning.isEmpty()) without else JsonObject(without + (key to reasoning))
                else -> JsonObject(without + (key to JsonObject(reasoning.toMutableMap().apply { put("effort", JsonPrimitive(level)) })))
            }
        }
    }
}

/** Extract the effort token from [config.parameters] for its protocol. */
fun reasoningLevelOf(config: ModelConfig): String? = when (config.protocol) {
    // Non-string values, and tokens failing the token pattern, read as null.
    Protocol.CHAT_COMPLETIONS -> (config.parameters[reasoningParameterKey(config.protocol)] as? JsonPrimitive)?.takeIf { it.isString }?.content
    Protocol.RESPONSES -> {
        val reasoning = config.parameters[reasoningParameterKey(config.protocol)] as? JsonObject
        (reasoning?.get("effort") as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}?.takeIf { reasoningLevelToken.matches(it) }

/**
 * Null unless the server default is a valid token and also listed in supported.
 */
internal fun defaultReasoningLevel(supported: List<String>, serverDefault: String?): String? = serverDefault?.takeIf { reasoningLevelToken.matches(it) && it in supported }

/**
 * Write-path guard: a level offered for WRITE must be a member of the
 * model's DECLARED set.
 */
internal fun requireDeclaredLevel(level: String, declared: List<String>) {
    // Exact, case-sensitive match; an empty declared list rejects every level.
    require(level in declared) { "undeclared reasoning level: $level (declared: ${declared.joinToString(",")})" }
}

val reasoningLevelToken = Regex("[A-Za-z0-9_-]{1,32}")
