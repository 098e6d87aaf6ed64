/*
 * Client for the tutoring service's JSON API: each endpoint method builds a JSON body and calls
 * request. request picks a bearer token from either a supplied management session or the
 * SessionStore, sends through HttpTransport under the /api/v1 prefix with an optional
 * Idempotency-Key, and decode turns non-2xx replies into ApiException. When a stored-session call
 * gets a 401, refresh swaps the refresh token for a new session under a lock, and the call is
 * retried once; management sessions are never refreshed. Event streams and downloads use the
 * optional SseTransport and BinaryTransport capabilities with the same single retry. Money fields
 * must be digit strings and are checked against a rounding quantum before any model is built.
 */
package cn.pririvo.aitutor.service

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import cn.pririvo.aitutor.service.generated.BillingWallet
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared parser for response bodies and embedded JSON strings; ignoreUnknownKeys only affects
 * typed decoding, letting extra server fields pass.
 */
val serviceJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Returns the primitive's text, so numbers and booleans come back as strings (3 becomes "3") and
 * callers parse them with toIntOrNull; a missing key, a nested object or array, and JSON null all
 * yield default.
 */
fun JsonObject.str(key: String, default: String = ""): String {
    val p = this[key] as? JsonPrimitive ?: return default
    return p.contentOrNull ?: default
}

/**
 * Null when the key is missing or holds anything other than an object.
 */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * A non-array gives an empty list, and elements that are not objects are dropped silently.
 */
fun JsonElement.objects(): List<JsonObject> =
    (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/**
 * URLEncoder does form encoding, where a space becomes "+"; a literal "+" is already escaped to
 * %2B first, so the replace only touches spaces, e.g. "a b+c" becomes "a%20b%2Bc".
 */
fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

/**
 * Both this extension and the top-level encode(String) would compile to the same static JVM
 * signature in this file's class, so one needs a distinct JVM name.
 */
@JvmName("encodePath")
fun String.encode(): String = encode(this)

/**
 * Every value goes in as a JSON string; if a key is repeated, the last value wins.
 */
fun jsonBody(vararg fields: Pair<String, String>): JsonObject = buildJsonObject {
    fields.forEach { put(it.first, it.second) }
}

/**
 * task_revision is read as text, so a numeric or a string revision both parse; a missing or
 * non-integer value becomes 0.
 */
fun parseRun(json: JsonObject): RunInfo = RunInfo(
    json.str("id"),
    json.str("status"),
    json.str("task_id"),
    json.str("teacher_id"),
    json.str("error_code"),
    json.str("task_revision").toIntOrNull() ?: 0,
)

/** HTTP client for the tutoring service API. */
class ApiClient(
    private val endpoint: TrustedEndpoint,
    private val transport: HttpTransport,
    private val sessions: SessionStore,
    private val streamer: SseTransport? = transport as? SseTransport,
) : RunGateway {
    // Serializes refresh, so concurrent 401s use the refresh token only once; later callers see
    // the changed access token and return early.
    private val refreshLock = Any()

    fun session() = sessions.load()
    fun forget() = sessions.save(null)

    // The body is parsed before the status check so that error envelopes can be read; a body that
    // is not JSON becomes null. A 2xx reply with an empty or non-JSON body decodes to an empty
    // object.
    private fun decode(response: ApiResponse): JsonElement {
        val parsed = runCatching { serviceJson.parseToJsonElement(response.body) }.getOrNull()
        if (response.status !in 200..299) {
            val envelope = parsed as? JsonObject
            val error = envelope?.obj("error")
            // The fallback only applies when there is no error object; an error object without a
            // code yields "". For example, a 404 with {"error":{"code":"x"}} becomes
            // ApiException(404, "x", "SERVICE_UNAVAILABLE").
            val code = error?.str("code") ?: "SERVICE_UNAVAILABLE"
            val message = error?.str("message")?.takeIf { it.isNotBlank() } ?: "SERVICE_UNAVAILABLE"
            throw ApiException(response.status, code, message)
        }
        return parsed ?: JsonObject(emptyMap())
    }

    fun request(
        method: String,
        path: String,
        body: JsonObject? = null,
        key: String? = null,
        management: UserSession? = null,
        authenticated: Boolean = true,
    ): JsonElement {
        // A supplied management session is used only if it has management scope and passes
        // valid(), otherwise the call fails with 403. Without one, the stored session's token is
        // used. An unauthenticated call sends no Authorization header.
        var accessToken = if (authenticated) management?.let {
            if (it.scope != "management" || !it.valid()) {
                throw ApiException(403, "MANAGEMENT_REQUIRED", "MANAGEMENT_REQUIRED")
            }
            it.accessToken
        } ?: sessions.load()?.accessToken else null
        if (authenticated && accessToken.isNullOrBlank())
            throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED")
        return try {
            decode(requestSend(key, method, path, body, accessToken))
        } catch (exception: ApiException) {
            // Only a 401 can lead to a refresh, and these two 401 codes are rethrown unchanged
            // instead.
            val notRefreshable = exception.status != 401 || exception.code in setOf(
                "invalid_code",
                "invalid_management_verification",
            )
            // There is no retry for unauthenticated calls or management sessions. The retry at the
            // end happens once, and a second 401 propagates from it.
            if (!authenticated || management != null || accessToken == null || notRefreshable) {
                throw exception
            }
            // The token is reloaded from the store rather than taken from refresh, because another
            // thread may already have refreshed it. The retry reuses the same idempotency key, so
            // the server sees the same operation.
            refresh(accessToken)
            accessToken = sessions.load()?.accessToken
            decode(requestSend(key, method, path, body, accessToken))
        }
    }

    // Inside the lock, if the stored token differs from the one that failed, another caller has
    // already replaced the session and no network call is made. Only a learning session with a
    // refresh token may refresh; otherwise the session is cleared and LOGIN_REQUIRED is thrown.
    private fun refresh(previous: String) {
        synchronized(refreshLock) {
            val current = sessions.load()
                ?: throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED")
            if (current.accessToken != previous) return
            if (current.scope != "learning" || current.refreshToken.isBlank()) {
                sessions.save(null)
                throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED")
            }
            try {
                val body = jsonBody("refresh_token" to current.refreshToken)
                // This goes straight to the transport, so it carries no Authorization header and
                // cannot recurse into refresh on its own 401; that is also why the path spells out
                // /api/v1.
                val refreshed = parseSession(
                    decode(transport.execute(ApiRequest("POST", "/api/v1/auth/refresh", body.toString()))).jsonObject
                )
                require(refreshed.scope == "learning") { INVALID_REFRESH_SCOPE }
                sessions.save(refreshed)
            } catch (exception: Exception) {
                // A 401 or 403 from the refresh call, or an IllegalArgumentException from
                // parseSession or the scope check, logs the user out locally. Other failures, such
                // as an IOException, keep the old session so a later call can try again.
                if (
                    exception is ApiException && exception.status in setOf(401, 403) ||
                    exception is IllegalArgumentException
                ) {
                    sessions.save(null)
                }
                throw exception
            }
        }
    }

    // Adds the /api/v1 prefix and sets each header only when its value is present.
    private fun requestSend(
        key: String?,
        method: String,
        path: String,
        body: JsonObject?,
        accessToken: String?,
    ) = transport.execute(
        ApiRequest(
            method,
            "/api/v1$path",
            body?.toString(),
            buildMap {
                accessToken?.let { put("Authorization", "Bearer $it") }
                key?.let { put("Idempotency-Key", it) }
            },
        )
    )

    // An unauthenticated call; buildJsonObject sends notice_accepted as a JSON boolean, unlike
    // jsonBody, which sends strings.
    fun challenge(phone: String, device: String, accepted: Boolean): SmsChallenge =
        request(
            "POST", "/auth/challenges",
            buildJsonObject {
                put("phone", phone)
                put("device_id", device)
                put("notice_accepted", accepted)
            },
            authenticated = false,
        ).jsonObject.let { SmsChallenge(it.str("challenge_id"), it.str("expires_at")) }

    // revoke_device_id is sent only when non-blank. Only learning or closed_readonly scopes are
    // stored. A closed_readonly session cannot refresh, so a later 401 clears it.
    fun login(challenge: String, code: String, device: String, revokeDevice: String = ""): UserSession {
        val values = mutableListOf("challenge_id" to challenge, "code" to code, "device_id" to device)
        if (revokeDevice.isNotBlank()) values += "revoke_device_id" to revokeDevice
        val parsed = parseSession(
            request("POST", "/auth/login", jsonBody(*values.toTypedArray()), authenticated = false).jsonObject
        )
        require(parsed.scope in setOf("learning", "closed_readonly")) { "INVALID_LOGIN_SCOPE" }
        sessions.save(parsed)
        return parsed
    }

    // Returns the device list for the challenge without storing any session.
    fun loginDevices(challenge: String, code: String, device: String) =
        request(
            "POST", "/auth/device-selection",
            jsonBody("challenge_id" to challenge, "code" to code, "device_id" to device),
            authenticated = false,
        ).objects().map { LoginDevice(it.str("device_id"), it.str("label"), it.str("last_login_at")) }

    // The response is ignored; for a learning session, a 401 here goes through the
    // refresh-and-retry path in request.
    fun renewLearningSession() {
        if (sessions.load()?.scope == "learning") request("GET", "/auth/session")
    }

    fun logout(management: UserSession? = null) {
        try {
            // Management logout is best-effort: runCatching swallows its failure so the learning
            // logout still runs.
            management?.let { if (it.valid()) runCatching { request("POST", "/auth/logout", JsonObject(emptyMap()), management = it) } }
            request("POST", "/auth/logout", JsonObject(emptyMap()))
        } finally {
            // The local session is cleared even when the server call throws.
            forget()
        }
    }

    fun managementChallenge(): SmsChallenge =
        request("POST", "/management/challenges", JsonObject(emptyMap())).jsonObject
            .let { SmsChallenge(it.str("challenge_id"), it.str("expires_at")) }

    // The management session is returned to the caller and not saved. Requiring a blank refresh
    // token matches request and download, which never refresh a management session.
    fun verifyManagement(challenge: String, code: String): UserSession {
        val management = parseSession(
            request("POST", "/management/verify", jsonBody("challenge_id" to challenge, "code" to code)).jsonObject
        )
        require(management.scope == "management" && management.refreshToken.isBlank()) {
            "INVALID_MANAGEMENT_SESSION"
        }
        return management
    }

    fun profiles(): List<StudentProfile> = request("GET", "/profiles").objects().map(::parseProfile)

    // grade is sent as a JSON number.
    fun setLearningGrade(profile: String, grade: Int): StudentProfile =
        parseProfile(
            request(
                "PUT", "/profiles/${profile.encode()}/learning-grade",
                buildJsonObject { put("grade", grade) },
            ).jsonObject
        )

    // Grade and term may arrive as numbers or strings; if either is missing or not an integer, it
    // becomes 0.
    private fun parseProfile(profile: JsonObject) = StudentProfile(
        id = profile.str("id"),
        name = profile.str("name"),
        stage = profile.str("stage"),
        learningGrade = profile.str("learning_grade").toIntOrNull() ?: 0,
        learningTerm = profile.str("learning_term").toIntOrNull() ?: 0,
    )

    fun teachers(): List<Teacher> =
        request("GET", "/teachers").objects().map {
            Teacher(
                it.str("id"),
                it.str("name"),
                it.str("subject_id"),
                (it["stages"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty(),
            )
        }

    fun quote(
        profile: String,
        text: String,
        attempt: String,
        teacher: String,
        intent: String,
        confirmed: Boolean,
        materials: List<String> = emptyList(),
        taskId: String = "",
        expectedProfile: StudentProfile? = null,
        reviewScope: String = "",
    ): Quote {
        // An unsupported intent fails before any network call.
        require(intent in StudyIntents.supported) { INVALID_STUDY_INTENT }
        val body = buildJsonObject {
            put("profile_id", profile)
            put("text", text)
            put("attempt", attempt)
            put("intent", intent)
            put("confirmed", confirmed)
            // Blank optional fields are left out of the body entirely rather than sent as empty
            // strings.
            if (teacher.isNotBlank()) put("teacher_id", teacher)
            if (taskId.isNotBlank()) put("task_id", taskId)
            if (reviewScope.isNotBlank()) put("review_scope", reviewScope)
            put("material_ids", JsonArray(materials.map(::JsonPrimitive)))
            // The expected grade and term are sent together, and only when the profile has a grade
            // and its term is 1 or 2.
            if (expectedProfile?.hasLearningGrade == true && expectedProfile.learningTerm in 1..2) {
                put("expected_learning_grade", expectedProfile.learningGrade)
                put("expected_learning_term", expectedProfile.learningTerm)
            }
        }
        // Each quote gets a fresh random key, so a refresh retry inside request reuses it, but two
        // quote calls are never merged.
        val quote = request("POST", "/quotes", body, UUID.randomUUID().toString()).jsonObject
        // upper_cost must be a digit string that passes WholePoints.charge for the quote's
        // quantum, or the call fails with 502 INVALID_MONEY_CONTRACT.
        val upperCost = quote.monetaryString("upper_cost")
        val quantum = quote.roundingQuantum()
        validateCharge(upperCost, quantum)
        return Quote(
            quote.str("id"),
            upperCost,
            quote.str("expires_at"),
            quote.str("task_revision").toIntOrNull() ?: 0,
            quantum,
        )
    }

    // The caller supplies the key, so repeating createRun with the same key names the same
    // operation.
    override fun createRun(quoteId: String, key: String): RunInfo =
        parseRun(request("POST", "/runs", jsonBody("quote_id" to quoteId), key).jsonObject)

    fun reviseTask(id: String, text: String, key: String) =
        request("POST", "/tasks/${id.encode()}/revise", jsonBody("text" to text), key)

    // auxiliary is always an empty array, and the caller's revision is sent as expected_revision.
    fun changeTeacher(task: String, teacher: String, reason: String, revision: Int, key: String) =
        request(
            "POST", "/tasks/${task.encode()}/teacher-changes",
            buildJsonObject {
                put("teacher_id", teacher)
                put("auxiliary", JsonArray(emptyList()))
                put("reason", reason)
                put("expected_revision", revision)
            },
            key,
        )

    // A fresh key per call, so separate cancel calls are not deduplicated.
    fun cancelRun(id: String) =
        request("POST", "/runs/${id.encode()}/cancel", JsonObject(emptyMap()), UUID.randomUUID().toString())

    suspend fun events(runId: String, cursor: Long, onEvent: (ServerEvent) -> Boolean) {
        // Last-Event-ID carries the cursor in the standard SSE resume header; the path includes
        // /api/v1 because streaming bypasses requestSend.
        authenticatedEvents("/api/v1/runs/${runId.encode()}/events", mapOf("Last-Event-ID" to cursor.toString()), onEvent)
    }

    suspend fun profileEvents(profileId: String, onProfile: (StudentProfile) -> Boolean) {
        authenticatedEvents("/api/v1/profiles/${profileId.encode()}/events", emptyMap()) { event ->
            event.type != "profile" || onProfile(parseProfile(serviceJson.parseToJsonElement(event.data).jsonObject))
        }
    }

    private suspend fun authenticatedEvents(
        path: String,
        headers: Map<String, String>,
        onEvent: (ServerEvent) -> Boolean,
    ) {
        // Streaming needs the transport to also be an SseTransport; otherwise the call fails with
        // 503.
        val stream = streamer ?: throw ApiException(503, "STREAM_UNAVAILABLE", "STREAM_UNAVAILABLE")
        val current = sessions.load() ?: throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED")
        try {
            stream.connectAuthenticated(path, headers, onEvent, current.accessToken)
        } catch (exception: ApiException) {
            // Only a 401 leads to a refresh; every other stream failure propagates.
            if (exception.status != 401) throw exception
            // Stops with CancellationException if the collector was cancelled while the first
            // connection failed, before spending the refresh token.
            currentCoroutineContext().ensureActive()
            refresh(current.accessToken)
            val renewed = sessions.load() ?: throw exception
            // Only reconnect when the refreshed session belongs to the same account and profile.
            if (renewed.profileId != current.profileId || renewed.accountId != current.accountId) {
                throw exception
            }
            // Checks for cancellation again, since refresh may block on the lock or the network.
            // There is only one reconnect, so a second 401 propagates.
            currentCoroutineContext().ensureActive()
            stream.connectAuthenticated(path, headers, onEvent, renewed.accessToken)
        }
    }

    private suspend fun SseTransport.connectAuthenticated(
        path: String,
        headers: Map<String, String>,
        onEvent: (ServerEvent) -> Boolean,
        accessToken: String,
    ) = stream(
        ApiRequest("GET", path, headers = headers + ("Authorization" to "Bearer $accessToken")),
        onEvent,
    )

    fun wallet(management: UserSession? = null): Wallet {
        val response = request("GET", "/wallet", management = management).jsonObject
        // Each amount goes through walletAmount, so one malformed field fails the whole call with
        // 502.
        val wallet = BillingWallet(
            account_id = response.str("account_id"),
            paid = response.walletAmount("paid"),
            gift = response.walletAmount("gift"),
            available = response.walletAmount("available"),
            reserved = response.walletAmount("reserved"),
            refund_frozen = response.walletAmount("refund_frozen"),
        )
        return Wallet(
            wallet.paid,
            wallet.gift,
            wallet.available,
            wallet.reserved,
            wallet.refund_frozen,
        )
    }

    // Accepts only a JSON string of an optional minus sign and digits: "-120" passes, while the
    // number 120 or "1.5" is rejected.
    private fun JsonObject.walletAmount(key: String): String {
        val value = this[key] as? JsonPrimitive
        if (value == null || !value.isString || !value.content.matches(Regex("-?[0-9]+"))) {
            throw ApiException(502, "INVALID_MONEY_CONTRACT", "INVALID_MONEY_CONTRACT")
        }
        return value.content
    }

    fun bills(management: UserSession? = null) =
        request("GET", "/bills", management = management).objects().map(::parseBill)

    fun products() =
        request("GET", "/products").objects().map {
            val microPoints = it.monetaryString("micro_points")
            // Product points are always checked against the 10000 quantum; cash_cents must also be
            // a digit string.
            validateCharge(microPoints, "10000")
            PayProduct(it.str("id"), it.str("title"), it.monetaryString("cash_cents"), microPoints)
        }

    // Needs a management session; readonlyOrders uses the stored session instead.
    fun orders(management: UserSession) = request("GET", "/orders", management = management).objects().map(::parseOrder)

    fun readonlyOrders() = request("GET", "/orders").objects().map(::parseOrder)

    fun readonlyRefunds() =
        request("GET", "/refunds").objects().map {
            // Refund amounts are read leniently with str and are not checked as money strings.
            UserRefund(it.str("id"), it.str("order_id"), it.str("state"), it.str("cash_cents"), it.str("reason"))
        }

    fun readonlyInvoices() =
        request("GET", "/invoices").objects().map {
            ReadonlyInvoice(it.str("id"), it.str("state"), it.str("cash_cents"))
        }

    fun createOrder(product: String, key: String, management: UserSession) =
        parseOrder(request("POST", "/orders", jsonBody("product_id" to product), key, management).jsonObject)

    fun payString(order: String, management: UserSession): String =
        request("POST", "/orders/${order.encode()}/pay", JsonObject(emptyMap()), management = management)
            .jsonObject.str("order_string")

    fun queryOrder(order: String, management: UserSession) =
        parseOrder(request("POST", "/orders/${order.encode()}/query", JsonObject(emptyMap()), management = management).jsonObject)

    fun mockPay(order: String, management: UserSession) =
        request(
            "POST", "/orders/${order.encode()}/mock-pay", JsonObject(emptyMap()),
            management = management,
        )

    fun refunds(management: UserSession) =
        request("GET", "/refunds", management = management).objects().map {
            UserRefund(it.str("id"), it.str("order_id"), it.str("state"), it.str("cash_cents"), it.str("reason"))
        }

    fun requestRefund(
        order: String,
        amount: String,
        reason: String,
        final: Boolean,
        key: String,
        management: UserSession,
    ) = request(
        "POST",
        "/refunds",
        buildJsonObject {
            put("order_id", order)
            // amount is sent as a JSON string and final as a JSON boolean.
            put("amount", amount)
            put("reason", reason)
            put("final", final)
        },
        key,
        management,
    )

    fun tickets(management: UserSession? = null) =
        request("GET", "/tickets", management = management).objects()
            .map { ServiceTicket(it.str("id"), it.str("subject"), it.str("state")) }

    fun createTicket(subject: String, body: String, key: String, profile: String) =
        request(
            "POST", "/tickets",
            jsonBody("subject" to subject, "body" to body, "category" to "support", "profile_id" to profile),
            key,
        )

    fun ticket(id: String): ServiceTicket {
        val item = request("GET", "/tickets/${id.encode()}").jsonObject
        // jsonObject throws if a message entry is not an object; a message without a body is kept
        // as "".
        val messages = (item["messages"] as? JsonArray)?.mapNotNull { it.jsonObject.str("body") }.orEmpty()
        return ServiceTicket(item.str("id"), item.str("subject"), item.str("state"), messages)
    }

    fun replyTicket(id: String, body: String) =
        request("POST", "/tickets/${id.encode()}/reply", jsonBody("body" to body))

    fun history(profile: String) =
        request("GET", "/history?profile_id=${profile.encode()}").objects().map {
            // intent is uppercased; the other fields default to "".
            HistoryTask(it.str("id"), it.str("original"), it.str("status"), it.str("created_at"), it.str("teacher_id"), it.str("intent").uppercase())
        }

    fun taskDetail(id: String): TaskDetail {
        val item = request("GET", "/tasks/${id.encode()}").jsonObject
        val task = item["task"] as? JsonObject
        // If deliveries, renders or task are missing, the result has empty lists, an empty status
        // and revision 0.
        val deliveries = (item["deliveries"] as? JsonArray)?.objects()?.map {
            VerifiedDelivery(
                it.str("id"), it.str("content"), it.str("text"), it.str("created_at"),
                it.str("student_attempt"), it.str("original"), it.str("task_revision").toIntOrNull() ?: 0,
            )
        }.orEmpty()
        return TaskDetail(
            deliveries,
            (item["renders"] as? JsonArray)?.objects()?.map { RenderItem(it.str("id"), it.str("state")) }.orEmpty(),
            task?.str("status").orEmpty(),
            task?.str("revision")?.toIntOrNull() ?: 0,
        )
    }

    fun retryRender(id: String) =
        request("POST", "/renders/${id.encode()}/retry", JsonObject(emptyMap()))

    internal fun reviewPlan(profile: String) =
        (request("GET", "/review/plan?profile_id=${profile.encode()}").jsonObject["subjects"] as JsonArray).objects().map { subject ->
            ReviewSubject(subject.str("id"), subject.str("name"), subject.str("exam_available", "true") == "true",
                (subject["points"] as JsonArray).objects().map { point ->
                    ReviewPoint(point.str("title"), point.str("source"), point.str("due_days").toInt(), point.str("mastered") == "true")
                })
        }

    fun records(profile: String, subject: String = ""): List<StudyRecord> {
        // The subject filter is appended only when non-blank, after the encoded profile id.
        val filter = if (subject.isBlank()) "" else "&subject=${subject.encode()}"
        return request("GET", "/records?profile_id=${profile.encode()}$filter").objects().map { it.record() }
    }

    fun record(id: String): StudyRecordDetail {
        val item = request("GET", "/records/${id.encode()}").jsonObject
        // Takes the revision with the largest numeric revision, where non-numeric values count as
        // 0. With no revisions, the content is "".
        val content = (item["revisions"] as? JsonArray)?.objects()
            ?.maxByOrNull { it.str("revision").toIntOrNull() ?: 0 }
            ?.str("content").orEmpty()
        // Content that is not a JSON object is wrapped as {"text": content}, so an empty content
        // becomes {"text": ""}.
        val payload = runCatching { serviceJson.parseToJsonElement(content).jsonObject }
            .getOrElse { jsonBody("text" to content) }
        // Evidence is valid only for a primitive whose content is true; a missing value or
        // anything else is false.
        return StudyRecordDetail(item.record(), payload, (item["evidence_valid"] as? JsonPrimitive)?.booleanOrNull == true)
    }

    fun submitAssessment(id: String, answers: String, key: String) =
        request("POST", "/records/${id.encode()}/submit", jsonBody("answers" to answers), key).jsonObject.record()

    /** Returns blank when the server answers 404. */
    fun courseContext(profile: String, stage: String, subject: String): String = try {
        request("GET", "/course-context?profile_id=${profile.encode()}&stage=${stage.encode()}&subject=${subject.encode()}")
            .jsonObject.str("content")
    } catch (exception: ApiException) {
        // Any other status is rethrown to the caller.
        if (exception.status == 404) "" else throw exception
    }

    fun saveCourseContext(profile: String, stage: String, subject: String, content: String) =
        request(
            "PUT", "/course-context",
            jsonBody("profile_id" to profile, "stage" to stage, "subject" to subject, "content" to content),
        )

    private fun JsonObject.record() = StudyRecord(str("id"), str("task_id"), str("kind"), str("status"), str("subject"), str("evidence_class"), str("task_revision").toIntOrNull() ?: 0)

    fun recognition(run: String) =
        request("GET", "/recognitions?run_id=${run.encode()}").jsonObject.let { Recognition(it.str("id"), it.str("text"), it.str("state")).also { result -> require(result.id.isNotBlank()) } }

    fun confirmRecognition(profile: String, id: String, text: String, questions: List<String>, key: String): List<QueueQuestion> {
        val response = request(
            "POST", "/recognitions/confirm",
            buildJsonObject {
                put("profile_id", profile)
                put("recognition_id", id)
                put("confirmed", true)
                put("confirmed_text", text)
                put("questions", JsonArray(questions.map(::JsonPrimitive)))
            },
            key,
        ).jsonObject
        // Items are matched to questions by index, and a blank item text falls back to that
        // question or, past the list's end, to the confirmed text. Without an items array, each
        // question is returned with an empty task id.
        return (response["items"] as? JsonArray)?.mapIndexed { index, element ->
            val item = element.jsonObject
            QueueQuestion(item.str("task_id"), item.str("text").ifBlank { questions.getOrElse(index) { text } })
        }
            ?: questions.map { QueueQuestion("", it) }
    }

    fun upload(profile: String, file: File): String {
        // The file must be 1 byte to 25 MiB (26,214,400 bytes), so an empty file is rejected too.
        require(file.length() in 1..(25L * 1024 * 1024)) { IMAGE_TOO_LARGE }
        val boundary = "study-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream()
        // The multipart body is built in memory; the file part is always labeled selected.png with
        // type image/png, whatever the file's content.
        body.write(
            (
                "--$boundary\r\nContent-Disposition: form-data; name=\"profile_id\"\r\n\r\n$profile\r\n" +
                    "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"selected.png\"\r\nContent-Type: image/png\r\n\r\n"
                ).toByteArray(Charsets.UTF_8),
        )
        file.inputStream().use { it.copyTo(body) }
        body.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        // Uses the stored token directly with no refresh retry, so a 401 surfaces from decode as
        // ApiException.
        val current = sessions.load() ?: throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED")
        val response = transport.execute(
            ApiRequest(
                "POST", "/api/v1/materials",
                null,
                mapOf("Authorization" to "Bearer ${current.accessToken}", "Content-Type" to "multipart/form-data; boundary=$boundary"),
                body.toByteArray(),
            ),
        )
        return decode(response).jsonObject.str("id")
    }

    fun image(assetId: String): BinaryResponse {
        // The id is limited to 1–100 letters, digits, underscores and hyphens, so encode leaves it
        // unchanged and no slash can reach the path.
        require(assetId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        return download("/materials/${assetId.encode()}")
    }

    fun privacyRequests(management: UserSession? = null) =
        request("GET", "/privacy/requests", management = management).objects().map(::parsePrivacy)

    fun requestPrivacy(kind: String, key: String, management: UserSession): PrivacyRequest {
        // Other kinds fail with IllegalArgumentException before any request.
        require(kind in setOf("export", "delete_data", "close_account"))
        return parsePrivacy(request("POST", "/privacy/requests", jsonBody("kind" to kind), key, management).jsonObject)
    }

    private fun parsePrivacy(item: JsonObject): PrivacyRequest {
        // A missing part number or byte count becomes 0; retained drops non-primitive and null
        // entries. state falls back to status, and request_id falls back to id.
        val parts = item["parts"]?.objects()?.map {
            PrivacyPart(it.str("part").toIntOrNull() ?: 0, it.str("sha256"), it.str("bytes").toLongOrNull() ?: 0)
        }.orEmpty()
        val retained = (item["retained"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        return PrivacyRequest(
            item.str("id"),
            item.str("kind"),
            item.str("state").ifBlank { item.str("status") },
            item.str("stage"),
            item.str("expires_at"),
            item.str("error_code"),
            parts,
            retained,
            item.str("request_id").ifBlank { item.str("id") },
        )
    }

    fun download(path: String, management: UserSession? = null): BinaryResponse {
        // Downloads need the transport to also be a BinaryTransport; otherwise the call fails with
        // 503.
        val binary = transport as? BinaryTransport ?: throw ApiException(503, "DOWNLOAD_UNAVAILABLE", "DOWNLOAD_UNAVAILABLE")
        val current = management?.let {
            // An invalid management session fails here with IllegalArgumentException, not
            // ApiException.
            require(it.scope == "management" && it.valid()) { MANAGEMENT_EXPIRED }
            it
        } ?: sessions.load() ?: throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED")
        val response = binary.downloadSend(path, current.accessToken)
        // Only a stored-session 401 is refreshed and retried once; management responses are
        // returned as they are.
        val result = if (response.status != 401 || management != null) {
            response
        } else {
            refresh(current.accessToken)
            binary.downloadSend(path, sessions.load()?.accessToken ?: throw ApiException(401, "LOGIN_REQUIRED", "LOGIN_REQUIRED"))
        }
        // Error bodies are not parsed; only the status is kept, with the code DOWNLOAD_FAILED.
        if (result.status !in 200..299) {
            throw ApiException(result.status, "DOWNLOAD_FAILED", "DOWNLOAD_FAILED")
        }
        return result
    }

    // Adds the /api/v1 prefix and the bearer header.
    private fun BinaryTransport.downloadSend(path: String, accessToken: String) =
        download(ApiRequest("GET", "/api/v1$path", headers = mapOf("Authorization" to "Bearer $accessToken")))

    fun importRecords(profile: String, records: List<JsonObject>, key: String) =
        request(
            "POST", "/import",
            buildJsonObject {
                put("profile_id", profile)
                put("confirmed", true)
                put("records", JsonArray(records))
            },
            key,
        )

    private fun parseSession(raw: JsonObject): UserSession {
        // A missing principal is a 502. A blank access token or a failed valid() throws
        // IllegalArgumentException, which makes refresh clear the stored session.
        val principal = raw.obj("principal") ?: throw ApiException(502, "INVALID_SESSION", "INVALID_SESSION")
        val parsed = UserSession(
            accessToken = raw.str("access_token"),
            refreshToken = raw.str("refresh_token"),
            expiresAt = raw.str("expires_at"),
            accountId = principal.str("account_id"),
            profileId = principal.str("profile_id"),
            scope = principal.str("scope"),
            deviceId = principal.str("device_id"),
        )
        require(parsed.accessToken.isNotBlank() && parsed.valid()) { "INVALID_SESSION" }
        return parsed
    }

    private fun JsonObject.monetaryString(key: String): String {
        val value = this[key] as? JsonPrimitive
        // The same digit-string contract as walletAmount.
        if (value == null || !value.isString || !value.content.matches(Regex("-?[0-9]+"))) {
            throw ApiException(502, "INVALID_MONEY_CONTRACT", "INVALID_MONEY_CONTRACT")
        }
        return value.content
    }

    /** A missing quantum defaults to "1"; only "1" and "10000" are accepted. */
    private fun JsonObject.roundingQuantum(): String {
        // Only an absent key defaults; an explicit JSON null is not a string, so monetaryString
        // rejects it with 502.
        if (this["rounding_quantum"] == null) return "1"
        val quantum = monetaryString("rounding_quantum")
        if (quantum != "1" && quantum != "10000") {
            throw ApiException(502, "INVALID_PRICE_CONTRACT", "INVALID_PRICE_CONTRACT")
        }
        return quantum
    }

    private fun validateCharge(amount: String, quantum: String) {
        try {
            // Any IllegalArgumentException from WholePoints.charge becomes a 502 money-contract
            // error.
            WholePoints.charge(amount, quantum)
        } catch (_: IllegalArgumentException) {
            throw ApiException(502, "INVALID_MONEY_CONTRACT", "INVALID_MONEY_CONTRACT")
        }
    }

    private fun parseBill(item: JsonObject): Bill {
        // price_snapshot is JSON held inside a string; a blank snapshot gives an empty object and
        // so quantum "1".
        val snapshot = item.str("price_snapshot")
        val snapshotObject = if (snapshot.isBlank()) {
            JsonObject(emptyMap())
        } else {
            try {
                serviceJson.parseToJsonElement(snapshot).jsonObject
            } catch (_: Exception) {
                // Both unparseable text and JSON that is not an object end up here, since
                // jsonObject throws inside the try.
                throw ApiException(502, "INVALID_PRICE_CONTRACT", "INVALID_PRICE_SNAPSHOT")
            }
        }
        val quantum = snapshotObject.roundingQuantum()
        // amount and reversed must both pass the snapshot's quantum.
        val amount = item.monetaryString("amount")
        val reversed = item.monetaryString("reversed")
        validateCharge(amount, quantum)
        validateCharge(reversed, quantum)
        return Bill(
            item.str("id"),
            amount,
            reversed,
            item.str("created_at"),
            quantum,
        )
    }

    // Order fields are copied leniently, with missing values as "".
    private fun parseOrder(item: JsonObject) = PayOrder(
        item.str("id"),
        item.str("state"),
        item.str("cash_cents"),
        item.str("micro_points"),
        item.str("created_at"),
    )

    private companion object { const val INVALID_STUDY_INTENT = "INVALID_STUDY_INTENT"; const val INVALID_REFRESH_SCOPE = "INVALID_REFRESH_SCOPE"; const val MANAGEMENT_EXPIRED = "MANAGEMENT_EXPIRED"; const val IMAGE_TOO_LARGE = "IMAGE_TOO_LARGE" }
}
