package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.skill.flows.ContractJson

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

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

    suspend fun complete(
        config: ModelConfig,
        request: ModelRequest,
        onStream: ((ModelStream) -> Unit)? = null,
    ): ModelReply =
        withContext(Dispatchers.IO) {
            validateModelConfig(config)
            try {
                validateHistory(request)
            } catch (_: Exception) {
                throw ModelFailure("INVALID_REQUEST")
            }
            val adapter = if (config.protocol == Protocol.CHAT_COMPLETIONS) ChatCompletionsAdapter() else ResponsesAdapter()
            val body = try {
                adapter.encode(config, request) { imageData(request.workspaceId, it.assetId) }
            } catch (failure: ModelFailure) {
                throw failure
            } catch (_: Exception) {
                throw ModelFailure("INVALID_REQUEST")
            }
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
                    // OkHttp rejects control characters in header values; report that as a
                    // configuration error without revealing the secret.
                    builder.header("Authorization", "Bearer $key")
                } catch (_: Exception) {
                    throw ModelFailure("SECRET_UNAVAILABLE")
                }
            }

            onStream?.invoke(ModelStream.Thinking)
            val response = try {
                http.newCall(builder.build()).await()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: ModelFailure) {
                throw failure
            } catch (failure: Exception) {
                throw ModelFailure("NETWORK", cause = failure)
            }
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
                val assembler = adapter.openStream(config, request)
                actual.streamBody(assembler, onStream)
                assembler.finish()
            }
        }

    suspend fun classify(
        config: ModelConfig,
        systemPrompt: String,
        studentSentence: String,
    ): String = classifyLabel(config, systemPrompt, studentSentence, INTENT_LABELS)

    suspend fun classifyLabel(
        config: ModelConfig,
        systemPrompt: String,
        studentSentence: String,
        labels: Set<String>,
    ): String =
        withContext(Dispatchers.IO) {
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
            if (label !in labels) throw ModelFailure("UNCLASSIFIED_INTENT")
            label
        }

    private fun classifyBody(
        config: ModelConfig,
        adapter: WireAdapter,
        systemPrompt: String,
        student: String,
    ): JsonObject {
        val limit = 2048
        return when (adapter) {
            is ChatCompletionsAdapter ->
                buildJsonObject {
                    config.parameters.forEach { (key, value) ->
                        if (key != "max_tokens" && key != "max_completion_tokens") put(key, value)
                    }
                    put("model", config.modelId)
                    put("stream", false)
                    put("store", false)
                    put("max_tokens", limit)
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
                    put("max_output_tokens", limit)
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
        var lastVisible: String? = null
        try {
            readSse(source,
                1024 * 1024,
                { frame ->
                    assembler.accept(frame)
                    if (onStream != null) {
                        val visible = assembler.visibleText()
                        if (visible != null && visible != lastVisible) {
                            lastVisible = visible
                            onStream.invoke(ModelStream.Streaming(visible))
                        }
                    }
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
