/*
 * Sends tutoring requests to a model service over either a chat-completions or a responses wire
 * protocol and turns the replies into typed results. ModelGateway.complete validates the config
 * and the message history, has a protocol adapter encode the request with local images embedded as
 * data URLs, and posts it with an optional bearer key. It then maps HTTP failures to ModelFailure
 * reasons and streams the server-sent events into an assembler whose finish yields the reply.
 * classifyLabel takes the same path without streaming and returns one label from a caller-given
 * set. The top-level functions check configs and histories, word the output instruction, render
 * blocks and tool results as text, translate tool names, and parse reply text into a teaching
 * draft.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolResult
import cn.pririvo.aitutor.skill.flows.ContractJson
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Holds one HTTP client derived from the given one and reuses it for every call; every public
 * method does its work on Dispatchers.IO, so callers may invoke it from any coroutine. Deliberate
 * failures are ModelFailure reason codes, except the require checks at the start of classifyLabel,
 * which surface as IllegalArgumentException, and cancellation, which passes through untouched.
 */
class ModelGateway(
    private val secrets: SecretStore,
    private val assets: AssetStore,
    client: OkHttpClient = OkHttpClient(),
    readTimeout: Duration = DEFAULT_READ_TIMEOUT,
    callTimeout: Duration = DEFAULT_CALL_TIMEOUT,
) {
    // The client never follows redirects or retries, and bounds total and idle time.
    private val http = client
        .newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(callTimeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()

    /**
     * Returns the assembled reply for one tutoring turn. onStream, when given, first receives
     * Thinking just before the request goes out, then a Streaming event each time the visible text
     * changes; it runs on the IO thread that reads the body.
     */
    suspend fun complete(
        config: ModelConfig,
        request: ModelRequest,
        onStream: ((ModelStream) -> Unit)? = null,
    ): ModelReply =
        withContext(Dispatchers.IO) {
            // Runs outside the try so its INVALID_CONFIG reason reaches the caller unchanged,
            // whereas any broken history rule is reported only as INVALID_REQUEST.
            validateModelConfig(config)
            try {
                validateHistory(request)
            } catch (_: Exception) {
                throw ModelFailure("INVALID_REQUEST")
            }
            // Any protocol other than CHAT_COMPLETIONS selects the responses adapter, and the same
            // test picks the path segment below.
            val adapter = if (config.protocol == Protocol.CHAT_COMPLETIONS) ChatCompletionsAdapter() else ResponsesAdapter()
            val body = try {
                // The resolver embeds each referenced image from this request's workspace; a
                // ModelFailure from it, such as ASSET_UNAVAILABLE, is rethrown as is, while any
                // other encoding error becomes INVALID_REQUEST.
                adapter.encode(config, request) { imageData(request.workspaceId, it.assetId) }
            } catch (failure: ModelFailure) {
                throw failure
            } catch (_: Exception) {
                throw ModelFailure("INVALID_REQUEST")
            }
            // Appended as path segments to the configured base, so a base path ending in /v1
            // becomes /v1/responses for the responses protocol.
            val endpoint = if (config.protocol == Protocol.CHAT_COMPLETIONS) "chat/completions" else "responses"
            val url =
                config.endpoint
                    .trimEnd(*charArrayOf())
                    .toHttpUrl()
                    .newBuilder()
                    .addPathSegments(endpoint)
                    .build()
            // A blank alias means the endpoint takes no key and no Authorization header is sent; a
            // named alias the store cannot resolve stops the call before any network traffic.
            val key = if (config.secretAlias.isBlank()) null
      else secrets.get(config.secretAlias) ?: throw ModelFailure("SECRET_UNAVAILABLE")
            val builder = Request
                .Builder()
                .url(url)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            if (key != null) {
                try {
                    // OkHttp rejects control characters in header values; report that as a
                    // configuration error without revealing the secret.
                    builder.header("Authorization", "Bearer $key")
                } catch (_: Exception) {
                    throw ModelFailure("SECRET_UNAVAILABLE")
                }
            }

            onStream?.invoke(ModelStream.Thinking)
            // Cancellation is rethrown untouched so the coroutine machinery sees it, await already
            // wraps transport errors as NETWORK, and anything else thrown while starting the call
            // is also reported as NETWORK with the original as cause.
            val response = try {
                http.newCall(builder.build()).await()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: ModelFailure) {
                throw failure
            } catch (failure: Exception) {
                throw ModelFailure("NETWORK", cause = failure)
            }
            // use closes the response on every path, including the error mapping. Because
            // redirects are disabled, a 3xx arrives here as a non-success: 302 becomes
            // REDIRECT_REJECTED, 503 SERVICE_UNAVAILABLE and 404 REQUEST_REJECTED.
            response.use { actual ->
                if (!actual.isSuccessful) {
                    val code = actual.code
                    val reason =
                        when {
                            code == 401 || code == 403 -> "AUTHENTICATION"
                            code == 429 -> "RATE_LIMIT"
                            code in 300..399 -> "REDIRECT_REJECTED"
                            code in 500..599 -> "SERVICE_UNAVAILABLE"
                            else -> "REQUEST_REJECTED"
                        }
                    throw ModelFailure(reason, code)
                }
                // The assembler is created only after a success status, is fed each event of the
                // body, and its finish produces the ModelReply that complete returns.
                val assembler = adapter.openStream(config, request)
                actual.streamBody(assembler, onStream)
                assembler.finish()
            }
        }

    /**
     * Classifies a student sentence against the built-in INTENT_LABELS set.
     */
    suspend fun classify(
        config: ModelConfig,
        systemPrompt: String,
        studentSentence: String,
    ): String = classifyLabel(config, systemPrompt, studentSentence, INTENT_LABELS)

    /**
     * Makes one non-streaming request and returns the label the adapter reads from the reply, but
     * only if it belongs to labels. The body is read whole, up to 1 MiB, before parsing, and a
     * reply that is not a JSON object or that the adapter cannot interpret fails as INVALID_REPLY.
     */
    suspend fun classifyLabel(
        config: ModelConfig,
        systemPrompt: String,
        studentSentence: String,
        labels: Set<String>,
    ): String =
        withContext(Dispatchers.IO) {
            // These checks throw IllegalArgumentException rather than ModelFailure; an empty set
            // or one of 65 labels is rejected here.
            require(labels.isNotEmpty() &&
                labels.size <= 64 &&
                labels.all { it.matches(Regex("")) },
            )
            validateModelConfig(config)
            // A blank sentence or prompt is a caller error and fails before any request is made.
            require(studentSentence.isNotBlank()) { "Intent classification needs a non-blank student sentence" }
            require(systemPrompt.isNotBlank()) { "Intent classification needs the packaged classifier prompt" }
            val adapter =
                if (config.protocol == Protocol.CHAT_COMPLETIONS) ChatCompletionsAdapter() else ResponsesAdapter()
            // Unlike complete, the body is built here rather than by the adapter's encoder; the
            // adapter instance only decides the body shape and later reads the label.
            val body = classifyBody(config, adapter, systemPrompt, studentSentence)
            val endpoint = if (config.protocol == Protocol.CHAT_COMPLETIONS) "chat/completions" else "responses"
            val url =
                config.endpoint
                    .trimEnd(*charArrayOf())
                    .toHttpUrl()
                    .newBuilder()
                    .addPathSegments(endpoint)
                    .build()
            val key = if (config.secretAlias.isBlank()) null
      else secrets.get(config.secretAlias) ?: throw ModelFailure("SECRET_UNAVAILABLE")
            val builder = Request
                .Builder()
                .url(url)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            if (key != null) {
                try {
                    builder.header("Authorization", "Bearer $key")
                } catch (_: Exception) {
                    throw ModelFailure("SECRET_UNAVAILABLE")
                }
            }
            val response = try {
                http.newCall(builder.build()).await()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: ModelFailure) {
                throw failure
            } catch (failure: Exception) {
                throw ModelFailure("NETWORK", cause = failure)
            }
            val responseBody = response.use { actual ->
                if (!actual.isSuccessful) {
                    val code = actual.code
                    val reason =
                        when {
                            code == 401 || code == 403 -> "AUTHENTICATION"
                            code == 429 -> "RATE_LIMIT"
                            code in 300..399 -> "REDIRECT_REJECTED"
                            code in 500..599 -> "SERVICE_UNAVAILABLE"
                            else -> "REQUEST_REJECTED"
                        }
                    throw ModelFailure(reason, code)
                }
                actual.readBody()
            }
            val reply = try {
                ContractJson.parseObject(responseBody)
            } catch (_: Exception) {
                throw ModelFailure("INVALID_REPLY")
            }
            val label = try {
                adapter.classify(reply)
            } catch (failure: ModelFailure) {
                throw failure
            } catch (_: Exception) {
                throw ModelFailure("INVALID_REPLY")
            }
            // A well-formed reply whose label lies outside the caller's set gets its own reason,
            // UNCLASSIFIED_INTENT, so callers can tell it apart from a malformed reply.
            if (label !in labels) throw ModelFailure("UNCLASSIFIED_INTENT")
            label
        }

    /**
     * Builds the classification body in the chosen protocol's shape. Config parameters are copied
     * first, minus any token limit, and the fixed fields follow, so the limit is always
     * CLASSIFY_MAX_TOKENS and storage is always off; a config with temperature 0.2 and max_tokens
     * 500 sends temperature 0.2 with max_tokens 2048.
     */
    private fun classifyBody(
        config: ModelConfig,
        adapter: WireAdapter,
        systemPrompt: String,
        student: String,
    ): JsonObject {
        return when (adapter) {
            is ChatCompletionsAdapter ->
                buildJsonObject {
                    config.parameters.forEach { (key, value) ->
                        if (key != "max_tokens" && key != "max_completion_tokens") put(key, value)
                    }
                    put("model", config.modelId)
                    put("stream", false)
                    put("store", false)
                    put("max_tokens", CLASSIFY_MAX_TOKENS)
                    put(
                        "messages",
                        buildJsonArray {
                            add(
                                buildJsonObject {
                                    put("role", "system")
                                    put("content", systemPrompt)
                                },
                            )
                            add(
                                buildJsonObject {
                                    put("role", "user")
                                    put("content", student)
                                },
                            )
                        },
                    )
                }
            else ->
                buildJsonObject {
                    // The responses shape carries the prompt as instructions and the sentence as
                    // one input_text item, with the limit under max_output_tokens.
                    config.parameters.forEach { (key, value) ->
                        if (key != "max_tokens" && key != "max_completion_tokens" &&
                            key != "max_output_tokens"
                        ) {
                            put(key, value)
                        }
                    }
                    put("model", config.modelId)
                    put("stream", false)
                    put("store", false)
                    put("max_output_tokens", CLASSIFY_MAX_TOKENS)
                    put("instructions", systemPrompt)
                    put(
                        "input",
                        buildJsonArray {
                            add(
                                buildJsonObject {
                                    put("type", "message")
                                    put("role", "user")
                                    put(
                                        "content",
                                        buildJsonArray {
                                            add(
                                                buildJsonObject {
                                                    put("type", "input_text")
                                                    put("text", student)
                                                },
                                            )
                                        },
                                    )
                                },
                            )
                        },
                    )
                }
        }
    }

    /**
     * Reads the whole body into memory, checking for cancellation between reads. The 1 MiB cap is
     * tested before each write: with 1,044,480 bytes already held, a further 8,192-byte read would
     * reach 1,052,672 and fails as REPLY_TOO_LARGE. A missing body is INVALID_REPLY and read
     * errors become NETWORK.
     */
    @Throws(ModelFailure::class)
    private suspend fun Response.readBody(): ByteArray = try {
        val source = body?.byteStream() ?: throw ModelFailure("INVALID_REPLY")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            coroutineContext.ensureActive()
            val read = source.read(buffer)
            if (read < 0) break
            if (output.size() + read > 1024 * 1024) {
                throw ModelFailure("REPLY_TOO_LARGE")
            }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: ModelFailure) {
        throw failure
    } catch (failure: Exception) {
        throw ModelFailure("NETWORK", cause = failure)
    }

    // Feeds each server-sent event to the assembler and reports every change of the visible text.
    @Throws(ModelFailure::class)
    private fun Response.streamBody(
        assembler: StreamAssembler,
        onStream: ((ModelStream) -> Unit)? = null,
    ) {
        val responseBody = body ?: throw ModelFailure("INVALID_REPLY")
        val source = responseBody.byteStream() ?: throw ModelFailure("INVALID_REPLY")
        // Remembers the last text sent to onStream so frames that leave the visible text unchanged
        // produce no event; frames yielding Hi, Hi, then Hi! emit two Streaming events.
        var lastVisible: String? = null
        try {
            // readSse is also passed MAX_STREAM_BYTES, a supplier of the assembler's retained
            // size, and a callback that raises REPLY_TOO_LARGE.
            readSse(source,
                MAX_STREAM_BYTES,
                { frame ->
                    assembler.accept(frame)
                    if (onStream != null) {
                        val visible = assembler.visibleText()
                        if (visible != null && visible != lastVisible) {
                            lastVisible = visible
                            onStream.invoke(ModelStream.Streaming(visible))
                        }
                    }
                    // The frame handler answers false for a frame whose trimmed content is [DONE],
                    // and true for any other.
                    frame.trim() != "[DONE]"
                },
                { assembler.retained() },
                { throw ModelFailure("REPLY_TOO_LARGE") },
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ModelFailure) {
            throw failure
        } catch (failure: IOException) {
            throw ModelFailure("NETWORK", cause = failure)
        } catch (failure: Exception) {
            // Read errors surface as NETWORK, while any other exception thrown while handling
            // frames is reported as INVALID_REPLY.
            throw ModelFailure("INVALID_REPLY")
        }
    }

    // Embeds an asset as a data URL after checking its size and its leading magic bytes;
    // anything too large or unrecognised fails as ASSET_UNAVAILABLE.
    private fun imageData(
        workspace: String,
        id: String,
    ): String =
        try {
            // The 25 MiB ceiling is enforced while copying, so an oversized asset is abandoned at
            // the first read that would cross it rather than after loading it fully; the failed
            // require is caught below and becomes ASSET_UNAVAILABLE.
            val ceiling = 25 * 1024 * 1024
            val bytes =
                assets.open(workspace, id).use { input ->
                    val output = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        require(output.size() + read <= ceiling)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            // The type comes only from the leading bytes, tested branch by branch; an asset
            // shorter than a branch's prefix falls through to the next branch, and one matching
            // none fails.
            val mime =
                when {
                    bytes.size >= 8 &&
                        bytes.take(8) == listOf(137, 80, 78, 71, 13, 10, 26, 10).map { it.toByte() } -> "image/png"
                    bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                        bytes[2] == 0xFF.toByte() -> "image/jpeg"
                    bytes.size >= 6 &&
                        String(bytes.copyOfRange(0, 6), Charsets.US_ASCII) in setOf("", "") -> "image/gif"
                    bytes.size >= 12 && String(bytes.copyOfRange(0, 4), Charsets.US_ASCII) == "RIFF" &&
                        String(bytes.copyOfRange(8, 12), Charsets.US_ASCII) == "" -> ""
                    else -> throw IllegalArgumentException()
                }
            "data:$mime;base64,${Base64.getEncoder().encodeToString(bytes)}"
        } catch (_: Exception) {
            throw ModelFailure("ASSET_UNAVAILABLE")
        }
}

private const val FENCE = "```"
/**
 * Matches an opening fence at the start of text: three backticks, an optional language tag of
 * letters, digits or ._+-, optional spaces or tabs, then a line break.
 */
private val fenceOpening = Regex("^```[A-Za-z0-9._+-]*[ \\t]*\\r?\\n")
/**
 * OkHttp's call timeout spans the whole exchange, streamed body included, so a reply still
 * streaming after 300 seconds is cut off; the read timeout bounds each silent gap to 45 seconds.
 */
val DEFAULT_CALL_TIMEOUT: Duration = Duration.ofSeconds(300)
val DEFAULT_READ_TIMEOUT: Duration = Duration.ofSeconds(45)
val INTENT_LABELS: Set<String> = setOf("PROBLEM", "CONCEPT")

/**
 * Checks a model config and reports any violation, including an endpoint that does not parse as a
 * URL, as INVALID_CONFIG without saying which rule failed.
 */
@Throws(ModelFailure::class)
internal fun validateModelConfig(config: ModelConfig) {
    try {
        require(config.id.isNotBlank() && config.label.isNotBlank() && config.modelId.isNotBlank())
        require(config.secretAlias.length <= 200)
        val endpoint = config.endpoint.toHttpUrl()
        // Credentials, query and fragment are not allowed in the endpoint.
        require(
            endpoint.username.isEmpty() && endpoint.password.isEmpty() && endpoint.query == null && endpoint.fragment == null
        )
        // Plain http is accepted only for loopback hosts; every other host must use https.
        require(
            endpoint.scheme.equals("https", true) || endpoint.host in setOf("localhost", "127.0.0.1", "::1")
        )
        // Allowed names depend on the protocol: a chat config may not carry max_output_tokens or
        // reasoning, and a responses config may not carry max_tokens, max_completion_tokens or
        // reasoning_effort.
        val allowed = setOf("temperature", "top_p") + if (config.protocol == Protocol.RESPONSES) {
            setOf("max_output_tokens", "reasoning")
        } else {
            setOf("max_tokens", "max_completion_tokens", "reasoning_effort")
        }
        require(config.parameters.keys.all(allowed::contains))
        // Every value is type-checked: temperature 1.5 passes, while top_p 1.5, a quoted "0.5" or
        // a token limit of 0 fails.
        config.parameters.forEach { (name, value) ->
            when (name) {
                "reasoning" -> {
                    val object_ = value.jsonObject
                    require(object_.keys == setOf("effort"))
                    val level = object_.getValue("effort").jsonPrimitive
                    require(level.isString && reasoningLevelToken.matches(level.content))
                }
                "reasoning_effort" -> {
                    val level = value.jsonPrimitive
                    require(level.isString && reasoningLevelToken.matches(level.content))
                }
                "temperature", "top_p" -> {
                    val number = value.jsonPrimitive
                    require(!number.isString)
                    val amount = number.double
                    require(amount.isFinite() && amount >= 0 && amount <= if (name == "temperature") 2 else 1)
                }
                else -> {
                    // Reached only for the token-limit names, since the name check above has
                    // already rejected everything else; the value must be an unquoted integer from
                    // 1 to 1,000,000.
                    val count = value.jsonPrimitive
                    require(!count.isString && count.int in 1..1_000_000)
                }
            }
        }
    } catch (_: Exception) {
        throw ModelFailure("INVALID_CONFIG")
    }
}

/**
 * Bridges OkHttp's asynchronous enqueue to a suspending call: cancelling the coroutine cancels the
 * HTTP call, a transport failure resumes with a NETWORK ModelFailure unless the coroutine is
 * already cancelled, and a response arriving after cancellation is closed by the resume handler
 * instead of leaking.
 */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (!continuation.isCancelled) continuation.resumeWithException(ModelFailure("NETWORK", cause = error))
        }

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response) { _, value, _ -> value.close() }
        }
    })
}

/**
 * Checks a request's structure before anything is sent, throwing IllegalArgumentException at the
 * first broken rule. A request may not both accept bare data and expect a teaching draft, and tool
 * names must be unique both as given and after wireName, so a.b and a__b together fail because
 * both become a__b.
 */
fun validateHistory(request: ModelRequest) {
    require(!request.acceptsBareData || !request.expectsTeachingDraft)
    require(request.workspaceId.isNotBlank() && request.taskId.isNotBlank() && request.requestId.isNotBlank())
    require(request.messages.isNotEmpty() && request.allowedModes.isNotEmpty())
    require(request.tools.map { it.name }.distinct().size == request.tools.size)
    request.tools.forEach { tool ->
        require(Regex("[a-zA-Z0-9_.-]{1,64}").matches(tool.name) && Regex("[a-zA-Z0-9_-]{1,64}").matches(wireName(tool.name)) && tool.apiVersion > 0)
    }
    require(request.tools.map { wireName(it.name) }.distinct().size == request.tools.size)
    // seen holds every call id in the history so none is reused; pending holds calls not yet
    // answered. An assistant message calling c1 and c2, a tool message answering only c1, then a
    // user message fails at that user message.
    val seen = linkedSetOf<String>()
    val pending = linkedSetOf<String>()
    request.messages.forEach { message ->
        require(message.role in setOf("system", "developer", "user", "assistant", "tool"))
        require(message.calls.isEmpty() || message.role == "assistant")
        require(message.results.isEmpty() || message.role == "tool")
        require(message.role != "tool" || message.results.isNotEmpty() && message.blocks.isEmpty())
        // Every pending tool call must be answered before any non-tool message follows.
        require(message.role == "tool" || pending.isEmpty())
        message.calls.forEach { call ->
            require(call.id.isNotBlank() && seen.add(call.id))
            pending.add(call.id)
        }
        // A result for an unknown or already answered call fails, because remove returns false.
        message.results.forEach { result -> require(pending.remove(result.callId)) }
        // A continuation must point at this request's own workspace and task.
        message.continuation?.let { continuation ->
            require(continuation.workspaceId == request.workspaceId && continuation.taskId == request.taskId)
        }
    }
    // The history may not end with calls still unanswered.
    require(pending.isEmpty())
}

/**
 * Returns the format instruction for the model: a bare-data request gets the short data-only
 * wording, and every other request gets the full teaching-draft wording listing its allowed modes
 * by name.
 */
fun outputInstruction(request: ModelRequest): String = if (request.acceptsBareData) {
    "Return exactly one JSON object in the form {\"data\":{...}}. Put all requested structured fields inside data. Do not add type, mode, blocks, sections, explanations, answers, or tool calls."
} else {
    "Return only a JSON teaching draft, or call an offered tool. Draft fields: mode (one of ${request.allowedModes.joinToString { it.name }}), blocks, sections, conceptIds, methodIds, data, requestedCompletion (boolean). requestedCompletion is a host protocol flag, not your teaching judgement: set it true ONLY when this turn's instruction asks for requestedCompletion=true, and it must be false on every other turn - a completion claim from any other turn is rejected by the host and that whole draft is lost. The host decides which turn closes the task. blocks and each sections value are arrays of content blocks. Allowed blocks: {\"type\":\"text\",\"markdown\":\"中文内容\"}, {\"type\":\"math\",\"latex\":\"x\",\"display\":true}, {\"type\":\"image\",\"assetId\":\"existing-local-id\",\"caption\":\"\"}, {\"type\":\"table\",\"headers\":[\"列\"],\"rows\":[[\"值\"]]}. sections and data are objects; conceptIds and methodIds are string arrays. No extra draft fields. Do not invent image asset IDs."
}

/**
 * Renders a content block as plain text: math is wrapped in display or inline LaTeX delimiters, a
 * table becomes compact JSON of its headers and rows, and an image contributes only its caption.
 */
fun blockText(block: ContentBlock): String = when (block) {
    is ContentBlock.Text -> block.markdown
    is ContentBlock.Math -> if (block.display) "\\[${block.latex}\\]" else "\\(${block.latex}\\)"
    is ContentBlock.Table -> buildJsonObject {
        put("headers", kotlinx.serialization.json.JsonArray(block.headers.map { JsonPrimitive(it) }))
        put("rows", kotlinx.serialization.json.JsonArray(block.rows.map { row -> kotlinx.serialization.json.JsonArray(row.map { JsonPrimitive(it) }) }))
    }.toString()
    is ContentBlock.Image -> block.caption
}

/**
 * Serialises a tool result as a JSON object holding its status and payload.
 */
fun resultText(result: ToolResult): String = buildJsonObject {
    put("status", result.status)
    put("payload", result.payload)
}.toString()

/**
 * Turns a tool name into its wire form, for example lesson.plan into lesson__plan.
 */
fun wireName(name: String): String = name.replace(".", "__")

/**
 * Maps a wire-form call name back to its tool spec, keeping the spec's own name and apiVersion.
 * single throws when no tool matches, and arguments that are not a JSON object fail in the parser.
 */
fun parsedCall(request: ModelRequest, id: String, name: String, arguments: String): ToolCall {
    require(id.isNotBlank())
    val spec = request.tools.single { wireName(it.name) == name }
    return ToolCall(id, spec.name, spec.apiVersion, ContractJson.parseObject(arguments.encodeToByteArray()))
}

// Strips a surrounding Markdown code fence when it wraps a JSON object.
fun unfenced(text: String): String {
    val trimmed = text.trim()
    val opening = fenceOpening.find(trimmed)
    // A fence, the line {"a":1} and a closing fence yield {"a":1}. Fenced text whose inner part
    // does not start with a brace, and any unfenced text, come back unchanged and untrimmed.
    if (opening != null && trimmed.endsWith(FENCE)) {
        val inner = trimmed.substring(opening.value.length, trimmed.length - FENCE.length).trim()
        if (inner.startsWith("{")) return inner
    }
    return text
}

// Wraps a reply that carries only data into a minimal teaching draft.
fun reviewEnvelope(body: String, request: ModelRequest): String {
    // Text that is not a JSON object passes through for the draft decoder to reject; draft
    // requests and objects already shaped like drafts, with mode plus blocks or sections, are
    // never wrapped.
    val value = runCatching { ContractJson.parseObject(body.encodeToByteArray()) }.getOrNull() ?: return body
    if (request.expectsTeachingDraft) return body
    if (value["mode"] != null && (value["blocks"] != null || value["sections"] != null)) return body
    // For a bare-data request, an object with data beside other keys is left alone, except the
    // exact pair of type json_object and data, whose data is unwrapped.
    if (request.acceptsBareData && "data" in value && value.keys != setOf("data") && !(value.keys == setOf("type", "data") && value["type"] == JsonPrimitive("json_object"))) return body
    // Without a data key, a bare-data reply is itself the data unless it uses a draft field name;
    // for other requests only the data member is kept, or an empty object. On a bare-data request,
    // {"score":3} becomes a draft in the first allowed mode with data {"score":3} and every other
    // field empty.
    val data = if (request.acceptsBareData && "data" !in value) {
        if (value.keys.any { it in setOf("mode", "blocks", "sections", "conceptIds", "methodIds", "requestedCompletion") }) return body
        value
    } else value["data"] ?: JsonObject(emptyMap())
    // With no allowed mode the body is returned unchanged.
    val mode = request.allowedModes.firstOrNull() ?: return body
    return buildJsonObject {
        put("mode", mode.name)
        put("blocks", kotlinx.serialization.json.JsonArray(emptyList()))
        put("sections", JsonObject(emptyMap()))
        put("conceptIds", kotlinx.serialization.json.JsonArray(emptyList()))
        put("methodIds", kotlinx.serialization.json.JsonArray(emptyList()))
        put("data", data)
        put("requestedCompletion", false)
    }.toString()
}

/**
 * Parses reply text into a teaching draft, returning null for null or blank text. Each failure is
 * INVALID_REPLY with a diagnostic naming the stage: DRAFT_JSON when the unfenced text is not a
 * JSON object, DRAFT_SCHEMA when the codec rejects it after any wrapping, and DRAFT_MODE when its
 * mode is not allowed. The first two carry at most the first 65,536 characters.
 */
fun draft(text: String?, request: ModelRequest): TeachingDraft? {
    if (text.isNullOrBlank()) return null
    val body = unfenced(text)
    try {
        ContractJson.parseObject(body.encodeToByteArray())
    } catch (_: Exception) {
        throw ModelFailure("INVALID_REPLY", cause = ReplyDiagnostic(ReplyFailureStage.DRAFT_JSON, body.take(65_536)))
    }
    val result = try {
        TeachingDraftCodec.decode(reviewEnvelope(body, request).encodeToByteArray())
    } catch (_: Exception) {
        throw ModelFailure("INVALID_REPLY", cause = ReplyDiagnostic(ReplyFailureStage.DRAFT_SCHEMA, body.take(65_536)))
    }
    if (result.mode !in request.allowedModes) throw ModelFailure("INVALID_REPLY", cause = ReplyDiagnostic(ReplyFailureStage.DRAFT_MODE))
    return result
}

/**
 * Checks calls from a new reply: their ids must be distinct and none may repeat an id already in
 * the request's history; a violation throws IllegalArgumentException.
 */
fun checkedCalls(calls: List<ToolCall>, request: ModelRequest) {
    require(calls.map { it.id }.distinct().size == calls.size)
    val existing = request.messages.flatMap { it.calls }.map { it.id }.toSet()
    calls.forEach { require(it.id !in existing) }
}

/**
 * Reads a key that must be present and hold a JSON string; a number, boolean, null or missing key
 * throws.
 */
fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.also { require(it.isString) }.content

/**
 * Token limit for every classification request, sent as max_tokens or max_output_tokens depending
 * on the protocol.
 */
const val CLASSIFY_MAX_TOKENS = 2048
