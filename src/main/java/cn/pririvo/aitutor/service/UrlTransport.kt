/*
 * Sends API requests over HttpURLConnection in three ways: buffered text responses, size-capped
 * binary downloads, and server-sent event streams. Each way goes through open, which checks the
 * path, configures the connection and writes any request body before the response code is read.
 * Each caller then reads from the input stream or the error stream and disconnects in a finally
 * block. The streaming call runs its blocking reads inside suspendCancellableCoroutine, and on
 * cancellation it disconnects from the IO dispatcher so that a blocked read ends.
 */
package cn.pririvo.aitutor.service

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlTransport(private val endpoint: TrustedEndpoint) : HttpTransport, SseTransport, BinaryTransport {
    private fun open(request: ApiRequest): HttpURLConnection {
        // A path outside the API prefix or with a backslash makes require throw
        // IllegalArgumentException before any connection is opened.
        require(request.path.startsWith("/api/v1/") && !request.path.contains("\\")) { "INVALID_SERVICE_REQUEST_PATH" }
        // Redirects are not followed, so requests stay on the trusted endpoint.
        val connection = (URI(endpoint.base + request.path).toURL().openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = request.method
            connectTimeout = 10_000
            readTimeout = 35_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // Caller headers are set after the default Accept, so one supplied by the caller
            // replaces it; stream relies on this to ask for text/event-stream.
            request.headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Raw bytes take precedence over the string body; when both are null, no body is
            // written.
            val bytes = request.bytes ?: request.body?.toByteArray(Charsets.UTF_8)
            if (bytes != null) {
                doOutput = true
                // The JSON default applies only when no header name matches Content-Type, ignoring
                // case.
                if (request.headers.keys.none { it.equals("Content-Type", true) }) {
                    setRequestProperty("Content-Type", "application/json")
                }
                setFixedLengthStreamingMode(bytes.size)
                // The body is sent here, during open, before any caller asks for responseCode.
                outputStream.use { output -> output.write(bytes) }
            }
        }
        return connection
    }

    override fun execute(request: ApiRequest): ApiResponse {
        val connection = open(request)
        try {
            val responseCode = connection.responseCode
            // errorStream may be null, which leaves body null and the response text empty.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            // Responses are read in chunks and rejected once they exceed 2 MiB.
            val body = stream?.bufferedReader()?.use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(8192)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // The limit counts chars, not bytes, and is checked before appending, so
                    // exactly 2,097,152 chars pass and one more fails.
                    require(builder.length + read <= 2_097_152) { "SERVICE_RESPONSE_TOO_LARGE" }
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
            return ApiResponse(responseCode, body.orEmpty())
        } finally { connection.disconnect() }
    }

    override fun download(request: ApiRequest): BinaryResponse {
        val connection = open(request)
        try {
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val bytes = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Privacy request downloads are allowed a larger size cap than other downloads.
                    val limit = if (request.path.startsWith("/api/v1/privacy/requests/")) 33 * 1_048_576 else 25 * 1_048_576
                    require(bytes.size() + read <= limit) { "DOWNLOAD_TOO_LARGE" }
                    bytes.write(buffer, 0, read)
                }
            }
            // Content type parameters are dropped, so "text/csv; charset=utf-8" becomes
            // "text/csv"; a missing header gives an empty string.
            return BinaryResponse(responseCode, connection.contentType?.substringBefore(';').orEmpty(), bytes.toByteArray())
        } finally { connection.disconnect() }
    }

    override suspend fun stream(request: ApiRequest, onEvent: (ServerEvent) -> Boolean) = suspendCancellableCoroutine<Unit> { continuation ->
        val connection = open(request.copy(headers = request.headers + ("Accept" to "text/event-stream")))
        continuation.invokeOnCancellation {
            // Disconnecting closes the socket under a read that is blocked on the calling thread,
            // and it runs on IO rather than in the cancelling code.
            Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable { connection.disconnect() })
        }
        try {
            continuation.context.ensureActive()
            val responseCode = connection.responseCode
            if (responseCode != 200) {
                // Any other status, including other 2xx codes, fails the stream.
                throw ApiException(responseCode, "STREAM_UNAVAILABLE", "STREAM_UNAVAILABLE")
            }
            connection.inputStream.bufferedReader().use { reader ->
                SseDecoder.read(reader) {
                    // Checked before each event so that a cancelled call stops delivering events.
                    continuation.context.ensureActive()
                    onEvent(it)
                }
            }
            if (continuation.isActive) {
                continuation.resume(Unit)
            }
        } catch (error: Exception) {
            // The guard skips errors raised after cancellation, such as a read failing because of
            // the disconnect, since the continuation has already ended.
            if (continuation.isActive) {
                continuation.resumeWithException(error)
            }
        } finally { connection.disconnect() }
    }
}
