package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.flows.ContractJson

import java.io.InputStream
import java.io.InputStreamReader

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int

/** What a model round shows while it runs: thinking, then the visible text so far (cumulative). */
sealed interface ModelStream {
    data object Thinking : ModelStream

    data class Streaming(val text: String) : ModelStream
}

internal const val MAX_STREAM_BYTES = 1 shl 20 // 1 MiB
internal const val MAX_SSE_FRAME_CHARS = 1 shl 23 // 8 Mi chars per line or data frame
internal const val SSE_DONE_SENTINEL = "[DONE]"

/** Rejects a body that could not be parsed as an `INVALID_REPLY`. */
internal fun requireParsedBody(): Nothing = failInvalid()

internal fun parseFrame(frame: String): JsonObject? {
    if (frame.trim() == SSE_DONE_SENTINEL) return null
    return try {
        ContractJson.parseObject(frame.toByteArray(Charsets.UTF_8))
    } catch (_: Exception) {
        throw ModelFailure("INVALID_REPLY", cause = ReplyDiagnostic(
            ReplyFailureStage.FRAME_JSON,
        ))
    }
}

/** Concrete-null/missing are absent; every present non-string field changes the envelope. */
internal fun JsonObject.optionalString(key: String): String? {
    val value = this[key] ?: return null
    if (value is JsonNull) return null
    // An object or array value fails as STREAM_ENVELOPE rather than being treated as absent.
    val primitive = value as? JsonPrimitive ?: failInvalid()
    return if (primitive.isString) primitive.content else failInvalid()
}

internal fun failInvalid(): Nothing = throw ModelFailure(
    "INVALID_REPLY",
    cause = ReplyDiagnostic(ReplyFailureStage.STREAM_ENVELOPE),
)

// Argument validation failures present as INVALID_REPLY.
internal fun checkedCallsOrInvalid(
    calls: List<ToolCall>,
    request: ModelRequest,
) {
    try {
        checkedCalls(calls, request)
    } catch (_: Exception) {
        failInvalid()
    }
}

internal fun parseDraftOrInvalid(text: String, request: ModelRequest): TeachingDraft? = try {
    draft(text = text, request = request)
} catch (failure: ModelFailure) {
    throw failure
} catch (_: Exception) {
    failInvalid()
}

internal fun parseToolCall(
    request: ModelRequest,
    id: String,
    name: String,
    arguments: String,
): ToolCall = try {
    parsedCall(request, id, name, arguments)
} catch (failure: ModelFailure) {
    throw failure
} catch (_: Exception) {
    throw ModelFailure("INVALID_REPLY", cause = ReplyDiagnostic(
        ReplyFailureStage.TOOL_SCHEMA,
    ))
}

/**
 * Reads SSE framing: dispatch on a blank line, join multiline `data`
 * fields, ignore comments and other fields, and accept CR, LF and CRLF
 * line terminators. A frame rejected by [onFrame] ends the stream as
 * [StreamEnd.SENTINEL]; reaching end of input ends it as [StreamEnd.CLOSED].
 * Retained data above [maxRetained] or an over-large line or frame calls
 * [onCapReached].
 */
internal fun readSse(
    input: InputStream,
    maxRetained: Int,
    onFrame: (String) -> Boolean,
    retained: () -> Int,
    onCapReached: () -> Nothing,
): StreamEnd {
    val reader = InputStreamReader(input, Charsets.UTF_8)
    val data = StringBuilder()
    val line = StringBuilder()
    var skipFollowingLf = false
    val buffer = CharArray(8_192)

    fun dispatch(): Boolean {
        // A blank line with no data, such as a repeated blank line or a comment-only event, never
        // reaches onFrame.
        if (data.isEmpty()) return true
        val text = data.toString()
        data.setLength(0)
        val accepted = onFrame(text)
        // Checked after onFrame, because the handler is what grows the retained state.
        if (retained() > maxRetained) onCapReached()
        return accepted
    }

    fun acceptLine(): Boolean {
        val value = line.toString()
        line.setLength(0)
        if (value.isEmpty()) return dispatch()
        if (value.startsWith(":")) return true
        if (value.startsWith(DATA_FIELD_PREFIX)) {
            // Only one leading space is stripped, so any further spaces stay part of the value.
            val fragment = value.substring(DATA_FIELD_PREFIX.length).removePrefix(" ")
            val separator = if (data.isEmpty()) 0 else 1
            // Written as a subtraction so the check cannot overflow Int: data never exceeds
            // MAX_SSE_FRAME_CHARS, so the right side stays non-negative. The separator counts the
            // '\n' joiner, so 10 chars held plus a 5-char fragment is checked as 16.
            if (fragment.length > MAX_SSE_FRAME_CHARS - data.length - separator) onCapReached()
            if (data.isNotEmpty()) data.append('\n')
            data.append(fragment)
        }
        return true
    }

    while (true) {
        val count = reader.read(buffer)
        if (count < 0) break
        for (index in 0 until count) {
            val character = buffer[index]
            if (skipFollowingLf) {
                skipFollowingLf = false
                if (character == '\n') continue
            }
            when (character) {
                '\r', '\n' -> {
                    // A CR sets the flag so an LF right after it is dropped, making CRLF one line
                    // end rather than an extra blank line that would dispatch early. The flag
                    // survives across reads, so a CRLF split between two buffers is still joined.
                    skipFollowingLf = character == '\r'
                    if (!acceptLine()) return StreamEnd.SENTINEL
                }
                else -> {
                    // Checked before appending, so a line never grows past MAX_SSE_FRAME_CHARS.
                    if (line.length == MAX_SSE_FRAME_CHARS) onCapReached()
                    line.append(character)
                }
            }
        }
    }

    // Input may end without a final line terminator or blank line, so the pending line and any
    // held data are still handled.
    if (line.isNotEmpty() && !acceptLine()) return StreamEnd.SENTINEL
    return if (dispatch()) StreamEnd.CLOSED else StreamEnd.SENTINEL
}

private const val DATA_FIELD_PREFIX = "data:"

/**
 * Translates a vendor stream error into the stable [ModelFailure] taxonomy.
 * Vendor names are never displayed.
 */
internal fun streamError(error: JsonElement, otherwise: String): ModelFailure {
    val obj = error as? JsonObject
    val code = obj?.optionalString("code")
    val type = obj?.optionalString("type")
    // Only a non-string status is read, so a quoted "429" leaves status null.
    val status = (obj?.get("status") as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.int
    return when {
        // Branch order sets precedence: a rate-limit code together with status 401 yields
        // RATE_LIMIT.
        code == "rate_limit_exceeded" || type == "rate_limit_error" || status == 429 -> {
            ModelFailure("RATE_LIMIT", status = status)
        }
        code == "authentication_error" ||
            type == "authentication_error" ||
            status == 401 ||
            status == 403 -> {
            ModelFailure("AUTHENTICATION", status = status)
        }
        code == "server_error" || type == "server_error" || type == "overloaded_error" -> {
            ModelFailure("SERVICE_UNAVAILABLE", status = status)
        }
        // Provider 5xx means our service is unavailable, not that content is
        // invalid.
        status in 500..599 -> ModelFailure("SERVICE_UNAVAILABLE", status = status)
        else -> ModelFailure(otherwise, status = status)
    }
}

/**
 * A null or non-object error matches no branch and maps to SERVICE_UNAVAILABLE.
 */
internal fun failureCodeOfStreamError(error: JsonElement?): String =
    streamError(error ?: JsonNull, "SERVICE_UNAVAILABLE").code
