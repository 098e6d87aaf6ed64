// A plain stand-in for the tutoring backend, for tests and the start command; not the real service.
// In-memory state, sign-in, accounts, money, tickets, materials and privacy requests.
package stubs.service

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Keeps accounts, tokens, sign-in challenges, orders, tickets, materials and privacy requests in
 * in-memory maps and lists, and answers each call through route. Route checks the bearer token
 * unless the call is one of the four open sign-in calls, gives back the stored JSON reply when a
 * POST repeats an Idempotency-Key, and then hands the call to dispatch. Dispatch matches method
 * and path after turning every path segment that holds a digit into "*". The state takes no lock
 * of its own: its callers synchronize on the instance, and setGrade's notifyAll wakes the profile
 * event streams that wait on that same monitor.
 */
internal class Account(val id: String, val phone: String) {
    var gift = 0L
    var paid = 0L
    var reserved = 0L
    var closed = false
    val devices = LinkedHashMap<String, Instant>()
    val profile = Profile("p-$id", "Student ${phone.takeLast(4)}")
    val available get() = gift + paid - reserved
}

internal class Profile(val id: String, val name: String) {
    var grade = 0
    var term = 0
    var version = 1L
    val stage get() = when (grade) { in 7..9 -> "junior"; in 10..12 -> "senior"; else -> "primary" }
}

internal class Token(
    val access: String, val refresh: String, val account: Account, val scope: String,
    val device: String, val session: String, var expires: Instant,
)

internal class Challenge(val id: String, val phone: String, val code: String, val expires: Instant)

internal class Teacher(val id: String, val name: String, val subject: String, val stages: List<String>)

internal class Order(val id: String, val account: Account, val product: JsonObject, val created: Instant) {
    var state = "CREATED"
}

internal class Refund(val id: String, val order: Order, val cents: Long, val reason: String)

internal class Ticket(val id: String, val account: Account, val subject: String, val created: Instant) {
    val messages = mutableListOf<String>()
}

internal class Material(val id: String, val account: Account, val type: String, val bytes: ByteArray)

internal class PrivacyRequest(val id: String, val account: Account, val kind: String, val created: Instant) {
    var state = "processing"
    var zip = ByteArray(0)
    /** A deletion or closure is listed once as processing (the app reloads its home with it) before it is done. */
    var listed = kind == "export"
}

internal class StandInState(val eventPauseMillis: Long, val log: (String) -> Unit) {
    @Volatile var running = false
    private val ids = AtomicLong()
    val accounts = LinkedHashMap<String, Account>()
    val tokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val challenges = HashMap<String, Challenge>()
    private val challengeTimes = HashMap<String, MutableList<Instant>>()
    val lastCodes = HashMap<String, String>()
    private val replies = HashMap<String, Reply>()
    val orders = mutableListOf<Order>()
    val refunds = mutableListOf<Refund>()
    val bills = mutableListOf<JsonObject>()
    val tickets = mutableListOf<Ticket>()
    val materials = LinkedHashMap<String, Material>()
    val privacy = mutableListOf<PrivacyRequest>()
    val courseContext = HashMap<String, String>()
    val quotes = HashMap<String, Quote>()
    val runs = LinkedHashMap<String, Run>()
    val tasks = LinkedHashMap<String, Task>()
    val records = LinkedHashMap<String, StudyRecord>()
    val recognitions = LinkedHashMap<String, Recognition>()
    val teachers = listOf(
        Teacher("t-math", "Math teacher", "math", listOf("primary", "junior", "senior")),
        Teacher("t-chinese", "Chinese teacher", "chinese", listOf("primary", "junior", "senior")),
        Teacher("t-english", "English teacher", "english", listOf("primary", "junior", "senior")),
        Teacher("t-physics", "Physics teacher", "physics", listOf("junior", "senior")),
    )
    private val products = listOf(10L to 600L, 50L to 2800L, 100L to 5000L).map { (points, cents) ->
        buildJsonObject { put("id", "points-$points"); put("title", "$points points"); put("cash_cents", "$cents"); put("micro_points", "${points * POINT}") }
    }

    fun now(): Instant = Instant.now()
    fun id(prefix: String) = "$prefix${ids.incrementAndGet()}"
    fun account(phone: String) = accounts.values.firstOrNull { it.phone == phone }
        ?: Account(id("a"), phone).also { accounts[it.id] = it }

    /** Calls that need no bearer; every other call needs a known, unexpired access token. */
    private val open = setOf("POST /auth/challenges", "POST /auth/login", "POST /auth/device-selection", "POST /auth/refresh")

    fun route(call: Call): Reply {
        val name = "${call.method} ${call.path}"
        if (name !in open) authorize(call)
        // A replayed Idempotency-Key gets the first reply of that call again.
        val key = call.header("Idempotency-Key").takeIf { it.isNotEmpty() && call.method == "POST" && name !in open }
            ?.let { "${call.token.account.id} $name $it" }
        key?.let { replies[it] }?.let { return it }
        return dispatch(call).also { reply -> if (key != null && reply is JsonReply) replies[key] = reply }
    }

    private fun authorize(call: Call) {
        val bearer = call.header("Authorization").removePrefix("Bearer ")
        val token = tokens[bearer]?.takeIf { it.expires.isAfter(now()) } ?: throw Fail(401, "UNAUTHORIZED")
        call.token = token
        val money = listOf("/orders", "/refunds", "/invoices", "/privacy/").any { call.path.startsWith(it) }
        when (token.scope) {
            "learning" -> if (money) throw Fail(403, "MANAGEMENT_REQUIRED")
            // A closed account may only read its money and privacy records, and sign out.
            "closed_readonly" -> if (!(call.method == "GET" && (money || call.path in setOf("/wallet", "/bills", "/auth/session"))) &&
                call.path != "/auth/logout") throw Fail(403, "ACCOUNT_CLOSED")
        }
    }

    private fun dispatch(call: Call): Reply {
        val segments = call.path.trim('/').split('/')
        fun at(index: Int) = segments.getOrElse(index) { "" }
        // Path words hold no digits and every id the stand-in gives out does, so ids become "*".
        return when ("${call.method} ${segments.joinToString("/") { if (it.any(Char::isDigit)) "*" else it }}") {
            "POST auth/challenges" -> challenge(call)
            "POST auth/login" -> login(call)
            "POST auth/device-selection" -> deviceSelection(call)
            "POST auth/refresh" -> refresh(call)
            "GET auth/session" -> ok(sessionJson(call.token, withTokens = false))
            "POST auth/logout" -> { tokens.remove(call.token.access); refreshTokens.remove(call.token.refresh); ok(JsonObject(emptyMap())) }
            "POST management/challenges" -> ok(newChallenge(call.token.account.phone, "step-up"))
            "POST management/verify" -> verifyManagement(call)
            "GET profiles" -> ok(JsonArray(listOf(profileJson(call.token.account.profile))))
            "PUT profiles/*/learning-grade" -> setGrade(call, at(1))
            "GET profiles/*/events" -> profileEvents(call, at(1))
            "GET teachers" -> ok(JsonArray(teachers.map(::teacherJson)))
            "POST quotes" -> quote(call)
            "POST runs" -> createRun(call)
            "POST runs/*/cancel" -> cancelRun(call, at(1))
            "GET runs/*/events" -> runEvents(call, at(1))
            "POST tasks/*/revise" -> revise(call, at(1))
            "POST tasks/*/teacher-changes" -> changeTeacher(call, at(1))
            "GET tasks/*" -> taskDetail(call, at(1))
            "GET history" -> history(call)
            "POST renders/*/retry" -> ok(buildJsonObject { put("id", render(call, at(1)).render); put("state", "READY") })
            "GET renders/*/image" -> BytesReply("image/png", renderImage(render(call, at(1))))
            "GET review/plan" -> reviewPlan(call)
            "GET records" -> recordList(call)
            "GET records/*" -> ok(recordJson(record(call, at(1)), detail = true))
            "POST records/*/submit" -> submitRecord(call, at(1))
            "GET course-context" -> courseContextGet(call)
            "PUT course-context" -> courseContextPut(call)
            "POST materials" -> upload(call)
            "GET materials/*" -> material(call, at(1)).let { BytesReply(it.type, it.bytes) }
            "GET recognitions" -> recognition(call)
            "POST recognitions/confirm" -> confirmRecognition(call)
            "POST import" -> import(call)
            "GET wallet" -> wallet(call.token.account)
            "GET bills" -> ok(JsonArray(bills.filter { it.str("account_id") == call.token.account.id }))
            "GET products" -> ok(JsonArray(products))
            "GET orders" -> ok(JsonArray(orders.filter { it.account == call.token.account }.map(::orderJson)))
            "POST orders" -> createOrder(call)
            "POST orders/*/pay" -> pay(call, at(1))
            "POST orders/*/query", "POST orders/*/mock-pay" -> ok(orderJson(order(call, at(1))))
            "GET refunds" -> ok(JsonArray(refunds.filter { it.order.account == call.token.account }.map(::refundJson)))
            "GET invoices" -> ok(JsonArray(emptyList()))
            "POST refunds" -> refund(call)
            "GET tickets" -> ok(JsonArray(tickets.filter { it.account == call.token.account }.map { ticketJson(it, false) }))
            "POST tickets" -> createTicket(call)
            "GET tickets/*" -> ok(ticketJson(ticket(call, at(1)), true))
            "POST tickets/*/reply" -> ticket(call, at(1)).let { it.messages += need(call, "body"); ok(ticketJson(it, true)) }
            "GET privacy/requests" -> privacyList(call)
            "POST privacy/requests" -> privacyRequest(call)
            "GET privacy/requests/*/download" -> privacyDownload(call, at(2))
            else -> throw Fail(404, "NOT_FOUND")
        }
    }

    fun ok(body: JsonElement) = JsonReply(200, body)
    fun need(call: Call, key: String) = call.json.str(key).ifBlank { throw Fail(400, "INVALID_REQUEST") }
    fun <T> own(item: T?, account: Account, owner: (T) -> Account): T =
        item?.takeIf { owner(it) == account } ?: throw Fail(404, "NOT_FOUND")
    /** The caller's profile; another account's profile id is refused. */
    fun profile(call: Call, id: String): Profile =
        call.token.account.profile.takeIf { it.id == id } ?: throw Fail(403, "PROFILE_FORBIDDEN")

    // Sign-in: each code is printed to the log and accepted.

    private fun challenge(call: Call): Reply {
        val phone = need(call, "phone")
        if (call.json.str("notice_accepted") != "true") throw Fail(400, "NOTICE_REQUIRED")
        val recent = challengeTimes.getOrPut(phone) { mutableListOf() }.apply { removeAll { it.isBefore(now().minusSeconds(60)) } }
        if (recent.size >= 5) throw Fail(429, "RATE_LIMITED")
        recent += now()
        account(phone)
        return ok(newChallenge(phone, "sign-in"))
    }

    private fun newChallenge(phone: String, purpose: String): JsonObject {
        val challenge = Challenge(id("c"), phone, "%06d".format(Random.nextInt(1_000_000)), now().plusSeconds(300))
        challenges[challenge.id] = challenge
        lastCodes[phone] = challenge.code
        log("$purpose code for $phone: ${challenge.code} (challenge ${challenge.id})")
        return buildJsonObject { put("challenge_id", challenge.id); put("expires_at", challenge.expires.toString()) }
    }

    /**
     * A wrong code is a 400 carrying [failure]: the JDK's HttpURLConnection drops the body of a 401
     * to a fixed-length POST, which would hide the code from the client under test.
     */
    private fun checkCode(call: Call, failure: String): Challenge {
        val challenge = challenges[call.json.str("challenge_id")]?.takeIf { it.expires.isAfter(now()) }
        if (challenge == null || challenge.code != call.json.str("code")) throw Fail(400, failure)
        return challenge
    }

    private fun login(call: Call): Reply {
        val challenge = checkCode(call, "invalid_code")
        val account = account(challenge.phone)
        val device = need(call, "device_id")
        if (device !in account.devices && account.devices.size >= MAX_DEVICES) {
            val revoke = call.json.str("revoke_device_id")
            if (revoke !in account.devices) throw Fail(409, "device_limit")
            account.devices.remove(revoke)
            revoke(account) { it.device == revoke }
        }
        challenges.remove(challenge.id)
        account.devices[device] = now()
        val scope = if (account.closed) "closed_readonly" else "learning"
        return ok(sessionJson(issue(account, scope, device, id("s"), refreshable = true), withTokens = true))
    }

    private fun deviceSelection(call: Call): Reply {
        val account = account(checkCode(call, "invalid_code").phone)
        return ok(JsonArray(account.devices.map { (device, last) ->
            buildJsonObject { put("device_id", device); put("label", "Device ${device.takeLast(6)}"); put("last_login_at", last.toString()) }
        }))
    }

    private fun refresh(call: Call): Reply {
        val old = refreshTokens.remove(call.json.str("refresh_token")) ?: throw Fail(401, "invalid_refresh")
        tokens.remove(old.access)
        return ok(sessionJson(issue(old.account, "learning", old.device, old.session, refreshable = true), withTokens = true))
    }

    private fun verifyManagement(call: Call): Reply {
        val challenge = checkCode(call, "invalid_management_verification")
        if (challenge.phone != call.token.account.phone) throw Fail(400, "invalid_management_verification")
        challenges.remove(challenge.id)
        val token = issue(call.token.account, "management", call.token.device, call.token.session, refreshable = false)
        return ok(sessionJson(token, withTokens = true))
    }

    private fun issue(account: Account, scope: String, device: String, session: String, refreshable: Boolean): Token {
        val life = if (scope == "management") 600L else 900L
        val token = Token(id("at-") + "-" + Random.nextLong().toULong(), if (refreshable) id("rt-") + "-" + Random.nextLong().toULong() else "",
            account, scope, device, session, now().plusSeconds(life))
        tokens[token.access] = token
        if (refreshable) refreshTokens[token.refresh] = token
        return token
    }

    private fun revoke(account: Account, which: (Token) -> Boolean) {
        tokens.values.removeAll { it.account == account && which(it) }
        refreshTokens.values.removeAll { it.account == account && which(it) }
    }

    private fun sessionJson(token: Token, withTokens: Boolean) = buildJsonObject {
        if (withTokens) { put("access_token", token.access); put("refresh_token", token.refresh) }
        put("expires_at", token.expires.toString())
        put("principal", buildJsonObject {
            put("account_id", token.account.id); put("profile_id", token.account.profile.id); put("scope", token.scope)
            put("device_id", token.device); put("session_id", token.session)
        })
    }

    // Profiles

    fun profileJson(profile: Profile) = buildJsonObject {
        put("id", profile.id); put("name", profile.name); put("stage", profile.stage)
        put("learning_grade", profile.grade); put("learning_term", profile.term)
    }

    private fun setGrade(call: Call, id: String): Reply {
        val profile = profile(call, id)
        val grade = call.json.str("grade").toIntOrNull()?.takeIf { it in 1..12 } ?: throw Fail(400, "INVALID_GRADE")
        profile.grade = grade
        // The school year's first term runs from September to January.
        profile.term = if (LocalDate.now().monthValue in 2..8) 2 else 1
        profile.version++
        (this as Object).notifyAll()
        return ok(profileJson(profile))
    }

    /** Sends the profile now and after each change, with a keep-alive comment every 15 s. */
    private fun profileEvents(call: Call, id: String): Reply {
        val profile = profile(call, id)
        return StreamReply { out ->
            var sent = 0L
            while (running) {
                val event = synchronized(this) {
                    if (profile.version == sent) (this as Object).wait(15_000)
                    if (profile.version == sent) null else profile.version.also { sent = it } to profileJson(profile)
                }
                out.write(if (event == null) ": keep-alive\n\n" else "id: ${event.first}\nevent: profile\ndata: ${event.second}\n\n")
                out.flush()
            }
        }
    }

    fun teacherJson(teacher: Teacher) = buildJsonObject {
        put("id", teacher.id); put("name", teacher.name); put("subject_id", teacher.subject)
        put("stages", JsonArray(teacher.stages.map(::JsonPrimitive)))
    }

    // Money: accounts start with no points and orders are never paid.

    private fun wallet(account: Account) = ok(buildJsonObject {
        put("account_id", account.id); put("paid", "${account.paid}"); put("gift", "${account.gift}")
        put("available", "${account.available}"); put("reserved", "${account.reserved}"); put("refund_frozen", "0")
    })

    /** Takes a finished run's cost from the account, gift points first, and writes its bill. */
    fun charge(account: Account, amount: Long, reserved: Long) {
        account.reserved -= reserved
        val fromGift = minOf(amount, account.gift)
        account.gift -= fromGift
        account.paid -= amount - fromGift
        bills += buildJsonObject {
            put("id", id("b")); put("account_id", account.id); put("amount", "$amount"); put("reversed", "0")
            put("price_snapshot", buildJsonObject { put("rounding_quantum", "10000") }.toString()); put("created_at", now().toString())
        }
    }

    private fun orderJson(order: Order) = buildJsonObject {
        put("id", order.id); put("state", order.state); put("cash_cents", order.product.str("cash_cents"))
        put("micro_points", order.product.str("micro_points")); put("created_at", order.created.toString())
    }

    private fun order(call: Call, id: String) = own(orders.firstOrNull { it.id == id }, call.token.account) { it.account }

    private fun createOrder(call: Call): Reply {
        val product = products.firstOrNull { it.str("id") == call.json.str("product_id") } ?: throw Fail(404, "PRODUCT_NOT_FOUND")
        return ok(orderJson(Order(id("o"), call.token.account, product, now()).also { orders += it }))
    }

    private fun pay(call: Call, id: String): Reply {
        val order = order(call, id)
        val orderString = "out_trade_no=${order.id}&total_amount=${"%.2f".format(order.product.str("cash_cents").toLong() / 100.0)}" +
            "&subject=${order.product.str("id")}&seller=service-stand-in"
        return ok(buildJsonObject { put("order_string", orderString) })
    }

    /** Records a refund request for part or all of a paid order's points; it stays submitted. */
    private fun refund(call: Call): Reply {
        val order = order(call, call.json.str("order_id"))
        // Only a paid order can be refunded, and the stand-in never marks one paid.
        if (order.state != "PAID") throw Fail(409, "ORDER_NOT_PAID")
        val points = order.product.str("micro_points").toLong()
        val amount = call.json.str("amount").toLongOrNull()?.takeIf { it in 1..points } ?: throw Fail(400, "INVALID_AMOUNT")
        val refund = Refund(id("f"), order, order.product.str("cash_cents").toLong() * amount / points, need(call, "reason"))
        refunds += refund
        return ok(refundJson(refund))
    }

    private fun refundJson(refund: Refund) = buildJsonObject {
        put("id", refund.id); put("order_id", refund.order.id); put("state", "submitted")
        put("cash_cents", "${refund.cents}"); put("reason", refund.reason)
    }

    // Tickets

    private fun ticket(call: Call, id: String) = own(tickets.firstOrNull { it.id == id }, call.token.account) { it.account }

    private fun ticketJson(ticket: Ticket, messages: Boolean) = buildJsonObject {
        put("id", ticket.id); put("subject", ticket.subject); put("state", "open"); put("created_at", ticket.created.toString())
        if (messages) put("messages", buildJsonArray { ticket.messages.forEach { add(buildJsonObject { put("body", it) }) } })
    }

    private fun createTicket(call: Call): Reply {
        profile(call, call.json.str("profile_id"))
        val ticket = Ticket(id("k"), call.token.account, need(call, "subject"), now()).apply { messages += need(call, "body") }
        tickets += ticket
        return ok(ticketJson(ticket, true))
    }

    // Materials: the uploaded picture, typed by its signature.

    private fun upload(call: Call): Reply {
        val boundary = call.header("Content-Type").substringAfter("boundary=", "").ifEmpty { throw Fail(400, "INVALID_REQUEST") }
        // ISO-8859-1 maps bytes to chars one to one, so the file part survives the split.
        val parts = String(call.body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
        profile(call, parts["profile_id"].orEmpty())
        val bytes = parts["file"]?.toByteArray(Charsets.ISO_8859_1)?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "INVALID_REQUEST")
        val head = String(bytes.copyOf(minOf(bytes.size, 256)), Charsets.ISO_8859_1)
        val type = when {
            head.startsWith("\u0089PNG") -> "image/png"
            head.startsWith("\u00ff\u00d8\u00ff") -> "image/jpeg"
            head.startsWith("RIFF") && head.startsWith("WEBP", 8) -> "image/webp"
            head.trimStart().startsWith("<svg") || head.trimStart().startsWith("<?xml") -> "image/svg+xml"
            else -> throw Fail(415, "UNSUPPORTED_IMAGE")
        }
        val material = Material(id("m"), call.token.account, type, bytes)
        materials[material.id] = material
        return ok(buildJsonObject { put("id", material.id) })
    }

    fun material(call: Call, id: String) = own(materials[id], call.token.account) { it.account }

    // Course context, one text per profile, stage and subject.

    private fun courseContextGet(call: Call): Reply {
        val profile = profile(call, call.query["profile_id"].orEmpty())
        val content = courseContext["${profile.id}|${call.query["stage"]}|${call.query["subject"]}"] ?: throw Fail(404, "NOT_FOUND")
        return ok(buildJsonObject { put("content", content) })
    }

    private fun courseContextPut(call: Call): Reply {
        val profile = profile(call, call.json.str("profile_id"))
        val subject = need(call, "subject")
        courseContext["${profile.id}|${call.json.str("stage")}|$subject"] = call.json.str("content")
        return ok(buildJsonObject { put("subject", subject); put("content", call.json.str("content")) })
    }

    // Privacy requests: an export is done by the time it is next listed, a deletion or closure at the list read after.

    private fun privacyJson(request: PrivacyRequest) = buildJsonObject {
        put("id", request.id); put("request_id", request.id); put("kind", request.kind); put("state", request.state)
        put("stage", if (request.state == "completed") "done" else "queued"); put("error_code", "")
        put("expires_at", request.created.plusSeconds(7 * 86_400L).toString())
        put("parts", buildJsonArray {
            if (request.zip.isNotEmpty()) add(buildJsonObject {
                put("part", 1); put("bytes", request.zip.size)
                put("sha256", MessageDigest.getInstance("SHA-256").digest(request.zip).joinToString("") { "%02x".format(it) })
            })
        })
        put("retained", JsonArray(if (request.kind == "export") emptyList() else listOf(JsonPrimitive("bills"), JsonPrimitive("orders"))))
    }

    private fun privacyRequest(call: Call): Reply {
        val kind = call.json.str("kind").takeIf { it in setOf("export", "delete_data", "close_account") } ?: throw Fail(400, "INVALID_REQUEST")
        val request = PrivacyRequest(id("v"), call.token.account, kind, now())
        privacy += request
        return ok(privacyJson(request))
    }

    private fun privacyList(call: Call): Reply {
        val account = call.token.account
        val mine = privacy.filter { it.account == account }
        mine.filter { it.state == "processing" }.forEach { if (it.listed) complete(it) else it.listed = true }
        return ok(JsonArray(mine.reversed().map(::privacyJson)))
    }

    private fun complete(request: PrivacyRequest) {
        val account = request.account
        request.state = "completed"
        when (request.kind) {
            "export" -> request.zip = export(account)
            else -> {
                forget(account.profile)
                if (request.kind == "close_account") account.closed = true
                revoke(account) { true }
            }
        }
        log("privacy request ${request.id} (${request.kind}) completed")
    }

    /** A zip of the account's own data: its profile, wallet, studies, tickets, orders and pictures. */
    private fun export(account: Account): ByteArray {
        val profile = account.profile
        val files = linkedMapOf(
            "account.json" to buildJsonObject {
                put("account_id", account.id); put("phone", account.phone); put("profile", profileJson(profile))
                put("wallet", (wallet(account).body))
            },
            "tasks.json" to JsonArray(tasks.values.filter { it.profile == profile }.map { taskJson(it) }),
            "records.json" to JsonArray(records.values.filter { it.profile == profile }.map { recordJson(it, detail = true) }),
            "bills.json" to JsonArray(bills.filter { it.str("account_id") == account.id }),
            "orders.json" to JsonArray(orders.filter { it.account == account }.map(::orderJson)),
            "tickets.json" to JsonArray(tickets.filter { it.account == account }.map { ticketJson(it, true) }),
            "course-context.json" to JsonObject(courseContext.filterKeys { it.startsWith("${profile.id}|") }.mapValues { JsonPrimitive(it.value) }),
        )
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (name, json) -> zip.putNextEntry(ZipEntry(name)); zip.write(json.toString().toByteArray()); zip.closeEntry() }
            materials.values.filter { it.account == account }.forEach {
                zip.putNextEntry(ZipEntry("materials/${it.id}.${it.type.substringAfter('/').substringBefore('+')}")); zip.write(it.bytes); zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun privacyDownload(call: Call, id: String): Reply {
        val request = own(privacy.firstOrNull { it.id == id }, call.token.account) { it.account }
        if (request.zip.isEmpty() || call.query["part"] != "1") throw Fail(404, "NOT_FOUND")
        return BytesReply("application/zip", request.zip)
    }

    // Legacy import: each record becomes an imported note of the profile.

    private fun import(call: Call): Reply {
        val profile = profile(call, call.json.str("profile_id"))
        if (call.json.str("confirmed") != "true") throw Fail(400, "CONFIRMATION_REQUIRED")
        val items = (call.json["records"] as? JsonArray)?.map { it as? JsonObject ?: throw Fail(400, "INVALID_REQUEST") }
        if (items.isNullOrEmpty()) throw Fail(400, "INVALID_REQUEST")
        items.forEach { item ->
            val content = item["content"] ?: JsonObject(emptyMap())
            addRecord(StudyRecord(id("r"), profile, "", "imported_note", item.str("subject"), "imported", 0, false))
                .apply { status = "IMPORTED"; revisions += content.toString() }
        }
        return ok(buildJsonObject { put("imported", items.size) })
    }

    private companion object { const val MAX_DEVICES = 2 }
}

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
