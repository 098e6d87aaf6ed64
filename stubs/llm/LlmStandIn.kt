// A plain stand-in for the LLM provider that the local app's core/models talks to, for tests and the
// start command. It is not a model: it serves POST /v1/chat/completions and POST /v1/responses
// streamed over SSE, and GET /v1/models, on 127.0.0.1, each reply computed from the request it gets.
package stubs.llm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Start with [start], point a custom provider's endpoint at [baseUrl] and stop with [stop].
 * Requests need `Authorization: Bearer <key>`: any non-empty key while [apiKey] is null, else exactly
 * [apiKey]; other requests get 401. [models] is the list GET /models returns; it declares [levels]
 * (the reasoning levels a model takes, the first its default) for the models named there.
 */
class LlmStandIn(
    val models: List<String> = listOf("stand-in-tutor", "stand-in-vision"),
    val levels: Map<String, List<String>> = mapOf("stand-in-vision" to listOf("low", "high")),
    @Volatile var apiKey: String? = null,
) {
    private var server: HttpServer? = null
    private var threads: ExecutorService? = null
    private val failures = AtomicInteger()
    @Volatile private var failureStatus = 500

    val port: Int get() = checkNotNull(server) { "not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    fun start(): LlmStandIn = apply {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "llm-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } catch (_: java.io.IOException) {
                    // The client went away mid-reply.
                } finally {
                    exchange.close()
                }
            }
            executor = pool
            start()
        }
        threads = pool
    }

    fun stop() {
        server?.stop(0)
        threads?.shutdownNow()
        server = null
        threads = null
    }

    /** The next [count] requests, whatever they ask, are answered with [status] (a failed model round). */
    fun failNext(count: Int, status: Int = 500) {
        failureStatus = status
        failures.set(count)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1")
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val key = auth.removePrefix("Bearer ").takeIf { auth.startsWith("Bearer ") }.orEmpty()
        val expected = apiKey
        when {
            key.isEmpty() || expected != null && key != expected ->
                send(exchange, 401, error("Incorrect API key provided", "invalid_request_error", "invalid_api_key"))
            failures.getAndUpdate { if (it > 0) it - 1 else 0 } > 0 ->
                send(exchange, failureStatus, error("The stand-in was told to fail this request", "server_error", "server_error"))
            exchange.requestMethod == "GET" && path == "/models" -> send(exchange, 200, buildJsonObject {
                put("object", "list")
                putJsonArray("data") {
                    models.forEach { id ->
                        addJsonObject {
                            put("id", id); put("object", "model"); put("owned_by", "stand-in")
                            levels[id]?.let { declared -> putJsonArray("supportedLevels") { declared.forEach { add(it) } }; put("defaultLevel", declared.first()) }
                        }
                    }
                }
            })
            exchange.requestMethod == "POST" && (path == "/chat/completions" || path == "/responses") -> {
                val body = try {
                    Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                } catch (_: Exception) {
                    return send(exchange, 400, error("The body is not a JSON object", "invalid_request_error", null))
                }
                val chat = path == "/chat/completions"
                val ask = try {
                    if (chat) chatAsk(body) else responsesAsk(body)
                } catch (_: Exception) {
                    return send(exchange, 400, error("The body does not have the expected shape", "invalid_request_error", null))
                }
                val frames = if (chat) chatFrames(ask, reply(ask)) else responsesFrames(ask, reply(ask))
                exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.let { out ->
                    frames.forEach { frame ->
                        out.write("data: $frame\n\n".encodeToByteArray())
                        out.flush()
                    }
                    if (chat) out.write("data: [DONE]\n\n".encodeToByteArray())
                }
            }
            else -> send(exchange, 404, error("Unknown path ${exchange.requestURI.path}", "invalid_request_error", null))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(message: String, type: String, code: String?) = buildJsonObject {
        putJsonObject("error") { put("message", message); put("type", type); put("code", code) }
    }

    // One message of the history, read alike from both protocols; a tool result keeps its output.
    private class Turn(val role: String, val text: String, val imageSizes: List<Int>, val toolOutput: String? = null)

    private class Tool(val name: String, val schema: JsonObject)

    private class Ask(val model: String, val instruction: String, val turns: List<Turn>, val tools: List<Tool>, val bodyChars: Int)

    private class Reply(val text: String? = null, val toolName: String? = null, val arguments: String? = null)

    private fun chatAsk(body: JsonObject): Ask {
        val messages = body.getValue("messages").jsonArray.map { it.jsonObject }
        // The gateway always puts its output instruction first, as a system message.
        val instruction = messages.first().getValue("content").jsonPrimitive.content
        val turns = messages.drop(1).map { message ->
            val role = message.getValue("role").jsonPrimitive.content
            val content = message["content"]
            val parts = (content as? JsonArray)?.map { it.jsonObject }.orEmpty()
            val text = (content as? JsonPrimitive)?.contentOrNull
                ?: parts.mapNotNull { it["text"]?.jsonPrimitive?.content }.joinToString("\n")
            val images = parts.mapNotNull { it["image_url"]?.jsonObject?.get("url")?.jsonPrimitive?.content }
            Turn(role, if (role == "tool") "" else text, images.map(::dataSize), if (role == "tool") text else null)
        }
        val tools = body["tools"]?.jsonArray.orEmpty().map { element ->
            val function = element.jsonObject.getValue("function").jsonObject
            Tool(function.getValue("name").jsonPrimitive.content, function["parameters"]?.jsonObject ?: JsonObject(emptyMap()))
        }
        return Ask(body.getValue("model").jsonPrimitive.content, instruction, turns, tools, body.toString().length)
    }

    private fun responsesAsk(body: JsonObject): Ask {
        val turns = body.getValue("input").jsonArray.map { it.jsonObject }.mapNotNull { item ->
            when (item["type"]?.jsonPrimitive?.content) {
                "message" -> {
                    val parts = item.getValue("content").jsonArray.map { it.jsonObject }
                    Turn(
                        item.getValue("role").jsonPrimitive.content,
                        parts.mapNotNull { it["text"]?.jsonPrimitive?.content }.joinToString("\n"),
                        parts.mapNotNull { it["image_url"]?.jsonPrimitive?.content }.map(::dataSize),
                    )
                }
                "function_call" -> Turn("assistant", "", emptyList())
                "function_call_output" -> Turn("tool", "", emptyList(), item.getValue("output").jsonPrimitive.content)
                else -> null
            }
        }
        val tools = body["tools"]?.jsonArray.orEmpty().map { element ->
            val tool = element.jsonObject
            Tool(tool.getValue("name").jsonPrimitive.content, tool["parameters"]?.jsonObject ?: JsonObject(emptyMap()))
        }
        return Ask(body.getValue("model").jsonPrimitive.content, body["instructions"]?.jsonPrimitive?.content.orEmpty(), turns, tools, body.toString().length)
    }

    // The byte count of a data URL's payload; another URL counts as 0.
    private fun dataSize(url: String): Int =
        if (url.startsWith("data:") && ";base64," in url) Base64.getDecoder().decode(url.substringAfter(";base64,")).size else 0

    private fun reply(ask: Ask): Reply {
        val last = ask.turns.lastOrNull()
        // After a tool result, its payload is restated.
        if (last?.toolOutput != null) return Reply(text = answer(ask, restated(last.toolOutput)))
        // A tool is called when one is offered and the request names it (the probe, a flow's tool step).
        val said = ask.turns.filter { it.role != "tool" }.joinToString("\n") { it.text }
        val tool = ask.tools.firstOrNull { tool -> tool.name in said || tool.name.replace("__", ".") in said }
        if (tool != null) return Reply(toolName = tool.name, arguments = arguments(tool, said, studentText(ask)).toString())
        return Reply(text = answer(ask, null))
    }

    // The last user message's text; a message of images alone is described by their count and sizes.
    private fun studentText(ask: Ask): String {
        val turn = ask.turns.lastOrNull { it.role == "user" } ?: return ""
        if (turn.text.isNotBlank() || turn.imageSizes.isEmpty()) return turn.text
        return "收到 ${turn.imageSizes.size} 张图片（${turn.imageSizes.joinToString("、")} 字节）"
    }

    // Each property of the tool's schema takes the value the request gives it ("token 设置为 X",
    // "name=X", "name: X"); a required string the request does not give takes the student's text.
    private fun arguments(tool: Tool, said: String, student: String): JsonObject = buildJsonObject {
        val properties = tool.schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
        val required = (tool.schema["required"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        properties.forEach { (name, schema) ->
            val type = (schema as? JsonObject)?.get("type")?.jsonPrimitive?.contentOrNull
            val given = Regex(Regex.escape(name) + "\\s*(?:设置为|设为|为|=|:|：)\\s*\"?([^\\s，。；;,\"]+)").find(said)?.groupValues?.get(1)
            when {
                given != null && type == "integer" -> given.toLongOrNull()?.let { put(name, it) }
                given != null && type == "number" -> given.toDoubleOrNull()?.let { put(name, it) }
                given != null && type == "boolean" -> given.toBooleanStrictOrNull()?.let { put(name, it) }
                given != null -> put(name, given)
                name in required && (type == null || type == "string") -> put(name, student)
            }
        }
    }

    // A tool result is {"status":...,"payload":{...}}: its payload's values, one a line.
    private fun restated(output: String): String {
        val payload = runCatching { Json.parseToJsonElement(output).jsonObject["payload"] }.getOrNull() as? JsonObject
            ?: return output
        return payload.values.joinToString("\n") { value -> (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: value.toString() }
    }

    // The visible reply: bare data when the instruction asks for {"data":...}, else a teaching draft in
    // the first allowed mode whose text block is [text], the probe's phrase or the student's message.
    private fun answer(ask: Ask, text: String?): String {
        val said = ask.turns.joinToString("\n") { it.text }
        val modes = Regex("mode \\(one of ([A-Z_, ]+)\\)").find(ask.instruction)?.groupValues?.get(1)
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val student = studentText(ask)
        if ("未信任草稿：" in said) {
            // The semantic review contract.
            val basis = ask.turns.last { "未信任草稿：" in it.text }.text.lineSequence().first().take(200)
            return buildJsonObject {
                putJsonObject("data") { put("status", "VERIFIED"); putJsonArray("issues") {}; put("basis", basis) }
            }.toString()
        }
        if (modes.isEmpty()) return buildJsonObject { put("data", bareData(ask, said)) }.toString()
        val marks = examMarks(student)
        val shown = text
            ?: Regex("请用文字块只写：([^\\n]*)").find(student)?.groupValues?.get(1)
            ?: marks?.let { "得分 ${it.second}/${it.third}" }
            ?: student
        return buildJsonObject {
            put("mode", modes.first())
            putJsonArray("blocks") { addJsonObject { put("type", "text"); put("markdown", shown) } }
            putJsonObject("sections") {}
            putJsonArray("conceptIds") {}
            putJsonArray("methodIds") {}
            put("data", marks?.first ?: JsonObject(emptyMap()))
            put("requestedCompletion", "requestedCompletion=true" in said)
        }.toString()
    }

    // A recognition request names its schema and purpose in its system text; the stand-in reads no
    // image, so it reports each page it received (its size) and leaves the text for the student.
    private fun bareData(ask: Ask, said: String): JsonObject {
        val schema = Regex("schema=(recognition-v\\d+)").find(said)?.groupValues?.get(1) ?: return JsonObject(emptyMap())
        val purpose = Regex("purpose=([A-Z_]+)").find(said)?.groupValues?.get(1)
        val sizes = ask.turns.lastOrNull { it.role == "user" }?.imageSizes.orEmpty()
        val pages = buildJsonArray {
            sizes.forEachIndexed { page, size ->
                addJsonObject {
                    put("id", "page-${page + 1}")
                    put("text", "")
                    putJsonArray("region") { add(0.0); add(0.0); add(1.0); add(1.0) }
                    put("uncertain", false)
                    put("reason", "图片 ${page + 1}：$size 字节，替身未识别文字")
                    put("page", page)
                }
            }
        }
        if (schema == "recognition-v2" && purpose == "QUESTION" && sizes.isNotEmpty()) return buildJsonObject {
            putJsonArray("questions") {
                addJsonObject {
                    put("id", "q1")
                    put("text", "")
                    put("completeness", "INCOMPLETE")
                    put("reason", "收到 ${sizes.size} 张图片（${sizes.joinToString("、")} 字节），替身未识别文字")
                    putJsonArray("options") {}
                    putJsonObject("conditions") {}
                    put("regions", pages)
                    putJsonArray("uncertainSpans") {}
                }
            }
        }
        return buildJsonObject {
            put("questionText", "")
            put("steps", pages)
            putJsonObject("conditions") {}
            put("missingQuestion", true)
            putJsonArray("questionRegions") {}
        }
    }

    // An exam paper to grade ({"questions":[{id, points, answer, studentAnswer}]}): full points where
    // the student's answer equals the reference answer, ignoring spaces and case, else none.
    private fun examMarks(student: String): Triple<JsonObject, Int, Int>? {
        val paper = runCatching { Json.parseToJsonElement(student).jsonObject }.getOrNull() ?: return null
        val questions = (paper["questions"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.filter { "studentAnswer" in it } ?: return null
        if (questions.isEmpty()) return null
        fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        fun String.plain() = filterNot(Char::isWhitespace).lowercase()
        var scored = 0
        var total = 0
        val data = buildJsonObject {
            putJsonArray("questions") {
                questions.forEach { question ->
                    val points = question.text("points").toIntOrNull() ?: 0
                    val right = question.text("studentAnswer").plain().let { it.isNotEmpty() && it == question.text("answer").plain() }
                    scored += if (right) points else 0
                    total += points
                    addJsonObject {
                        put("id", question.text("id"))
                        put("points", if (right) points else 0)
                        put("explanation", if (right) "与参考答案一致" else "参考答案：${question.text("answer")}")
                    }
                }
            }
        }
        return Triple(data, scored, total)
    }

    // The text cut into pieces of a few characters, never between the halves of a surrogate pair.
    private fun pieces(text: String): List<String> {
        val result = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = minOf(start + 24, text.length)
            if (end < text.length && text[end].isLowSurrogate()) end++
            result += text.substring(start, end)
            start = end
        }
        return result
    }

    private fun chatFrames(ask: Ask, reply: Reply): List<String> {
        val id = "chatcmpl-${UUID.randomUUID()}"
        val created = System.currentTimeMillis() / 1000
        fun frame(delta: JsonObject, finish: String?) = buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("created", created); put("model", ask.model)
            putJsonArray("choices") { addJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) } }
        }.toString()
        val frames = mutableListOf(frame(buildJsonObject { put("role", "assistant"); put("content", "") }, null))
        if (reply.toolName != null) {
            frames += frame(buildJsonObject {
                putJsonArray("tool_calls") {
                    addJsonObject {
                        put("index", 0); put("id", "call_${UUID.randomUUID().toString().replace("-", "")}"); put("type", "function")
                        putJsonObject("function") { put("name", reply.toolName); put("arguments", "") }
                    }
                }
            }, null)
            pieces(reply.arguments.orEmpty()).forEach { piece ->
                frames += frame(buildJsonObject {
                    putJsonArray("tool_calls") { addJsonObject { put("index", 0); putJsonObject("function") { put("arguments", piece) } } }
                }, null)
            }
        } else {
            pieces(reply.text.orEmpty()).forEach { piece -> frames += frame(buildJsonObject { put("content", piece) }, null) }
        }
        frames += frame(JsonObject(emptyMap()), if (reply.toolName != null) "tool_calls" else "stop")
        val out = (reply.text ?: reply.arguments).orEmpty().length
        frames += buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("created", created); put("model", ask.model)
            put("choices", JsonArray(emptyList()))
            putJsonObject("usage") { put("prompt_tokens", ask.bodyChars / 4); put("completion_tokens", out); put("total_tokens", ask.bodyChars / 4 + out) }
        }.toString()
        return frames
    }

    private fun responsesFrames(ask: Ask, reply: Reply): List<String> {
        val id = "resp_${UUID.randomUUID().toString().replace("-", "")}"
        val itemId = (if (reply.toolName != null) "fc_" else "msg_") + UUID.randomUUID().toString().replace("-", "")
        fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
            buildJsonObject { put("type", type); fill() }.toString()
        fun response(status: String, output: List<JsonElement>) = buildJsonObject {
            put("id", id); put("object", "response"); put("status", status); put("model", ask.model)
            put("output", JsonArray(output))
            if (status == "completed") {
                val out = (reply.text ?: reply.arguments).orEmpty().length
                putJsonObject("usage") { put("input_tokens", ask.bodyChars / 4); put("output_tokens", out); put("total_tokens", ask.bodyChars / 4 + out) }
            } else put("usage", JsonNull)
        }
        val frames = mutableListOf(event("response.created") { put("response", response("in_progress", emptyList())) })
        val item: JsonObject
        if (reply.toolName != null) {
            val callId = "call_${UUID.randomUUID().toString().replace("-", "")}"
            fun call(status: String, arguments: String) = buildJsonObject {
                put("type", "function_call"); put("id", itemId); put("call_id", callId); put("name", reply.toolName)
                put("arguments", arguments); put("status", status)
            }
            frames += event("response.output_item.added") { put("output_index", 0); put("item", call("in_progress", "")) }
            pieces(reply.arguments.orEmpty()).forEach { piece ->
                frames += event("response.function_call_arguments.delta") { put("output_index", 0); put("item_id", itemId); put("delta", piece) }
            }
            frames += event("response.function_call_arguments.done") { put("output_index", 0); put("item_id", itemId); put("arguments", reply.arguments) }
            item = call("completed", reply.arguments.orEmpty())
        } else {
            fun message(status: String, content: JsonArray) = buildJsonObject {
                put("type", "message"); put("id", itemId); put("status", status); put("role", "assistant"); put("content", content)
            }
            frames += event("response.output_item.added") { put("output_index", 0); put("item", message("in_progress", JsonArray(emptyList()))) }
            pieces(reply.text.orEmpty()).forEach { piece ->
                frames += event("response.output_text.delta") { put("output_index", 0); put("item_id", itemId); put("content_index", 0); put("delta", piece) }
            }
            item = message("completed", buildJsonArray {
                addJsonObject { put("type", "output_text"); put("text", reply.text); putJsonArray("annotations") {} }
            })
        }
        frames += event("response.output_item.done") { put("output_index", 0); put("item", item) }
        frames += event("response.completed") { put("response", response("completed", listOf(item))) }
        return frames
    }
}
