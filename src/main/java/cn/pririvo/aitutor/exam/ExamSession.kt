/*
 * Stores one exam's state in a StudyRepository workspace as versioned records: a draft
 * "exam-submission" record with answers and start time, "question" records for subjective items,
 * and an "exam-result" record appended together with evidence when the paper is submitted. Reads
 * scan records(workspaceId) and filter by kind and by taskId equal to examId. The suspend writers
 * all run under one Mutex shared per exam, so their read-then-append revision bumps do not
 * interleave within the process. ensureStarted comes before saveAnswers, because saveAnswers needs
 * the startedAt value it returns.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 考试的持久化存取：草稿答案、阅卷结果、作答时长。
 */
class ExamSession(
    private val records: StudyRepository,
    private val workspaceId: String,
    private val examId: String,
) {
    /**
     * Holds the lock map shared by every ExamSession instance in the process.
     */
    private companion object {
        /**
         * 按 (workspaceId, examId) 共享的串行写入锁。
         *
         * 放在 companion 里，同一场考试的各个 [ExamSession] 实例拿到的是同一把 [Mutex]。
         */
        private val writeLocks = ConcurrentHashMap<String, Mutex>()
    }

    /**
     * computeIfAbsent is atomic per key, so two sessions for workspace "w1" and exam "e1" both get
     * the Mutex stored under "w1/e1", while other exams lock independently.
     */
    private val lock: Mutex get() = writeLocks.computeIfAbsent("$workspaceId/$examId") { Mutex() }

    /** 草稿答案；无草稿或解析失败时返回空表。 */
    fun answers(): Map<String, String> {
        // submission() yields null unless exactly one matching draft record exists, and that case
        // reads as having no draft.
        val record = submission() ?: return emptyMap()
        val raw = record.payload["answers"] ?: return emptyMap()
        // A payload that is not a string-to-string object, such as one with numeric values, makes
        // decoding fail and gives an empty map.
        return runCatching { Json.decodeFromJsonElement<Map<String, String>>(raw) }.getOrNull().orEmpty()
    }

    /** 首次开始作答时记录开始时间，返回开始时间。 */
    suspend fun ensureStarted(): String = lock.withLock {
        // Uses the stored startedAt if present, otherwise the draft's createdAt. Only when there
        // is no draft at all does it take the current time and write an empty-answer draft
        // carrying it, so later calls return that same time.
        val record = submission()
        record?.payload?.get("startedAt")?.jsonPrimitive?.contentOrNull ?: record?.createdAt
            ?: OffsetDateTime.now().toString().also { write(emptyMap(), it) }
    }

    /** 保存草稿答案。 */
    suspend fun saveAnswers(answers: Map<String, String>, startedAt: String): RecordRef = lock.withLock {
        // Each call appends a new draft revision whose idempotency key includes that revision.
        write(answers, startedAt)
    }

    /** 本场考试里已确认的主观题解答，按 questionId 索引（取最新）。 */
    fun solutionSubmissions(): Map<String, RecordEnvelope> =
        records.records(workspaceId)
            .filter {
                // Only confirmed submissions tied to this exam count.
                it.ref.kind == "submission" && it.taskId == examId &&
                    it.payload["confirmed"] == JsonPrimitive(true)
            }
            .mapNotNull { record ->
                val targetRef = record.payload["targetRef"] ?: return@mapNotNull null
                // A targetRef that cannot be decoded as a RecordRef drops the record.
                val ref = runCatching { Json.decodeFromJsonElement<RecordRef>(targetRef) }.getOrNull()
                    ?: return@mapNotNull null
                // Refs that are not question refs of this exam, such as another exam's
                // "exam-e2-q1", are dropped here.
                val questionId = questionIdOf(ref) ?: return@mapNotNull null
                // After grouping, the reduce keeps the record with the larger createdAt by string
                // comparison, and on a tie it keeps the earlier one in the list.
                questionId to record
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, records) -> records.reduce { a, b -> if (a.createdAt >= b.createdAt) a else b } }

    /** 主观题提交记录的文字内容。 */
    fun solutionText(submission: RecordEnvelope): String =
        submission.payload["steps"]?.jsonArray.orEmpty()
            .mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull }
            .joinToString("\n")

    /**
     * 把试卷里的主观题登记成 question 记录，供解答的 targetRef 引用（幂等）。
     */
    suspend fun ensureSolutionQuestion(question: ExamQuestion): RecordRef = lock.withLock {
        // The existence check runs inside the lock, and the append also carries a fixed
        // idempotency key, so repeated calls register the question only once.
        val ref = questionRef(question.id)
        val exists = records.records(workspaceId).any { it.ref == ref }
        if (!exists) {
            // Fields mirror a confirmed question record with no pages, built from the stem.
            val payload = buildJsonObject {
                put("questionText", question.stem)
                put("confirmed", true)
                put("missingQuestion", false)
                put("pages", JsonArray(emptyList()))
            }
            val envelope = RecordEnvelope(
                ref = ref,
                workspaceId = workspaceId,
                taskId = examId,
                createdAt = OffsetDateTime.now().toString(),
                payload = payload,
            )
            records.appendBatch(
                workspaceId,
                listOf(envelope),
                idempotencyKey = "exam-question-$examId-${question.id}",
            )
        }
        // The ref is returned whether or not a record was written, so callers can always use it as
        // a targetRef.
        ref
    }

    /** 各题覆盖的知识点 id，读自 exam 记录。 */
    fun knowledgeIds(): Map<String, List<String>> {
        // Reads revision 1 of the exam record, and any failure, including a missing record, yields
        // an empty map.
        val record = runCatching { records.read(workspaceId, RecordRef("exam", examId, 1)).payload }
            .getOrElse { return emptyMap() }
        // Questions without a string id are skipped, and a missing or non-array knowledgeIds gives
        // an empty list.
        return (record["questions"] as? JsonArray).orEmpty().mapNotNull { questionElement ->
            val question = questionElement as? JsonObject ?: return@mapNotNull null
            val id = (question["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            id to (question["knowledgeIds"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        }.toMap()
    }

    /** 已交卷的成绩；未交卷则 null。 */
    fun result(): ExamResult? = resultRecord()?.let(::decodeResult)

    /**
     * Returns null when no single result record matches, which result() reports as not submitted.
     */
    private fun resultRecord(): RecordEnvelope? =
        records.records(workspaceId)
            .singleOrNull { it.ref.kind == "exam-result" && it.taskId == examId }

    /** 已交卷成绩的作答用时（秒）。 */
    fun elapsedSecondsForResult(): Int? {
        // Either value may be null, for example with no draft or no result, and both are passed on
        // as they are.
        val startedAt = (submission()?.payload?.get("startedAt") as? JsonPrimitive)?.contentOrNull
        val submittedAt = result()?.submittedAt
        return elapsedSecondsBetween(startedAt, submittedAt)
    }

    /**
     * 交卷：写入成绩记录及其 evidence（幂等键 exam-result-<id>-<revision>）。
     */
    suspend fun submitPaper(paper: ExamPaper, result: ExamResult): RecordRef = lock.withLock {
        // Checked before the append so that evidenceFor learns whether this submission replaces an
        // earlier result.
        val existed = resultRecord() != null
        // resultRecordFor reads the current result again to choose the next revision.
        val resultRecord = resultRecordFor(result)
        val resultRef = resultRecord.ref

        val evidence = evidenceFor(
            workspaceId = workspaceId,
            paper = paper,
            knowledge = knowledgeIds(),
            result = result,
            examRef = resultRef,
            priorResultExists = existed,
            at = result.submittedAt,
        )

        // The result and its evidence go in one batch. Resubmitting over revision 1 produces
        // revision 2 and the key "exam-result-<id>-2", so a retry of the same submission reuses
        // the key.
        records.appendBatch(
            workspaceId,
            listOf(resultRecord) + evidence,
            idempotencyKey = "exam-result-${resultRef.id}-${resultRef.revision}",
        )
        resultRef
    }

    /**
     * The payload layout here is what decodeResult reads back.
     */
    private fun resultRecordFor(result: ExamResult): RecordEnvelope {
        val payload = buildJsonObject {
            put("objectivePoints", result.objectivePoints)
            put("solutionPoints", result.solutionPoints)
            put("total", result.total)
            put("graded", result.graded)
            put("submittedAt", result.submittedAt)
            put("wrongQuestionIds", buildJsonArray { result.wrongQuestionIds.forEach { add(JsonPrimitive(it)) } })
            put("answers", buildJsonObject { result.answers.forEach { (id, a) -> put(id, a) } })
            put(
                "marks",
                buildJsonArray {
                    // Marks are stored as a list of their map values, and decodeResult keys them
                    // again by questionId.
                    result.marks.values.forEach { mark ->
                        add(
                            buildJsonObject {
                                put("id", mark.questionId)
                                put("points", mark.points)
                                put("explanation", mark.explanation)
                            },
                        )
                    }
                },
            )
        }
        // 已有成绩记录时在其基础上升一版，幂等键随 revision 变化。
        val existing = resultRecord()
        // The first result gets revision 1. An existing revision 3 leads to revision 4.
        val base = existing?.ref ?: RecordRef("exam-result", examId, 1)
        return RecordEnvelope(
            ref = base.copy(revision = base.revision + if (existing == null) 0 else 1),
            workspaceId = workspaceId,
            taskId = examId,
            createdAt = OffsetDateTime.now().toString(),
            payload = payload,
        )
    }

    /**
     * For exam "e1" and question "q7" this gives id "exam-e1-q7", which questionIdOf turns back
     * into "q7".
     */
    fun questionRef(questionId: String): RecordRef =
        RecordRef("question", "exam-$examId-$questionId", 1)

    /**
     * Reverses questionRef. "exam-e1-q7" gives "q7", while "exam-e1-" (blank remainder) and any id
     * without the prefix give null.
     */
    private fun questionIdOf(ref: RecordRef): String? {
        val prefix = "exam-$examId-"
        val id = ref.id.removePrefix(prefix)
        return id.takeIf { ref.kind == "question" && ref.id.startsWith(prefix) && it.isNotBlank() }
    }

    private fun submission(): RecordEnvelope? =
        records.records(workspaceId)
            .singleOrNull { it.ref.kind == "exam-submission" && it.taskId == examId }

    /**
     * Called only from ensureStarted and saveAnswers, which hold the lock across this read and
     * append.
     */
    private fun write(answers: Map<String, String>, startedAt: String): RecordRef {
        val current = submission()
        val now = OffsetDateTime.now().toString()
        val payload = buildJsonObject {
            put("answers", buildJsonObject { answers.forEach { (id, a) -> put(id, a) } })
            put("startedAt", startedAt)
            put("updatedAt", now)
        }
        val base = current?.ref ?: RecordRef("exam-submission", examId, 1)
        // 每次改动升一版。
        val next = base.copy(revision = base.revision + if (current == null) 0 else 1)
        // With a draft at revision 2, this writes revision 3 under the key
        // "exam-answers-<examId>-3".
        records.appendBatch(
            workspaceId,
            listOf(
                RecordEnvelope(
                    ref = next,
                    workspaceId = workspaceId,
                    taskId = examId,
                    createdAt = now,
                    payload = payload,
                ),
            ),
            idempotencyKey = "exam-answers-$examId-${next.revision}",
        )
        return next
    }

    private fun decodeResult(record: RecordEnvelope): ExamResult {
        val payload = record.payload
        val marks = (payload["marks"] as? JsonArray).orEmpty().mapNotNull { element ->
            val mark = element as? JsonObject ?: return@mapNotNull null
            val id = (mark["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Missing or non-integer points fall back to 0, and a missing explanation becomes
            // empty.
            val points = (mark["points"] as? JsonPrimitive)?.intOrNull ?: 0
            val explanation = (mark["explanation"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            ExamMark(id, points, explanation)
        }.associateBy { it.questionId }

        // graded is true only for a literal JSON true, and submittedAt falls back to the record's
        // createdAt.
        return ExamResult(
            objectivePoints = (payload["objectivePoints"] as? JsonPrimitive)?.intOrNull ?: 0,
            solutionPoints = (payload["solutionPoints"] as? JsonPrimitive)?.intOrNull ?: 0,
            total = (payload["total"] as? JsonPrimitive)?.intOrNull ?: 0,
            marks = marks,
            wrongQuestionIds = (payload["wrongQuestionIds"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            answers = (payload["answers"] as? JsonObject).orEmpty()
                .mapNotNull { (id, a) -> (a as? JsonPrimitive)?.contentOrNull?.let { id to it } }
                .toMap(),
            graded = payload["graded"] == JsonPrimitive(true),
            submittedAt = payload["submittedAt"]?.jsonPrimitive?.contentOrNull ?: record.createdAt,
        )
    }
}
