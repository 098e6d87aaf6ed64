/*
 * Builds and freezes a final exam for one subject, and reads a frozen exam back. generate checks
 * the request, derives a review scope for the subject, gets an exam id from ReviewService, and
 * returns the existing record if that id is already frozen in the workspace. Otherwise it asks
 * ReviewService for a draft and turns the draft's practices into questions. Warnings from
 * conversion, validation and the count check all go into one list, and any warning rejects the
 * paper. A clean paper is appended once as version 1 of an exam record, which load later reads
 * with the same ref.
 */
package cn.pririvo.aitutor.core.exam

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.review.ReviewHistory
import cn.pririvo.aitutor.core.review.ReviewScope
import cn.pririvo.aitutor.core.review.ReviewService
import cn.pririvo.aitutor.core.tutoring.now
import cn.pririvo.aitutor.skill.api.TeachingDraft
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * 期末出卷的编排：一次只考一个学科，拼成整张卷面后做校验，再冻结成 `exam` 记录。
 */
class ExamService(
    private val records: StudyRepository,
    private val reviews: ReviewService,
) {
    /** 出卷。同一个 `examId` 只许冻结一次——已出过的卷面原样返回，绝不静默换一套再交付。 */
    suspend fun generate(request: ExamRequest): RecordRef {
        require(request.subjectId.isNotBlank()) { "请先选择学科" }
        require(request.questionCount in QUESTION_COUNTS) {
            "题量只能是 ${QUESTION_COUNTS.sorted().joinToString(" / ")} 题，当前是 ${request.questionCount}"
        }

        val scope = examScope(request)
        // The id depends on the scope and question count. The frozen-paper lookup below and the
        // new record both use this id.
        val examId = reviews.examTaskId(scope, request.questionCount)

        // 已冻结的卷面是这个 examId 上唯一有效的那一份——不另起一份、不替换。
        val frozen = records.records(request.workspaceId)
            .singleOrNull { it.ref.kind == EXAM && it.ref.id == examId }
        // singleOrNull gives null both when no record matches and when more than one matches, so
        // either case falls through to generating a new paper.
        if (frozen != null) {
            return frozen.ref
        }

        val draft = reviews.generateExamDraft(scope, request.questionCount, examParameters(request))
        val warnings = mutableListOf<String>()
        // The shared warnings list is passed in, so conversion problems end up with the validation
        // results checked below.
        val items = ExamDrafts.convert(draft.practices(), warnings)
        val paper = ExamPaper(subjectId = request.subjectId, questions = items.map { it.question })

        // 校验只在这一处做一次。
        warnings += ExamPapers.validate(paper)
        warnings += ExamDrafts.authoringProblems(paper.questions)
        // For example, asking for 20 questions and converting only 19 adds this warning, which
        // rejects the paper.
        if (paper.questions.size != request.questionCount) {
            warnings.add("卷面 ${paper.questions.size} 题，与请求的 ${request.questionCount} 题不符")
        }
        // A single warning rejects the whole paper before anything is written, so no partial exam
        // is ever frozen.
        if (warnings.isNotEmpty()) {
            throw ExamPaperRejected(warnings)
        }

        // The version is fixed at 1, and load builds the same ref to read the paper back.
        val ref = RecordRef(EXAM, examId, 1)
        val payload = examPayload(paper, items)
        records.appendGenerated(request.workspaceId, "exam-$examId", payload) {
            listOf(
                RecordEnvelope(
                    ref = ref,
                    workspaceId = request.workspaceId,
                    taskId = examId,
                    createdAt = now(),
                    payload = payload,
                ),
            )
        }
        return ref
    }

    /** 把一张已经冻结的卷面读回内存里用。 */
    fun load(workspaceId: String, examId: String): ExamPaper {
        val payload = records.read(workspaceId, RecordRef(EXAM, examId, 1)).payload
        // getValue throws if the payload has no subjectId or questions key.
        val subjectId = payload.getValue("subjectId").jsonPrimitive.content
        val questions = payload.getValue("questions").jsonArray.map {
            ExamDrafts.stored(it.jsonObject)
        }
        return ExamPaper(subjectId = subjectId, questions = questions)
    }

    /**
     * 这一科"本来该出题的范围"。全量就是这科下每一个节点；"只考未掌握"则要减去已掌握的，
     * 掌握状态按全部历史读取。
     */
    private fun examScope(request: ExamRequest): ReviewScope {
        // Keeps a knowledge key when its second dot-separated segment equals the subject. For
        // "a.math.b" that segment is "math". A key without a dot gives null and is dropped.
        val subjectNodes = reviews.options().knowledgeNames.keys
            .filter { it.split('.').getOrNull(1) == request.subjectId }
            .toSet()
        val nodeIds = if (request.scope == ExamScope.UNMASTERED_ONLY) {
            unmasteredCount(request.workspaceId, subjectNodes, request.subjectId)
        } else {
            subjectNodes
        }
        return ReviewScope(
            workspaceId = request.workspaceId,
            subjectIds = setOf(request.subjectId),
            knowledgeIds = nodeIds,
            fromInclusive = ALL_HISTORY_FROM,
            toExclusive = ALL_HISTORY_TO,
        )
    }

    /** 从 [recorded] 里去掉掌握等级已达 INDEPENDENT / CONSOLIDATED 的节点。 */
    fun unmasteredCount(workspaceId: String, recorded: Set<String>, subject: String): Set<String> {
        // An empty set is returned as it is, which skips reading the whole history.
        if (recorded.isEmpty()) return recorded
        val summary = ReviewHistory.summarize(
            ReviewScope(
                workspaceId = workspaceId,
                subjectIds = setOf(subject),
                knowledgeIds = recorded,
                fromInclusive = ALL_HISTORY_FROM,
                toExclusive = ALL_HISTORY_TO,
            ),
            records.records(workspaceId, false).toList(),
        )
        // getValue throws if the summary has no states entry.
        val states = summary.getValue("states").jsonObject
        return recorded.filter { nodeId ->
            val level = (states[nodeId] as? JsonObject)?.get("level")?.jsonPrimitive?.contentOrNull
            // A node whose state is missing, is not an object or has no level gets null here,
            // which is not in MASTERED, so it counts as unmastered.
            level !in MASTERED
        }.toSet()
    }

    /** 出卷参数——只是数据，出卷规则由 SKILL 的 exam.prepare 决定。 */
    private fun examParameters(request: ExamRequest): String =
        "期末出卷请求：一次只考 ${request.subjectId}，共 ${request.questionCount} 题；" +
            "范围是宿主冻结并随这条任务一起给出的那一份（系统消息里的「范围」）。卷面合同按 SKILL 的 exam.prepare 执行。"

    /**
     * A data value that is not a Map makes the cast throw. A missing or non-array practices gives
     * an empty list, and non-object elements are dropped. An empty list then fails the
     * question-count check.
     */
    private fun TeachingDraft.practices(): List<JsonObject> =
        ((data as Map<*, *>)["practices"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /**
     * The shape written here, subjectId plus a questions array, is what load reads. Knowledge ids
     * come from the item, not from the question.
     */
    private fun examPayload(paper: ExamPaper, items: List<ExamItem>): JsonObject = buildJsonObject {
        put("subjectId", paper.subjectId)
        putJsonArray("questions") {
            for (item in items) {
                val q = item.question
                add(
                    buildJsonObject {
                        put("id", q.id)
                        put("type", q.type.name)
                        put("stem", q.stem)
                        put("points", q.points)
                        putJsonArray("options") { q.options.forEach { add(it) } }
                        put("answer", q.answer)
                        put("rubric", q.rubric)
                        putJsonArray("knowledgeIds") { item.knowledgeIds.forEach { add(it) } }
                    },
                )
            }
        }
    }

    companion object {
        /**
         * This kind string is used both in the frozen-paper lookup and in every exam ref.
         */
        const val EXAM = "exam"
        const val EXAM_SUBMISSION = "exam-submission"
        const val EXAM_RESULT = "exam-result"

        /** 题量的封闭枚举。 */
        val QUESTION_COUNTS = setOf(10, 20, 30)

        /**
         * 远超资料实际跨度的两端——这两个值只作为"不设时间窗"的开放边界传进 scope，不是真实的日期。
         */
        private const val ALL_HISTORY_FROM = "1000-01-01T00:00:00+00:00"
        private const val ALL_HISTORY_TO = "9999-12-31T00:00:00+00:00"

        /**
         * These are compared with the level strings read from the history summary. Any other
         * level, or none, means the node is unmastered.
         */
        private val MASTERED = setOf("INDEPENDENT", "CONSOLIDATED")
    }
}
