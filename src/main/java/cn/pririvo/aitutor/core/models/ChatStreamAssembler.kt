/*
 * Builds one ModelReply from a stream of JSON chat-completion frames. accept is called once per
 * frame: it appends reply text, collects optional reasoning text and merges tool-call fragments,
 * and it keeps a running count of retained characters. finish is called after the last frame to
 * check the finish reason and parse either the tool calls or a draft body. Tool calls are stored
 * in slots keyed by id, and each stream index points to a slot, so later argument fragments join
 * the right call.
 */
package cn.pririvo.aitutor.core.models

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChatStreamAssembler(
    private val request: ModelRequest,
    private val config: ModelConfig? = null,
) : StreamAssembler {
    private val calls = linkedMapOf<Int, Call>()
    private val content = StringBuilder()
    /**
     * Reasoning is collected only when a config is given and the request offers tools; otherwise
     * this stays null and reasoning deltas are ignored.
     */
    private val toolReasoning = config?.takeIf { request.tools.isNotEmpty() }?.let { StringBuilder() }
    private val visible = VisibleDraftText()
    private val idOf = linkedMapOf<String, Int>()
    /**
     * Maps a stream tool-call index to its slot in calls, so fragments without a name append to
     * the call last opened at that index.
     */
    private val slotOf = linkedMapOf<Int, Int>()
    private var reason: String? = null
    /**
     * The last tool-call index seen; it stays -1 until a fragment carries an index, and fragments
     * without one reuse it.
     */
    private var current = -1
    private var hasToolReasoning = false
    private var retainedChars = 0
    private var usage: JsonObject = JsonObject(emptyMap())

    override fun retained(): Int = retainedChars

    override fun visibleText(): String? = visible.visible().takeIf(String::isNotEmpty)

    override fun accept(frame: String) {
        val json = parseFrame(frame) ?: return
        json["error"]?.takeIf { it != JsonNull }?.let { throw streamError(it, "INVALID_REPLY") }
        usage = json["usage"] as? JsonObject ?: usage
        val choices = json["choices"] as? JsonArray ?: failInvalid()
        // A usage-only frame carries no choices
        if (choices.isEmpty() && json["usage"] is JsonObject) return
        if (choices.size != 1) failInvalid()
        val choice = choices.single() as? JsonObject ?: failInvalid()
        if (choice["finish_reason"]?.takeIf { it != JsonNull } != null) reason = choice["finish_reason"]?.jsonPrimitive?.content
        val delta = choice["delta"] as? JsonObject ?: return
        delta.optionalString("content").orEmpty().also {
            content.append(it)
            retainedChars += it.length
            visible.accept(it)
        }
        toolReasoning?.let { builder -> delta.optionalString("reasoning_content")?.let { builder.append(it); hasToolReasoning = true; retainedChars += it.length } }
        if (delta.optionalString("role") !in setOf(null, "assistant")) failInvalid()
        val toolCalls = delta["tool_calls"]?.takeIf { it != JsonNull }?.jsonArray ?: return
        for (call in toolCalls) {
            val item = call.jsonObject
            // A fragment with no index keeps the previous current, which must already be set.
            item["index"]?.jsonPrimitive?.int?.also { if (it < 0) failInvalid(); current = it }
            if (current < 0) failInvalid()
            if (item.optionalString("type") !in setOf(null, "function")) failInvalid()
            val function = item["function"] as? JsonObject
            val replacedId = item.optionalString("id")
            val replacedName = function?.let { it.optionalString("name") }
            // A fragment that names a function starts or replaces a call. For example, id "a" at
            // index 0 and again at index 1 both map to slot 0, and the old call's characters are
            // taken out of retainedChars.
            if (function != null && replacedName != null) {
                if (replacedName.isBlank()) failInvalid()
                // Without an id the key is "index-N", so another named fragment at the same index
                // replaces that call.
                val id = replacedId ?: "index-$current"
                val slot = idOf.getOrPut(id) { idOf.size }
                val replacement = Call(replacedId ?: "index-$current", replacedName, StringBuilder())
                val arguments = function?.let { it.optionalString("arguments") } ?: ""
                replacement.arguments.append(arguments)
                calls.put(slot, replacement)?.let { old -> retainedChars -= old.retained() }
                retainedChars += replacement.retained()
                slotOf[current] = slot
            } else {
                // A fragment with only arguments is valid only after a named fragment at the same
                // index.
                val target = slotOf[current]?.let { calls[it] } ?: failInvalid()
                val arguments = function?.let { it.optionalString("arguments") } ?: ""
                target.arguments.append(arguments)
                retainedChars += arguments.length
            }
        }
    }

    override fun finish(): ModelReply {
        val finish = reason ?: throw ModelFailure("INCOMPLETE")
        if (finish !in setOf("stop", "tool_calls")) throw ModelFailure("INCOMPLETE")
        // Sorting by slot orders calls by the first appearance of their id.
        val parsed = calls.toSortedMap().values.map { call ->
            if (call.id.isBlank()) failInvalid()
            parseToolCall(request, call.id, call.name, call.arguments.toString())
        }.also { checkedCallsOrInvalid(it, request) }
        // "tool_calls" needs at least one parsed call, and "stop" needs none.
        if ((finish == "tool_calls") != parsed.isNotEmpty()) failInvalid()
        val draft = if (parsed.isEmpty()) parseDraftOrInvalid(content.toString(), request) else null
        if (draft == null && parsed.isEmpty()) requireParsedBody()
        return ModelReply(
            draft,
            parsed,
            usage,
            finish,
            if (config == null || !hasToolReasoning) null else thinkingToolContinuation(config, request, toolReasoning.toString(), parsed),
        )
    }
    private class Call(val id: String, val name: String, val arguments: StringBuilder) {
        /**
         * Counts the same characters that accept adds to retainedChars for a call.
         */
        fun retained(): Int = id.length + name.length + arguments.length
    }
}
