/*
 * Rebuilds one model reply from streamed JSON event frames, which are passed to accept one at a
 * time before a single call to finish. accept files output items and text deltas by output index
 * and keeps a running character count of what it holds. It also records the final status and
 * usage; a completed response's output array overwrites items by array position. finish needs a
 * "completed" status and walks the kept items in index order to collect assistant text, tool calls
 * and reasoning. It then returns either the calls or a parsed draft, plus a continuation.
 * visibleText can be polled between frames for a joined preview of the draft text so far.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.ToolCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

internal class ResponsesStreamAssembler(
    private val config: ModelConfig,
    private val request: ModelRequest,
) : StreamAssembler {
    /**
     * Sorted by output index, so finish and the continuation see items in ascending index order.
     */
    private val items = sortedMapOf<Int, JsonObject>()
    /**
     * Raw text deltas per output index; finish reads them only for a message that has no
     * output_text part.
     */
    private val texts = mutableMapOf<Int, StringBuilder>()
    /**
     * Stays null until a completed or incomplete event arrives; finish rejects null and anything
     * other than "completed".
     */
    private var status: String? = null
    private var usage = JsonObject(emptyMap())
    private val itemType = mutableMapOf<Int, String>()
    /**
     * Counts serialized items, type labels and text deltas; replacing an item or label first
     * subtracts the old one's length.
     */
    private var retainedChars = 0
    private val visibleByIndex = mutableMapOf<Int, VisibleDraftText>()
    private var visibleCache: String? = null
    /**
     * Starts at -1 because a length sum is never negative, so the first call always builds the
     * cache.
     */
    private var visibleCacheKey = -1

    override fun retained(): Int = retainedChars

    override fun visibleText(): String? {
        // The total visible length serves as the cache key for the joined text.
        val key = visibleByIndex.values.sumOf { it.visible().length }
        if (key != visibleCacheKey) {
            visibleCacheKey = key
            // Joins in index order and drops empty pieces, so indices 2 "B", 0 "A" and 1 "" give
            // "A\n\nB".
            visibleCache = visibleByIndex.toSortedMap().values
                .map { it.visible() }
                .filter { it.isNotEmpty() }
                .joinToString("\n\n")
        }
        // Both a null cache and an empty join come back as null.
        return visibleCache.takeUnless { it.isNullOrEmpty() }
    }

    private fun keep(index: Int, item: JsonObject) {
        val size = item.toString().length
        // Replacing a 50-character item with an 80-character one leaves retainedChars 30 higher.
        items.put(index, item)?.let { retainedChars -= it.toString().length }
        retainedChars += size
    }

    private fun label(index: Int, type: String) {
        itemType.put(index, type)?.let { retainedChars -= it.length }
        retainedChars += type.length
    }

    override fun accept(frame: String) {
        // An unparseable frame or a frame without a type fails as invalid.
        val event = parseFrame(frame) ?: failInvalid()
        when (event.optionalString("type") ?: failInvalid()) {
            "response.output_item.added", "response.output_item.done" -> {
                val index = event["output_index"]?.jsonPrimitive?.int ?: failInvalid()
                val item = event["item"] as? JsonObject ?: failInvalid()
                val type = item.optionalString("type")
                // Function calls are kept at once; messages and reasoning only once their status
                // is "completed"; other types are only labelled.
                when (type) {
                    "function_call" -> keep(index, item)
                    "message" -> if (item.optionalString("status") == "completed") keep(index, item)
                    "reasoning" -> if (item.optionalString("status") == "completed") keep(index, item)
                }
                // The label is written for every item, with an empty string when the type is
                // missing, so later delta checks can see it.
                label(index, type.orEmpty())
            }
            "response.function_call_arguments.delta" -> {
                val index = event["output_index"]?.jsonPrimitive?.int ?: failInvalid()
                // Argument deltas are only checked against the label; the arguments used come from
                // the stored item.
                if (itemType[index] != "function_call") failInvalid()
            }
            "response.output_text.delta" -> {
                val index = event["output_index"]?.jsonPrimitive?.int ?: failInvalid()
                val delta = event.optionalString("delta").orEmpty()
                texts.getOrPut(index) { StringBuilder() }.append(delta)
                retainedChars += delta.length
                visibleByIndex.getOrPut(index) { VisibleDraftText() }.accept(delta)
            }
            "response.reasoning_summary_text.delta", "response.reasoning_text.delta",
            "response.function_call_arguments.done",
            -> Unit
            "response.completed", "response.incomplete" -> {
                val response = event["response"] as? JsonObject ?: failInvalid()
                val state = response.optionalString("status") ?: failInvalid()
                // An incomplete response stores only its status, so finish later throws
                // INCOMPLETE.
                if (state == "completed") {
                    (response["output"] as? JsonArray)?.forEachIndexed { index, element ->
                        val item = element as? JsonObject ?: failInvalid()
                        // Array position becomes the index and replaces any item or label already
                        // stored there.
                        keep(index, item)
                        label(index, item.optionalString("type").orEmpty())
                    }
                }
                status = state
                (response["usage"] as? JsonObject)?.let { usage = it }
            }
            "response.failed", "error" -> {
                val response = event["response"] as? JsonObject
                // The error is taken from the nested response first, then from the top-level
                // field; if neither exists, JsonNull is passed on.
                val error = response?.get("error") ?: event["error"]
                throw streamError(error ?: JsonNull, failureCodeOfStreamError(error))
            }
            else -> Unit
        }
    }

    @Throws(ModelFailure::class)
    override fun finish(): ModelReply {
        if (status == null) throw ModelFailure("INCOMPLETE")
        if (status != "completed") throw ModelFailure("INCOMPLETE")
        val toolCalls = mutableListOf<ToolCall>()
        val reasoning = mutableListOf<JsonObject>()
        val visible = StringBuilder()
        var parsed: TeachingDraft? = null

        for ((index, item) in items) {
            val type = item.optionalString("type")
            when (type) {
                "message" -> {
                    // Every message must come from the assistant and be completed, or the whole
                    // reply fails as invalid.
                    if (item.optionalString("role") != "assistant" ||
                        item.optionalString("status") != "completed"
                    ) failInvalid()
                    var found = false
                    (item["content"] as? JsonArray)?.forEach { element ->
                        val part = element as? JsonObject ?: failInvalid()
                        when (part.optionalString("type")) {
                            "refusal" -> throw ModelFailure("REFUSED")
                            "output_text" -> {
                                found = true
                                visible.append(part.optionalString("text").orEmpty())
                            }
                            else -> failInvalid()
                        }
                    }
                    // If a message has no output_text parts, its streamed deltas are used instead:
                    // deltas "Hel" and "lo" add "Hello".
                    if (!found) texts[index]?.let(visible::append)
                }
                "function_call" -> toolCalls += parseToolCall(
                    request,
                    item.optionalString("call_id") ?: failInvalid(),
                    item.optionalString("name") ?: failInvalid(),
                    item.optionalString("arguments").orEmpty(),
                )
                "reasoning" -> reasoning += item
                else -> failInvalid()
            }
        }
        checkedCallsOrInvalid(toolCalls, request)
        // A draft is parsed only when there are no tool calls, so a reply carries either calls or
        // a draft.
        if (toolCalls.isEmpty()) parsed = parseDraftOrInvalid(visible.toString(), request)
        if (parsed == null && toolCalls.isEmpty()) requireParsedBody()
        return ModelReply(
            draft = parsed,
            calls = toolCalls,
            usage = usage,
            finishReason = if (toolCalls.isEmpty()) "stop" else "tool_calls",
            continuation = ResponseContinuation(
                items = items.values.filter { it.optionalString("type") != "function_call" },
                config = config,
                workspaceId = request.workspaceId,
                taskId = request.taskId,
            ),
        )
    }
}
