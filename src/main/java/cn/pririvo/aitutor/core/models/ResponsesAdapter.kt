/*
 * Converts between the app's model requests and replies and the Responses wire format. encode
 * builds a streaming request body, and openStream hands streaming to ResponsesStreamAssembler.
 * decode turns one finished response object into a ModelReply, and classify pulls plain text out
 * of a response for intent classification. decode and encode are linked through
 * ResponseContinuation: decode keeps the response's reasoning items together with the config, and
 * encode replays them into a later request only for a message whose continuation holds an equal
 * config.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.ToolCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.add

/** Stream adapter for the OpenAI Responses wire format. */
class ResponsesAdapter : StreamAdapter {

    override fun encode(
        config: ModelConfig,
        request: ModelRequest,
        image: (ContentBlock.Image) -> String,
    ): JsonObject = buildJsonObject {
        // Parameters are written first so the fixed keys below overwrite any parameter with the
        // same name; for example, a "stream": false parameter still ends up true.
        config.parameters.forEach { (name, value) -> put(name, value) }
        put("model", config.modelId)
        put("stream", true)
        // With nothing stored by the provider, the encrypted reasoning content requested on the
        // next line is what lets reasoning items be replayed in a later input.
        put("store", false)
        put("include", buildJsonArray { add("reasoning.encrypted_content") })
        put("instructions", outputInstruction(request))
        put("input", buildJsonArray {
            for (message in request.messages) {
                // A message with no blocks produces no message item, but its continuation items,
                // calls and results are still appended, in that order, after where the message
                // item would be.
                if (message.blocks.isNotEmpty()) buildJsonObject {
                    put("type", "message"); put("role", message.role)
                    put("content", buildJsonArray {
                        for (block in message.blocks) {
                            if (block is ContentBlock.Image) {
                                // Images are accepted only in user messages; any other role fails
                                // this require and aborts encoding.
                                require(message.role == "user")
                                add(buildJsonObject {
                                    put("type", "input_image"); put("image_url", image(block))
                                })
                                // A non-blank caption is sent as a separate input_text part right
                                // after its image.
                                if (block.caption.isNotBlank()) add(buildJsonObject {
                                    put("type", "input_text"); put("text", block.caption)
                                })
                            } else add(buildJsonObject {
                                put("type", "input_text"); put("text", blockText(block))
                            })
                        }
                    })
                }.also { add(it) }
                (message.continuation?.takeIf { it.config == config }?.items ?: emptyList())
                    .forEach { add(it) }
                // Earlier calls are replayed with their names passed through wireName and their
                // arguments serialized to a JSON string, as the wire format expects.
                for (call in message.calls) add(buildJsonObject {
                    put("type", "function_call"); put("call_id", call.id)
                    put("name", wireName(call.name)); put("arguments", call.arguments.toString())
                })
                for (result in message.results) add(buildJsonObject {
                    put("type", "function_call_output"); put("call_id", result.callId)
                    put("output", resultText(result))
                })
            }
        })
        // The tools key is left out entirely when the request has no tools.
        if (request.tools.isNotEmpty()) put("tools", buildJsonArray {
            request.tools.forEach { tool -> add(buildJsonObject {
                put("type", "function"); put("name", wireName(tool.name))
                put("parameters", tool.inputSchema); put("strict", false)
            }) }
        })
    }

    override fun openStream(config: ModelConfig, request: ModelRequest): StreamAssembler =
        ResponsesStreamAssembler(config, request)

    override fun decode(
        config: ModelConfig,
        request: ModelRequest,
        value: JsonObject,
    ): ModelReply {
        // Any status other than completed becomes INCOMPLETE before the output is examined.
        if (value.string("status") != "completed") throw ModelFailure("INCOMPLETE")
        require(value["error"] == null || value["error"] == JsonNull)
        val calls = mutableListOf<ToolCall>()
        val visible = StringBuilder()
        val opaque = mutableListOf<JsonObject>()
        // Shape errors here come from require or getValue as plain exceptions, whereas
        // provider-level conditions are reported as ModelFailure codes.
        for (output in value.getValue("output").jsonArray) {
            val item = output.jsonObject
            when (item.string("type")) {
                "message" -> {
                    require(item.string("role") == "assistant" && item.string("status") == "completed")
                    for (part in item.getValue("content").jsonArray) {
                        val content = part.jsonObject
                        if (content.string("type") == "refusal")
                            throw ModelFailure("REFUSED")
                        // Any part that is neither a refusal nor output_text fails this require.
                        require(content.string("type") == "output_text")
                        visible.append(content.string("text"))
                    }
                }
                "function_call" -> calls += parsedCall(request, 
                    item.string("call_id"), item.string("name"), item.string("arguments"),
                )
                "reasoning" -> {
                    // Reasoning items are kept whole so encode can send them back through
                    // ResponseContinuation.
                    require(item.getValue("summary") is JsonArray)
                    opaque += item
                }
                else -> throw ModelFailure("INVALID_REPLY")
            }
        }
        // The collected calls are checked against the request before any draft is built.
        checkedCalls(calls, request)
        // Visible text becomes a draft only when there are no calls. A response with one
        // function_call and some text yields a null draft and the finish reason "tool_calls", and
        // its text is dropped.
        val draft = if (calls.isEmpty()) draft(visible.toString(), request) else null
        // At least one of a draft or a call must come out of the response.
        require(draft != null || calls.isNotEmpty())
        // Missing usage falls back to an empty object.
        return ModelReply(
            draft,
            calls,
            value["usage"]?.jsonObject ?: JsonObject(emptyMap()),
            if (calls.isEmpty()) "stop" else "tool_calls",
            ResponseContinuation(
                items = opaque.toList(),
                config = config,
                workspaceId = request.workspaceId,
                taskId = request.taskId,
            ),
        )
    }

    /** Returns the trimmed visible text of a completed reply. */
    override fun classify(value: JsonObject): String {
        if (value.string("status") != "completed") throw ModelFailure("INCOMPLETE")
        if (value["error"] != null && value["error"] != JsonNull)
            throw ModelFailure("INVALID_REPLY")
        // Unlike decode, malformed shapes are caught with safe casts and reported as INVALID_REPLY
        // rather than as thrown exceptions.
        val output = value["output"] as? JsonArray
            ?: throw ModelFailure("INVALID_REPLY")
        val visible = StringBuilder()
        for (element in output) {
            val item = element as? JsonObject
                ?: throw ModelFailure("INVALID_REPLY")
            // Reasoning items are skipped, and function calls or any other item type are rejected.
            when (item["type"]?.jsonPrimitive?.contentOrNull) {
                "reasoning" -> Unit
                "message" -> {
                    if (
                        item.string("role") != "assistant" ||
                        item.string("status") != "completed"
                    ) throw ModelFailure("INVALID_REPLY")
                    val content = item["content"] as? JsonArray
                        ?: throw ModelFailure("INVALID_REPLY")
                    for (part in content) {
                        val content = part as? JsonObject
                            ?: throw ModelFailure("INVALID_REPLY")
                        when (content["type"]?.jsonPrimitive?.contentOrNull) {
                            "refusal" -> throw ModelFailure("REFUSED")
                            "output_text" -> visible.append(content.string("text"))
                            else -> throw ModelFailure("INVALID_REPLY")
                        }
                    }
                }
                else -> throw ModelFailure("INVALID_REPLY")
            }
        }
        // Whitespace-only text trims to empty and is reported as UNCLASSIFIED_INTENT.
        val intent = visible.toString().trim()
        if (intent.isEmpty()) throw ModelFailure("UNCLASSIFIED_INTENT")
        return intent
    }

}
