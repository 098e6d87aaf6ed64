// A plain stand-in for the tutoring backend, for tests and the start command; not the real service.
// It serves the /api/v1 calls of the app's service client (ApiClient, UrlTransport) on 127.0.0.1
// with in-memory state. Sign-in codes are printed to the log and accepted, orders are never paid,
// accounts start with no points, and a run's delivery is built from the question it was quoted for.
package stubs.service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Start with `ServiceStandIn().start()`, point the client at [baseUrl] (the client adds /api/v1),
 * and [stop] it when done. Runs advance while their event stream is read, [eventPauseMillis] apart.
 */
class ServiceStandIn(eventPauseMillis: Long = 100) {
    private val state = StandInState(eventPauseMillis) { println("[service stand-in] $it") }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The address the client's base URL is set to, e.g. http://127.0.0.1:43117. */
    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start(): ServiceStandIn = apply {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { Thread(it, "service-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            executor = pool
            createContext("/api/v1/") { handle(it) }
            start()
        }
        executor = pool
        state.running = true
        state.log("listening on $baseUrl")
    }

    fun stop() {
        state.running = false
        synchronized(state) { (state as Object).notifyAll() }
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The last sign-in or step-up code sent to [phone] (also printed to the log). */
    fun lastCode(phone: String): String? = synchronized(state) { state.lastCodes[phone] }

    /** Credits whole points to the account of [phone] (created if new); for tests only. */
    fun creditPoints(phone: String, points: Long) = synchronized(state) { state.account(phone).gift += points * POINT }

    /** Makes every access token expired, so the client's next call gets 401 and refreshes. */
    fun expireAccessTokens() = synchronized(state) { state.tokens.values.forEach { it.expires = state.now().minusSeconds(1) } }

    private fun handle(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val call = Call(
                exchange.requestMethod, uri.rawPath.removePrefix("/api/v1"), query,
                { name -> exchange.requestHeaders.getFirst(name).orEmpty() }, exchange.requestBody.readBytes(),
            )
            val reply = try {
                synchronized(state) { state.route(call) }
            } catch (fail: Fail) {
                JsonReply(fail.status, buildJsonObject { put("error", buildJsonObject { put("code", fail.code); put("message", fail.code) }) })
            }
            when (reply) {
                is JsonReply -> send(exchange, reply.status, "application/json", reply.body.toString().toByteArray())
                is BytesReply -> send(exchange, 200, reply.type, reply.bytes)
                is StreamReply -> {
                    exchange.responseHeaders.add("Content-Type", "text/event-stream")
                    exchange.responseHeaders.add("Cache-Control", "no-cache")
                    exchange.sendResponseHeaders(200, 0)
                    OutputStreamWriter(exchange.responseBody, Charsets.UTF_8).use { reply.write(it) }
                }
            }
        } catch (error: Exception) {
            if (state.running) state.log("request ended: $error")
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)
}

internal const val POINT = 10_000L

internal class Fail(val status: Int, val code: String) : Exception(code)

internal sealed interface Reply
internal class JsonReply(val status: Int, val body: JsonElement) : Reply
internal class BytesReply(val type: String, val bytes: ByteArray) : Reply
/** Written outside the state lock; the writer takes the lock itself for each step. */
internal class StreamReply(val write: (java.io.Writer) -> Unit) : Reply

internal class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val header: (String) -> String,
    val body: ByteArray,
) {
    lateinit var token: Token
    val json: JsonObject by lazy {
        runCatching { kotlinx.serialization.json.Json.parseToJsonElement(String(body, Charsets.UTF_8)) as JsonObject }
            .getOrElse { throw Fail(400, "INVALID_REQUEST") }
    }
}
