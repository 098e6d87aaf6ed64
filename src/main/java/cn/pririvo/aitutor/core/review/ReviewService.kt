/*
 * Builds stage-review packs and exam drafts for the coordinator's single workspace from its study
 * records. options lists the concepts a student may choose. generate and generateExamDraft hash
 * the scope into a stable task ID and pass it to start. On first use start checks the scope
 * against mastered concepts, appends an approved-scope and summary record pair, and sends a
 * student message through the coordinator; later calls only recover the task. result and
 * generateExamDraft then read that task's records back, and mastered concepts are always recorded
 * or profile-learned concepts cut to the stage's allowed IDs.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.SkillRef
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.SubjectResolver
import cn.pririvo.aitutor.core.tutoring.TaskStatus
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.core.tutoring.decodeTask
import cn.pririvo.aitutor.core.tutoring.digest
import cn.pririvo.aitutor.core.tutoring.flowId
import cn.pririvo.aitutor.core.tutoring.now
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import cn.pririvo.aitutor.skill.tools.ToolRegistry
import kotlin.math.max
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Yields a primitive's content; objects, arrays, JsonNull and a missing key all give null.
 */
internal fun JsonElement?.jsonText(): String? =
    (this as? JsonPrimitive)?.contentOrNull

/**
 * Turns one exam-answer record into mastery evidence, or null when outcome, knowledgeId or
 * questionId is absent or the timestamp does not parse; a field holding an object or array throws
 * instead. Every outcome except "ERROR" counts as correct, so "SUPPORT_UNKNOWN" is correct but
 * marks the answer as exposed.
 */
internal fun examMasteryEvidence(record: RecordEnvelope, scope: ReviewScope): MasteryEvidence? {
    val outcome = record.payload["outcome"]?.jsonPrimitive?.contentOrNull ?: return null
    val knowledgeId = record.payload["knowledgeId"]?.jsonPrimitive?.contentOrNull ?: return null
    val questionId = record.payload["questionId"]?.jsonPrimitive?.contentOrNull ?: return null
    // Falls back to the record's own creation time when no submission time is stored.
    val submittedAt = record.payload["submittedAt"]?.jsonPrimitive?.contentOrNull ?: record.createdAt
    val at = runCatching { OffsetDateTime.parse(submittedAt) }.getOrNull() ?: return null
    // A malformed examRef is ignored, leaving attemptId null.
    val examRef = record.payload["examRef"]?.let {
        runCatching { Json.decodeFromJsonElement<RecordRef>(it) }.getOrNull()
    }
    // Prefers the exam ID, then the task ID, then the record ID, e.g. questionId "exam:e1:q3".
    val sourceTaskId = examRef?.id ?: record.taskId ?: record.ref.id
    // attemptId joins the exam ID and revision, e.g. "e1:2"; without an examRef it stays null.
    return MasteryEvidence(
        questionId = "exam:$sourceTaskId:$questionId",
        attemptId = examRef?.let { "${it.id}:${it.revision}" },
        date = at,
        correct = outcome != "ERROR",
        hintsUsed = 0,
        answerExposed = outcome == "SUPPORT_UNKNOWN",
        conceptErrors = if (outcome == "ERROR") setOf(knowledgeId) else emptySet(),
        evidenceRef = record.ref,
        supportUnknown = false,
        timezone = scope.timezone,
        isNewQuestion = true,
    )
}

/**
 * Stored in the approved scope so the skill pinned for a task can be read back.
 */
fun skillJson(skill: SkillRef): JsonObject = buildJsonObject {
    put("id", skill.id)
    put("version", skill.version)
    put("sha256", skill.sha256)
}

class ReviewService(
    private val records: StudyRepository,
    private val coordinator: TeachingCoordinator
) {
    /**
     * When the profile subject is blank, the subject set comes only from recorded knowledge, not
     * learnedConcepts: no subjects give empty options, and several give an empty subject but list
     * the mastered concepts of all of them. Otherwise the raw subject is resolved and concepts
     * must match it exactly. The current profile record must be unique, or single throws.
     */
    fun options(): ReviewOptions {
        fun JsonObject.conceptId() = getValue("id").jsonPrimitive.content
        fun JsonObject.subjectOf() = this["subject"].jsonText()

        val workspaceId = coordinator.workspaceId
        val bundle = bundle(workspaceId)
        val active = records.records(workspaceId).single { it.ref.kind == "profile" }.payload
        val stage = Stage.valueOf(active.getValue("stage").jsonPrimitive.content)
        // The stage name in lower case picks the curriculum resource, and a missing resource
        // throws.
        val stageConcepts = Json.parseToJsonElement(bundle.resources.getValue("curriculum/${stage.name.lowercase()}.json"))
            .jsonObject
            .getValue("concepts")
            .jsonArray
            .map(JsonElement::jsonObject)
        val stageIds = stageCeiling(bundle, stage)
        // History includes non-current records, so knowledge seen only in superseded revisions
        // still counts.
        val ceiling = recordedKnowledge(records.records(workspaceId, currentOnly = false).toList(), stageIds)
        // ceiling is already limited to the stage; the intersect limits profile-learned concepts
        // to it too.
        val mastered = (ceiling + learnedConcepts(active)).intersect(stageIds)
        val rawSubject = active["subject"].jsonText().orEmpty()
        if (rawSubject.isBlank()) {
            val subjects = stageConcepts
                .filter { it.conceptId() in ceiling }
                .mapNotNull { it.subjectOf() }
                .toSet()
            if (subjects.isEmpty()) return ReviewOptions("", emptyMap())
            // With two subjects found, subject is empty yet concepts from both are offered.
            val subject = if (subjects.size == 1) subjects.single() else ""
            return ReviewOptions(
                subject,
                stageConcepts
                    .filter { concept ->
                        concept.conceptId() in mastered && concept.subjectOf() in subjects
                    }
                    .associate { it.conceptId() to it.getValue("name").jsonPrimitive.content }
            )
        }
        val subject = SubjectResolver.resolve(rawSubject, stage, bundle)
        return ReviewOptions(
            subject,
            stageConcepts
                .filter { it.conceptId() in mastered && it["subject"] == JsonPrimitive(subject) }
                .associate { it.conceptId() to it.getValue("name").jsonPrimitive.content }
        )
    }

    fun questionsPerSet(): Int = bundle(coordinator.workspaceId).policy.defaultQuestionsPerSet

    private fun bundle(workspaceId: String): TeachingBundle {
        // The task key embeds the active skill hash, so a new active skill binds a fresh task.
        val task = TaskKey(workspaceId, "review-options-${coordinator.skills.active().sha256}")
        coordinator.skills.bind(task)
        return coordinator.skills.teaching(
            task,
            coordinator.keys,
            RuntimeCapabilities(3, ToolRegistry.specs.mapValues { it.value.apiVersion })
        )
    }

    /**
     * Requires the coordinator's workspace and 3 to 20 sets. The task ID hashes the serialized
     * scope and the requested count, so repeating a request recovers the same task instead of
     * generating again. The policy can raise the count: a request for 3 with minimumReviewSets 5
     * yields 5 sets, while the ID still uses 3.
     */
    suspend fun generate(scope: ReviewScope, setCount: Int = 3): ReviewPack {
        require(scope.workspaceId == coordinator.workspaceId && setCount in 3..20)
        val taskId = digest("review:${Json.encodeToString(scope)}:$setCount")
        start(scope, taskId, StudyIntent.REVIEW) { teaching ->
        GenerationRequest(
                max(setCount, teaching.policy.minimumReviewSets),
                teaching.policy.defaultQuestionsPerSet,
                "请按已确认范围生成阶段总结和复习练习",
                "阶段复习"
            )
        }
        // Reads whatever the task holds now; practiceSetRefs stays empty until a review-pack
        // record exists.
        return result(taskId)
    }

    /**
     * 生成的是与工作区绑定的试卷草稿。
     * 若学生重新打开同一范围，会看到同一张待处理试卷草稿而不是生成第二次。
     */
    suspend fun generateExamDraft(scope: ReviewScope, questionCount: Int, request: String): TeachingDraft {
        require(scope.workspaceId == coordinator.workspaceId)
        val taskId = examTaskId(scope, questionCount)
        // An exam is one set of questionCount questions.
        val promptId = start(scope, taskId, StudyIntent.EXAM) { GenerationRequest(questionCount, 1, request, "期末测试") }
        val task = records.records(scope.workspaceId).single { it.ref.kind == "task" && it.ref.id == taskId }
        val status = TaskStatus.valueOf(task.payload.getValue("status").jsonPrimitive.content)
        // Any status other than awaiting display is reported as a failed check, together with the
        // task's localIssue.
        if (status != TaskStatus.AWAITING_DISPLAY) {
            error("期末试卷草稿未通过核验：${status} ${task.payload["localIssue"]?.jsonPrimitive?.contentOrNull.orEmpty()}")
        }
        // Takes the latest host-verified draft tied to the prompt that start returned; when
        // recovery yields an empty prompt ID, no draft matches and requireNotNull throws.
        val draftRecord = requireNotNull(records.taskRecords(scope.workspaceId, taskId).lastOrNull {
            it.ref.kind == "verified-draft" && it.payload["hostVerified"] == JsonPrimitive(true) && it.payload["promptId"] == JsonPrimitive(promptId)
        }) { "期末试卷缺少宿主核验过的草稿" }
        return TeachingDraftCodec.decode(draftRecord.payload.getValue("draft").toString().toByteArray())
    }

    /**
     * Uses the same hash form as generate but with an "exam" prefix, so an exam and a review of
     * one scope get different task IDs.
     */
    fun examTaskId(scope: ReviewScope, questionCount: Int): String =
        digest("exam:${Json.encodeToString(scope)}:$questionCount")

    /**
     * Returns the entry prompt ID of the task's flow. Only a task absent from current records is
     * created. For an existing task, start recovers it, does not call the generation lambda, and
     * gives an empty prompt ID if the task state cannot be read.
     */
    private suspend fun start(
        scope: ReviewScope,
        taskId: String,
        intent: StudyIntent,
        generation: (TeachingBundle) -> GenerationRequest
    ): String {
        val task = TaskKey(scope.workspaceId, taskId)
        // Two current task records with this ID make singleOrNull throw.
        val invocation = records.records(scope.workspaceId)
            .singleOrNull { it.ref.kind == "task" && it.ref.id == taskId }
        if (invocation == null) {
            // The returned pin is stored in the approved scope via skillJson.
            val pin = coordinator.skills.bind(task)
            val teaching = bundleOf(task)
            val generationRequest = generation(teaching)
            val workspace = records.records(scope.workspaceId).single { it.ref.kind == "profile" }.payload
            val stage = Stage.valueOf(workspace.getValue("stage").jsonPrimitive.content)
            // Only subjects are canonicalized; knowledge IDs are kept as given.
            val canonicalScope = scope.copy(subjectIds = scope.subjectIds.map { SubjectResolver.resolve(it, stage, teaching) }.toSet())
            val history = records.records(scope.workspaceId, currentOnly = false).toList()
            val stageIds = stageCeiling(teaching, stage)
            val mastered = (recordedKnowledge(history, stageIds) + learnedConcepts(workspace)).intersect(stageIds)
            // Each knowledge ID must be mastered, and its second dot-separated segment must be a
            // canonical subject, e.g. "a.b.c" needs "b". An empty list or an ID with no dot fails
            // with an IllegalArgumentException.
            if (scope.knowledgeIds.isEmpty() || canonicalScope.knowledgeIds.any {
                    it !in mastered || it.split('.').getOrNull(1) !in canonicalScope.subjectIds
                }
            ) require(false) { "请确认已学知识范围" }
            // Both refs use revision 1 and the task ID, tying them to this task.
            val scopeRef = RecordRef("review-scope", taskId, 1)
            val summaryRef = RecordRef("review-summary", taskId, 1)
            // Maps each raw profile subject seen in history to its canonical form. Profiles that
            // lack fields or fail to resolve are skipped, and a repeated raw subject keeps its
            // last mapping.
            val profileSubjects = history.filter { it.ref.kind == "profile" }.mapNotNull {
                runCatching {
                    val subject = it.payload.getValue("subject").jsonPrimitive.content
                    subject to SubjectResolver.resolve(subject, Stage.valueOf(it.payload.getValue("stage").jsonPrimitive.content), teaching)
                }.getOrNull()
            }.toMap()
            // Names come from the current stage's curriculum, and only for concepts in scope.
            val conceptNames = Json.parseToJsonElement(teaching.resources.getValue("curriculum/${stage.name.lowercase()}.json"))
                .jsonObject
                .getValue("concepts")
                .jsonArray
                .map(JsonElement::jsonObject)
                .filter { it.getValue("id").jsonPrimitive.content in canonicalScope.knowledgeIds }
                .associate { it.getValue("id").jsonPrimitive.content to it.getValue("name") }
            // knowledgeNames overrides any same-named key from summarize.
            val summary = JsonObject(
                ReviewHistory.summarize(canonicalScope, history, profileSubjects) + ("knowledgeNames" to JsonObject(conceptNames))
            )
            val createdAt = now()
            val approvedScope = RecordEnvelope(scopeRef, scope.workspaceId, taskId, createdAt, buildJsonObject {
                put("scope", Json.encodeToJsonElement(canonicalScope))
                put("setCount", generationRequest.sets)
                put("questionsPerSet", generationRequest.perSet)
                put("skill", skillJson(pin))
                put("summaryRef", Json.encodeToJsonElement(summaryRef))
            })
            // Scope and summary are appended together under one key and share one createdAt,
            // before the coordinator sees the task.
            records.appendGenerated(scope.workspaceId, "review-approved-$taskId", approvedScope.payload) {
                listOf(approvedScope, RecordEnvelope(summaryRef, scope.workspaceId, taskId, createdAt, summary))
            }
            // The student message references the scope record directly and lists both records as
            // sources.
            val user = RecordEnvelope(RecordRef("message", taskId, 1), scope.workspaceId, taskId, createdAt, buildJsonObject {
                put("role", "student")
                put("displayed", true)
                put("body", generationRequest.body)
                put("title", generationRequest.title)
                put("reviewScopeRef", Json.encodeToJsonElement<RecordRef>(scopeRef))
                put("sourceRefs", Json.encodeToJsonElement(listOf(scopeRef, summaryRef)))
            })
            // The task is started before it is advanced with the same message.
            coordinator.start(scope.workspaceId, intent, user)
            coordinator.advance(taskId, user)
            return entryPrompt(teaching, flowId(intent))
        }
        coordinator.recover(taskId)
        return runCatching { entryPrompt(bundleOf(task), decodeTask(invocation).state.flowId) }.getOrDefault("")
    }

    private fun bundleOf(task: TaskKey): TeachingBundle =
        coordinator.skills.teaching(
            task,
            coordinator.keys,
            RuntimeCapabilities(3, ToolRegistry.specs.mapValues { it.value.apiVersion })
        )

    /**
     * Throws if the flow or its entry node is absent, or if the entry has no prompt ID.
     */
    private fun entryPrompt(bundle: TeachingBundle, flow: String): String {
        val contract = bundle.flows.getValue(flow)
        return requireNotNull(contract.nodes.getValue(contract.entry).promptId)
    }

    fun result(taskId: String): ReviewPack {
        val records = records.records(coordinator.workspaceId).filter { it.taskId == taskId }.toList()
        // Exactly one task and one review-scope record are required, so result throws for a task
        // that lacks a review-scope record.
        val task = records.single { it.ref.kind == "task" }
        val scope = records.single { it.ref.kind == "review-scope" }
        val pack = records.singleOrNull { it.ref.kind == "review-pack" }
        val status = TaskStatus.valueOf(task.payload.getValue("status").jsonPrimitive.content)
        // pending is decoded only while the task awaits display; otherwise the list is empty.
        return ReviewPack(
            Json.decodeFromJsonElement(scope.payload.getValue("summaryRef")),
            pack?.payload?.get("practiceSetRefs")?.let { Json.decodeFromJsonElement<List<RecordRef>>(it) }.orEmpty(),
            taskId,
            pack != null,
            status,
            if (status == TaskStatus.AWAITING_DISPLAY)
                Json.decodeFromJsonElement(task.payload.getValue("pending"))
            else emptyList()
        )
    }

    /**
     * Throws when the bundle has no scope for the stage.
     */
    private fun stageCeiling(bundle: TeachingBundle, stage: Stage) =
        bundle.scopes.getValue(stage.name.lowercase()).allowedConceptIds

    /**
     * 先收集记录里的知识点，再用当前课程允许范围过滤。
     */
    private fun recordedKnowledge(history: List<RecordEnvelope>, stageIds: Set<String>): Set<String> {
        val byRef = history.associateBy(RecordEnvelope::ref)
        // IDs from all three sources are merged, filtered to the stage and deduplicated; other
        // record kinds contribute nothing.
        return history.flatMap { record ->
            when (record.ref.kind) {
                "practice-item", "question" -> (record.payload["knowledgeIds"] as? JsonArray).orEmpty()
                    .mapNotNull { it.jsonText() }
                "message" -> explanationKnowledge(record, byRef)
                "knowledge-evidence" -> listOfNotNull(record.payload["knowledgeId"].jsonText())
                else -> emptyList()
            }
        }.filter { it in stageIds }.toSet()
    }

    /** 只有已核验的 LESSON 或 SOLUTION 教师讲解才能贡献复习候选。 */
    private fun explanationKnowledge(record: RecordEnvelope, byRef: Map<RecordRef, RecordEnvelope>): List<String> {
        val payload = record.payload
        val mode = payload["mode"].jsonText()
        // A message counts only if it has the teacher role, is available, is verified and is in
        // LESSON or SOLUTION mode.
        if (payload["role"] != JsonPrimitive("teacher") || !record.isAvailableMessage() ||
            payload["verified"] != JsonPrimitive(true) || (mode != "LESSON" && mode != "SOLUTION")) return emptyList()
        // Follows verifiedDraftRef to the draft's conceptIds; an unreadable ref or a missing
        // record gives none.
        val draftConcepts = payload["verifiedDraftRef"]?.let { draftRef ->
            val ref = runCatching { Json.decodeFromJsonElement<RecordRef>(draftRef) }.getOrNull() ?: return@let null
            (byRef[ref]?.payload?.get("draft") as? JsonObject)?.get("conceptIds")
        } as? JsonArray
        // The message's own conceptIds win even when empty; the draft's are used only when the
        // message has no array of its own.
        return (payload["conceptIds"] as? JsonArray ?: draftConcepts).orEmpty().mapNotNull { it.jsonText() }
    }

    /** 只有显式完成过的目标才扩大复习可选范围。 */
    private fun learnedConcepts(profile: JsonObject): Set<String> =
        (profile["learnedConcepts"] as? JsonArray).orEmpty().mapNotNull { it.jsonText() }.toSet()
}
