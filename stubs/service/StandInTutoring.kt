// A plain stand-in for the tutoring backend, for tests and the start command; not the real service.
// Quotes, runs and their event streams, tasks, the review plan, records and recognitions. Every
// delivery is built from the request it answers: it restates the question, the attempt, the review
// points taken from earlier runs, or the uploaded picture's type and size. Nothing is invented.
package stubs.service

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

internal class Quote(
    val id: String, val account: Account, val profile: Profile, val text: String, val attempt: String,
    val intent: String, val teacher: Teacher, val task: Task?, val taskRevision: Int, val scope: String,
    val materials: List<Material>, val cost: Long, val grade: Int, val expires: Instant,
) {
    var run: Run? = null
}

internal class Task(val id: String, val profile: Profile, var original: String, val intent: String, var teacher: Teacher, val created: Instant) {
    var status = "pending"
    var revision = 1
    var reviewed = false
    val deliveries = mutableListOf<Delivery>()
}

internal class Delivery(
    val id: String, val render: String, val content: String, val text: String, val created: Instant,
    val attempt: String, val original: String, val revision: Int,
)

internal class Event(val id: Long, val name: String, val data: JsonObject)

internal class Run(val id: String, val quote: Quote, val task: Task) {
    var status = "queued"
    var reason = ""
    var delivery: Delivery? = null
    val log = mutableListOf<Event>()
    val terminal get() = status in setOf("completed", "completed_free", "cancelled", "needs_clarification", "failed", "rejected")
}

internal class StudyRecord(
    val id: String, val profile: Profile, val taskId: String, val kind: String, val subject: String,
    val evidence: String, val taskRevision: Int, val evidenceValid: Boolean,
) {
    var status = "OPEN"
    val revisions = mutableListOf<String>()
}

internal class Recognition(val id: String, val run: Run, val text: String) {
    var state = "PENDING"
}

/** Whole points a run of each intent may cost, plus one for every 500 characters of question. */
private val basePoints = mapOf("PROBLEM" to 2L, "CONCEPT" to 1L, "ASSESS" to 2L, "REVIEW" to 1L, "EXAM" to 3L, "RECOGNIZE" to 1L)

/** The lowercase intent names of the event stream and history. */
private val wireIntent = mapOf("ASSESS" to "assessment", "RECOGNIZE" to "recognition")

private fun Instant.days(now: Instant) = Duration.between(this, now).toDays()

internal fun StandInState.quote(call: Call): Reply {
    val json = call.json
    val account = call.token.account
    val profile = profile(call, json.str("profile_id"))
    val intent = json.str("intent").takeIf { it in basePoints } ?: throw Fail(400, "INVALID_INTENT")
    if (json.str("confirmed") != "true") throw Fail(400, "CONFIRMATION_REQUIRED")
    val text = need(call, "text")
    val task = json.str("task_id").takeIf { it.isNotEmpty() }?.let { ownTask(call, it) }
    val materials = (json["material_ids"] as? JsonArray).orEmpty().map { material(call, (it as? JsonPrimitive)?.contentOrNull.orEmpty()) }
    if (intent == "RECOGNIZE" && materials.isEmpty()) throw Fail(400, "MATERIAL_REQUIRED")
    if (json["expected_learning_grade"] != null &&
        (json.str("expected_learning_grade") != "${profile.grade}" || json.str("expected_learning_term") != "${profile.term}")
    ) throw Fail(409, "PROFILE_SCOPE_CHANGED")
    val teacher = teacher(json.str("teacher_id")) ?: task?.teacher ?: teachers.first { profile.stage in it.stages }
    val cost = (basePoints.getValue(intent) + text.length / 500) * POINT
    if (cost > account.available) throw Fail(402, "INSUFFICIENT_POINTS")
    val quote = Quote(id("q"), account, profile, text, json.str("attempt"), intent, teacher, task, task?.revision ?: 0,
        json.str("review_scope").ifEmpty { "all" }, materials, cost, profile.grade, now().plusSeconds(600))
    quotes[quote.id] = quote
    return ok(buildJsonObject {
        put("id", quote.id); put("upper_cost", "$cost"); put("expires_at", quote.expires.toString())
        put("task_revision", quote.taskRevision); put("rounding_quantum", "10000")
    })
}

/** A review names its subject where other calls name a teacher; both lead to the teacher. */
private fun StandInState.teacher(id: String) = teachers.firstOrNull { it.id == id } ?: teachers.firstOrNull { it.subject == id }

private fun StandInState.ownTask(call: Call, id: String) = own(tasks[id], call.token.account) { task -> accountOf(task.profile) }

private fun StandInState.accountOf(profile: Profile) = accounts.values.first { it.profile == profile }

internal fun StandInState.createRun(call: Call): Reply {
    val quote = own(quotes[call.json.str("quote_id")], call.token.account) { it.account }
    quote.run?.let { return ok(runJson(it)) }
    if (quote.expires.isBefore(now())) throw Fail(409, "QUOTE_EXPIRED")
    if (quote.task != null && quote.task.revision != quote.taskRevision) throw Fail(409, "STALE_TASK")
    if (quote.grade != quote.profile.grade) throw Fail(409, "PROFILE_SCOPE_CHANGED")
    if (quote.cost > quote.account.available) throw Fail(402, "INSUFFICIENT_POINTS")
    quote.account.reserved += quote.cost
    val task = quote.task ?: Task(id("t"), quote.profile, quote.text, quote.intent, quote.teacher, now()).also { tasks[it.id] = it }
    task.status = "running"
    val run = Run(id("u"), quote, task)
    quote.run = run
    runs[run.id] = run
    return ok(runJson(run))
}

private fun runJson(run: Run) = buildJsonObject {
    put("id", run.id); put("status", run.status); put("task_id", run.task.id); put("teacher_id", run.quote.teacher.id)
    put("error_code", run.reason); put("task_revision", run.task.revision)
}

internal fun StandInState.cancelRun(call: Call, id: String): Reply {
    val run = own(runs[id], call.token.account) { it.quote.account }
    if (!run.terminal) {
        run.quote.account.reserved -= run.quote.cost
        if (run.delivery == null) run.task.status = "cancelled"
        emit(run, "cancelled", "cancelled", "USER_CANCELLED")
    }
    return ok(runJson(run))
}

private fun emit(run: Run, name: String, status: String = "", reason: String = "", data: JsonObject? = null) {
    if (status.isNotEmpty()) { run.status = status; run.reason = reason }
    run.log += Event(run.log.size + 1L, name, data ?: buildJsonObject {
        put("status", status); if (reason.isNotEmpty()) put("reason", reason)
    })
}

/** Moves the run one step on: teacher, progress, progress, result, completed. */
private fun StandInState.advance(run: Run) {
    if (run.terminal) return
    when (run.log.size) {
        0 -> emit(run, "teacher", data = buildJsonObject { put("teacher_id", run.quote.teacher.id) })
        1 -> { run.status = "running"; emit(run, "progress", data = buildJsonObject { put("stage", "running") }) }
        2 -> emit(run, "progress", data = buildJsonObject { put("stage", "verification") })
        3 -> {
            val delivery = deliver(run)
            run.status = "awaiting_usage"
            emit(run, "result", data = buildJsonObject { put("run_id", run.id); put("text", delivery.text); put("content", delivery.content) })
        }
        else -> {
            charge(run.quote.account, run.quote.cost, run.quote.cost)
            if (run.task.status == "running") run.task.status = "completed"
            emit(run, "completed", "completed")
        }
    }
}

/**
 * The run's stream: a snapshot of the run now, the logged events after Last-Event-ID, then each
 * further step as it happens, until the run ends.
 */
internal fun StandInState.runEvents(call: Call, id: String): Reply {
    val run = own(runs[id], call.token.account) { it.quote.account }
    var sent = call.header("Last-Event-ID").toLongOrNull() ?: 0L
    val snapshot = buildJsonObject {
        put("run", runJson(run)); put("intent", wireIntent[run.quote.intent] ?: run.quote.intent.lowercase())
        run.delivery?.let { put("delivery", buildJsonObject { put("text", it.text); put("content", it.content) }) }
        put("submission", buildJsonObject { put("question", run.quote.text); put("attempt", run.quote.attempt) })
    }
    return StreamReply { out ->
        out.write("event: snapshot\ndata: $snapshot\n\n")
        out.flush()
        while (running) {
            val pending = synchronized(this) { run.log.filter { it.id > sent } }
            pending.forEach { out.write("id: ${it.id}\nevent: ${it.name}\ndata: ${it.data}\n\n"); sent = it.id }
            out.flush()
            if (synchronized(this) { run.terminal && run.log.size <= sent }) break
            Thread.sleep(eventPauseMillis)
            synchronized(this) { if (run.log.size <= sent) advance(run) }
        }
    }
}

// Deliveries

private fun blocks(text: String): JsonArray = buildJsonArray {
    text.lines().map(String::trim).filter(String::isNotEmpty).forEach { line ->
        val latex = Regex("^\\$+(.+?)\\$+$").find(line)?.groupValues?.get(1)
        add(buildJsonObject {
            if (latex != null) { put("type", "math"); put("latex", latex) } else { put("type", "text"); put("text", line) }
        })
    }
}

private fun draft(mode: String, body: JsonArray, vararg sections: Pair<String, JsonArray>) = buildJsonObject {
    put("verified_result", buildJsonObject {
        put("mode", mode); put("blocks", body)
        put("sections", buildJsonArray { sections.filter { it.second.isNotEmpty() }.forEach { (title, blocks) -> add(buildJsonObject { put("title", title); put("blocks", blocks) }) } })
    })
}

private fun StandInState.deliver(run: Run): Delivery {
    val quote = run.quote
    val task = run.task
    val subject = blocks(quote.teacher.subject)
    val attempt = blocks(quote.attempt)
    // The record a run leaves: its kind and content (null: the delivery itself).
    var record: Pair<String, JsonElement?>? = null
    val (content, text) = when (quote.intent) {
        "EXAM" -> if (quote.task != null) gradeExam(quote, task) else examPaper(quote).also {
            task.status = "awaiting_student"
            // The record holds the paper under the keys the record page reads.
            record = "exam" to buildJsonObject { put("prompt", it.first["exam_prompt"]!!); put("questions", it.first["exam_questions"]!!) }
        }
        "REVIEW" -> {
            val points = points(quote.profile, quote.teacher.subject).filter {
                when (quote.scope) { "weak" -> !it.reviewed; "scheduled" -> dueDays(it) == 0L; else -> true }
            }
            points.forEach { it.reviewed = true }
            val practices = points.ifEmpty { listOf(task) }.mapIndexed { index, point ->
                buildJsonObject { put("stem", point.original); put("answer", point.deliveries.firstOrNull()?.text.orEmpty()); put("setIndex", index / 5) }
            }
            val lesson = draft("LESSON", blocks(quote.text), "knowledge" to subject, "practice" to blocks(points.joinToString("\n") { it.original }))
            record = "review" to buildJsonObject {
                put("verified_result", lesson["verified_result"]!!)
                put("verified_draft", buildJsonObject { put("data", buildJsonObject { put("practices", JsonArray(practices)) }) })
            }
            lesson to "${quote.text}\n${points.joinToString("\n") { it.original }}".trim()
        }
        "RECOGNIZE" -> {
            val described = quote.materials.mapIndexed { index, material -> "Picture ${index + 1}: ${describe(material)}" }.joinToString("\n")
            val pictures = buildJsonArray {
                quote.materials.forEach { add(buildJsonObject { put("type", "image"); put("asset_id", it.id); put("caption", describe(it)) }) }
                blocks(described).forEach(::add)
            }
            Recognition(id("n"), run, described).also { recognitions[it.id] = it }
            draft("LESSON", pictures) to described
        }
        else -> {
            val mode = when { quote.intent == "CONCEPT" -> "LESSON"; quote.attempt.isBlank() -> "ASK_THOUGHT"; else -> "FEEDBACK" }
            if (quote.intent == "ASSESS" || quote.attempt.isNotBlank()) {
                record = (if (quote.intent == "ASSESS") "assessment" else "correction") to null
            }
            draft(mode, blocks(quote.text), "knowledge" to subject, "studentAnswer" to attempt) to
                listOf(quote.text, quote.attempt).filter(String::isNotBlank).joinToString("\n")
        }
    }
    val delivery = Delivery(id("d"), id("g"), content.toString(), text, now(), quote.attempt, task.original, task.revision)
    task.deliveries += delivery
    run.delivery = delivery
    record?.let { (kind, body) ->
        addRecord(StudyRecord(id("r"), quote.profile, task.id, kind, quote.teacher.subject, "verified", task.revision, true))
            .revisions += body?.toString() ?: delivery.content
    }
    return delivery
}

private fun describe(material: Material): String {
    val bytes = material.bytes
    // A PNG header holds the width and height as big-endian integers at bytes 16 and 20.
    val size = if (material.type == "image/png" && bytes.size >= 24) {
        fun int(at: Int) = (0..3).fold(0) { value, i -> (value shl 8) or (bytes[at + i].toInt() and 0xff) }
        ", ${int(16)}x${int(20)} pixels"
    } else ""
    return "${material.type}$size, ${bytes.size} bytes"
}

/** An exam paper of the subject's studied questions (weak ones only when asked), or the prompt itself. */
private fun StandInState.examPaper(quote: Quote): Pair<JsonObject, String> {
    val stems = points(quote.profile, quote.teacher.subject).filter { quote.scope != "weak" || !it.reviewed }
        .map { it.original }.take(10).ifEmpty { listOf(quote.text) }
    val paper = buildJsonObject {
        put("exam_prompt", quote.text)
        put("exam_questions", buildJsonArray {
            stems.forEachIndexed { index, stem ->
                add(buildJsonObject { put("id", "q${index + 1}"); put("stem", stem); put("points", 100 / stems.size); put("options", JsonArray(emptyList())) })
            }
        })
    }
    return paper to quote.text
}

/** The answers set against the open paper's questions; the stand-in counts answers, it does not mark them. */
private fun StandInState.gradeExam(quote: Quote, task: Task): Pair<JsonObject, String> {
    val paper = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(task.deliveries.last().content) as JsonObject }.getOrNull()
    val questions = (paper?.get("exam_questions") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    val answers = runCatching { (kotlinx.serialization.json.Json.parseToJsonElement(quote.attempt) as JsonObject)["answers"] as JsonObject }
        .getOrElse { JsonObject(emptyMap()) }
    val lines = questions.map { "${it.str("id")}. ${it.str("stem")}\n${answers.str(it.str("id")).ifBlank { "-" }}" }
    val answered = questions.count { answers.str(it.str("id")).isNotBlank() }
    val score = "$answered / ${questions.size}"
    records.values.filter { it.taskId == task.id && it.kind == "exam" }.forEach { it.status = "GRADED"; it.revisions += buildJsonObject { put("actual_answers", lines.joinToString("\n\n")); put("grading_status", score) }.toString() }
    task.status = "completed"
    return draft("FEEDBACK", blocks(quote.text), "studentAnswer" to blocks(lines.joinToString("\n")), "score" to blocks(score)) to
        "${quote.text}\n$score"
}

// Tasks and history

internal fun StandInState.revise(call: Call, id: String): Reply {
    val task = ownTask(call, id)
    task.original = need(call, "text")
    task.revision++
    task.status = "pending"
    return ok(buildJsonObject { put("revision", task.revision) })
}

internal fun StandInState.changeTeacher(call: Call, id: String): Reply {
    val task = ownTask(call, id)
    val teacher = teacher(call.json.str("teacher_id")) ?: throw Fail(400, "INVALID_TEACHER")
    if (call.json.str("expected_revision") != "${task.revision}") throw Fail(409, "STALE_TASK")
    task.teacher = teacher
    task.revision++
    task.status = "pending"
    return ok(buildJsonObject { put("id", task.id); put("original", task.original); put("revision", task.revision) })
}

internal fun StandInState.taskJson(task: Task) = buildJsonObject {
    put("task", buildJsonObject { put("id", task.id); put("status", task.status); put("revision", task.revision) })
    put("deliveries", buildJsonArray {
        task.deliveries.forEach {
            add(buildJsonObject {
                put("id", it.id); put("content", it.content); put("text", it.text); put("created_at", it.created.toString())
                put("student_attempt", it.attempt); put("original", it.original); put("task_revision", it.revision)
            })
        }
    })
    put("renders", buildJsonArray { task.deliveries.forEach { add(buildJsonObject { put("id", it.render); put("state", "READY") }) } })
}

internal fun StandInState.taskDetail(call: Call, id: String) = ok(taskJson(ownTask(call, id)))

internal fun StandInState.history(call: Call): Reply {
    val profile = profile(call, call.query["profile_id"].orEmpty())
    return ok(JsonArray(tasks.values.filter { it.profile == profile }.reversed().map {
        buildJsonObject {
            put("id", it.id); put("original", it.original); put("status", it.status); put("created_at", it.created.toString())
            put("teacher_id", it.teacher.id); put("intent", wireIntent[it.intent] ?: it.intent.lowercase())
        }
    }))
}

internal fun StandInState.render(call: Call, id: String): Delivery =
    tasks.values.filter { accountOf(it.profile) == call.token.account }.flatMap { it.deliveries }.firstOrNull { it.render == id }
        ?: throw Fail(404, "NOT_FOUND")

/** A long image of the delivery: one dark bar per line of its text, as long as the line. */
internal fun renderImage(delivery: Delivery): ByteArray {
    val lines = delivery.text.lines().flatMap { it.chunked(40).ifEmpty { listOf("") } }
    val image = BufferedImage(360, 24 + lines.size * 20, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, 0xffffff)
    lines.forEachIndexed { row, line ->
        for (x in 12 until 12 + line.length * 8) for (y in 16 + row * 20 until 26 + row * 20) image.setRGB(x, y, 0x333333)
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

// The review plan and records come from the runs that were made.

/** The profile's answered questions in a subject, the points a review or exam draws on. */
private fun StandInState.points(profile: Profile, subject: String) = tasks.values.filter {
    it.profile == profile && it.teacher.subject == subject && it.intent in setOf("PROBLEM", "CONCEPT", "ASSESS") && it.deliveries.isNotEmpty()
}

/** Due a day after it was studied, and a week after it was reviewed. */
private fun StandInState.dueDays(task: Task) = maxOf(0L, (if (task.reviewed) 7L else 1L) - task.created.days(now()))

internal fun StandInState.reviewPlan(call: Call): Reply {
    val profile = profile(call, call.query["profile_id"].orEmpty())
    return ok(buildJsonObject {
        put("subjects", buildJsonArray {
            teachers.filter { profile.stage in it.stages }.map { it.subject }.distinct().forEach { subject ->
                val points = points(profile, subject)
                add(buildJsonObject {
                    put("id", subject); put("name", subject.replaceFirstChar(Char::uppercase)); put("exam_available", points.isNotEmpty())
                    put("points", buildJsonArray {
                        points.forEach {
                            add(buildJsonObject {
                                put("title", it.original.lines().first().take(80)); put("source", it.id)
                                put("due_days", dueDays(it)); put("mastered", it.reviewed)
                            })
                        }
                    })
                })
            }
        })
    })
}

internal fun StandInState.addRecord(record: StudyRecord) = record.also { records[it.id] = it }

internal fun StandInState.record(call: Call, id: String) = own(records[id], call.token.account) { accountOf(it.profile) }

internal fun recordJson(record: StudyRecord, detail: Boolean) = buildJsonObject {
    put("id", record.id); put("task_id", record.taskId); put("kind", record.kind); put("status", record.status)
    put("subject", record.subject); put("evidence_class", record.evidence); put("task_revision", record.taskRevision)
    if (detail) {
        put("evidence_valid", record.evidenceValid)
        put("revisions", buildJsonArray {
            record.revisions.forEachIndexed { index, content -> add(buildJsonObject { put("revision", index + 1); put("content", content) }) }
        })
    }
}

internal fun StandInState.recordList(call: Call): Reply {
    val profile = profile(call, call.query["profile_id"].orEmpty())
    val subject = call.query["subject"].orEmpty()
    return ok(JsonArray(records.values.filter { it.profile == profile && (subject.isEmpty() || it.subject == subject) }.map { recordJson(it, false) }))
}

/** Keeps the student's answer as a new revision; marking it is left to a teacher. */
internal fun StandInState.submitRecord(call: Call, id: String): Reply {
    val record = record(call, id)
    val answers = need(call, "answers")
    val last = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(record.revisions.last()) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
    record.revisions += JsonObject(last + ("actual_answers" to JsonPrimitive(answers))).toString()
    record.status = "AWAITING_GRADING"
    return ok(recordJson(record, false))
}

// Recognitions

internal fun StandInState.recognition(call: Call): Reply {
    val recognition = recognitions.values.firstOrNull { it.run.id == call.query["run_id"] && it.run.quote.account == call.token.account }
        ?: throw Fail(404, "NOT_FOUND")
    return ok(buildJsonObject { put("id", recognition.id); put("text", recognition.text); put("state", recognition.state) })
}

/** Each confirmed question (or the confirmed text) becomes a task of its own, ready to be quoted. */
internal fun StandInState.confirmRecognition(call: Call): Reply {
    val profile = profile(call, call.json.str("profile_id"))
    val recognition = own(recognitions[call.json.str("recognition_id")], call.token.account) { it.run.quote.account }
    val questions = (call.json["questions"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .filter(String::isNotBlank).ifEmpty { listOf(need(call, "confirmed_text")) }
    recognition.state = "CONFIRMED"
    return ok(buildJsonObject {
        put("items", buildJsonArray {
            questions.forEach { text ->
                val task = Task(id("t"), profile, text, "PROBLEM", recognition.run.quote.teacher, now()).also { tasks[it.id] = it }
                add(buildJsonObject { put("task_id", task.id); put("text", text) })
            }
        })
    })
}

/** Deletes what the profile studied, for a completed delete_data or close_account request. */
internal fun StandInState.forget(profile: Profile) {
    val account = accountOf(profile)
    runs.values.filter { it.quote.profile == profile && !it.terminal }.forEach { account.reserved -= it.quote.cost }
    tasks.values.removeAll { it.profile == profile }
    records.values.removeAll { it.profile == profile }
    runs.values.removeAll { it.quote.profile == profile }
    quotes.values.removeAll { it.profile == profile }
    recognitions.values.removeAll { it.run.quote.profile == profile }
    materials.values.removeAll { it.account == account }
    courseContext.keys.removeAll { it.startsWith("${profile.id}|") }
}
