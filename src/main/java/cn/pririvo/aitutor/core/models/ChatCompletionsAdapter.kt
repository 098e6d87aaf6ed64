/*
 * Converts between the app's model requests and replies and the chat-completions JSON format, for
 * both sending and receiving. encode builds a streaming request body from the config parameters,
 * fixed fields, a leading system message, the conversation and any tool declarations. decode and
 * classify check a complete reply object and throw ModelFailure for incomplete or refused answers.
 * decode returns either a draft or tool calls, plus saved reasoning, and encode checks and replays
 * that reasoning on a later turn of the same task. openStream hands streamed chunks to
 * ChatStreamAssembler.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.ContentBlock

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrl

class ChatCompletionsAdapter : StreamAdapter {
    override fun encode(config: ModelConfig, request: ModelRequest, image: (ContentBlock.Image) -> String): JsonObject = buildJsonObject {
        // Parameters go in first, so the fixed fields below replace any parameter with the same
        // key; a "stream": false parameter, for example, still ends up true.
        config.parameters.forEach { (key, value) -> put(key, value) }
        put("model", config.modelId)
        put("stream", true)
        put("store", false)
        // DeepSeek needs JSON mode requested explicitly
        if (config.endpoint.toHttpUrl().host == "api.deepseek.com") put("response_format", buildJsonObject { put("type", "json_object") })
        // Asks for token usage in the stream; decode falls back to an empty object when no usage
        // is present.
        put("stream_options", buildJsonObject { put("include_usage", true) })

        put("messages", buildJsonArray {
            // The system message always comes first, ahead of every conversation message.
            add(buildJsonObject { put("role", "system"); put("content", outputInstruction(request)) })
            request.messages.forEach { message ->
                if (message.role == "tool") {
                    // One tool message holding several results becomes one wire message per
                    // result, each linked by its call id, so two results give two entries.
                    message.results.forEach { result ->
                        add(buildJsonObject {
                            put("role", "tool")
                            put("tool_call_id", result.callId)
                            put("content", resultText(result))
                        })
                    }
                    // Skips the generic message building below for tool messages.
                    return@forEach
                }
                add(buildJsonObject {
                    put("role", message.role)
                    // Replay the reasoning saved with an earlier tool-calling turn of the same task
                    message.continuation?.let { saved ->
                        require(message.role == "assistant" && message.calls.isNotEmpty())
                        // The saved reasoning is replayed only into the same config, workspace and
                        // task, and only on an assistant message that made tool calls; otherwise
                        // require throws IllegalArgumentException.
                        require(saved.config == config && saved.workspaceId == request.workspaceId && saved.taskId == request.taskId)
                        // single() expects exactly one saved item, which is the shape
                        // thinkingToolContinuation produces.
                        val reasoning = saved.items.single().getValue("reasoning_content").jsonPrimitive
                        require(reasoning.isString)
                        put("reasoning_content", reasoning)
                    }
                    if (message.blocks.isNotEmpty()) put("content", buildJsonArray {
                        message.blocks.forEach { block ->
                            if (block is ContentBlock.Image) {
                                // Images are accepted only in user messages.
                                require(message.role == "user")
                                add(buildJsonObject {
                                    put("type", "image_url")
                                    put("image_url", buildJsonObject { put("url", image(block)) })
                                })
                                // A non-blank caption follows its image as a separate text part.
                                if (block.caption.isNotBlank()) add(buildJsonObject { put("type", "text"); put("text", block.caption) })
                            } else add(buildJsonObject { put("type", "text"); put("text", blockText(block)) })
                        }
                    }) else put("content", JsonNull)
                    if (message.calls.isNotEmpty()) put("tool_calls", JsonArray(message.calls.map { call ->
                        buildJsonObject {
                            put("id", call.id); put("type", "function"); put("function", buildJsonObject {
                                // The arguments are sent as a serialized JSON string, not as a
                                // nested object.
                                put("name", wireName(call.name)); put("arguments", call.arguments.toString())
                            })
                        }
                    }))
                })
            }
        })
        if (request.tools.isNotEmpty()) put("tools", JsonArray(request.tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", wireName(tool.name)); put("parameters", tool.inputSchema); put("strict", false)
                })
            }
        }))
    }

    @Throws(ModelFailure::class)
    override fun decode(config: ModelConfig, request: ModelRequest, value: JsonObject): ModelReply {
        // Unlike classify, a malformed reply here fails with IllegalArgumentException rather than
        // ModelFailure.
        require(value["error"] == null || value["error"] == JsonNull)
        val choices = value.getValue("choices").jsonArray
        require(choices.size == 1)
        val choice = choices.single().jsonObject
        val finish = choice.string("finish_reason")
        // Any other finish reason, such as "length", is reported as INCOMPLETE before the message
        // is read.
        if (finish !in setOf("stop", "tool_calls")) throw ModelFailure("INCOMPLETE")
        val message = choice.getValue("message").jsonObject
        require(message.string("role") == "assistant")
        if (message["refusal"] != null && message["refusal"] != JsonNull) throw ModelFailure("REFUSED")
        val calls = message["tool_calls"]?.takeIf { it != JsonNull }?.jsonArray?.map { element ->
            val call = element.jsonObject
            require(call.string("type") == "function")
            val function = call.getValue("function").jsonObject
            parsedCall(request, call.string("id"), function.string("name"), function.string("arguments"))
        }.orEmpty()
        checkedCalls(calls, request)
        // A finish of "tool_calls" must match a non-empty call list; a "stop" finish that carries
        // one call fails here.
        require(finish == "tool_calls" == calls.isNotEmpty())
        val content = message["content"]?.takeIf { it != JsonNull }?.jsonPrimitive?.let { require(it.isString); it.content }
        // Content becomes a draft only when there are no calls; text sent alongside calls is
        // dropped.
        val draft = if (calls.isEmpty()) draft(content, request) else null
        require(draft != null || calls.isNotEmpty())
        // A continuation is kept only when there are calls and the reply includes
        // reasoning_content.
        return ModelReply(draft, calls, value["usage"]?.jsonObject ?: JsonObject(emptyMap()), finish, if (calls.isNotEmpty()) thinkingToolContinuation(config, request, message.optionalString("reasoning_content"), calls) else null)
    }
    override fun openStream(config: ModelConfig, request: ModelRequest): StreamAssembler = ChatStreamAssembler(request, config)

    @Throws(ModelFailure::class)
    override fun classify(value: JsonObject): String {
        // The lazy-message lambda throws ModelFailure itself, so every failed check surfaces as
        // INVALID_REPLY rather than IllegalArgumentException.
        require(value["error"] == null || value["error"] == JsonNull) { throw ModelFailure("INVALID_REPLY") }
        val choices = value["choices"] as? JsonArray ?: throw ModelFailure("INVALID_REPLY")
        require(choices.size == 1) { throw ModelFailure("INVALID_REPLY") }
        val choice = choices.single() as? JsonObject ?: throw ModelFailure("INVALID_REPLY")
        if (choice.string("finish_reason") !in setOf("stop", "tool_calls")) throw ModelFailure("INCOMPLETE")
        val message = choice["message"] as? JsonObject ?: throw ModelFailure("INVALID_REPLY")
        require(message.string("role") == "assistant") { throw ModelFailure("INVALID_REPLY") }
        if (message["refusal"] != null && message["refusal"] != JsonNull) throw ModelFailure("REFUSED")
        // Missing, null or non-string content counts as UNCLASSIFIED_INTENT.
        val text = message["content"]?.takeIf { it != JsonNull }?.jsonPrimitive?.takeIf { it.isString }?.content ?: throw ModelFailure("UNCLASSIFIED_INTENT")
        return text.trim()
    }

}
