/*
 * Builds a JSON review summary for one workspace from a flat list of record envelopes. It drops
 * the refs that CorrectionState.affected reports and keeps the highest revision per kind and id.
 * From those records it selects in-scope questions, the assessments and confirmed submissions that
 * target them, and the knowledge-evidence rows linked to those assessments. For each scope
 * knowledge id it turns assessment evidence, recovered correct attempts, imported evidence and
 * verified teacher lesson messages into MasteryEvidence and reduces them to a level. The latest
 * attempts per target decide which refs stay unresolved, and every selection also feeds the counts
 * and ref lists in the returned object.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.practice.confirmedAttempt
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import java.time.OffsetDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ReviewHistory {
    /**
     * subjectAliases maps a record's resolved subject to the id that is checked against
     * scope.subjectIds. The map is also copied unchanged into the output.
     */
    fun summarize(
        scope: ReviewScope,
        history: List<RecordEnvelope>,
        subjectAliases: Map<String, String> = emptyMap(),
    ): JsonObject {
        // The whole history must belong to scope.workspaceId. A single foreign envelope throws
        // IllegalArgumentException before any work is done.
        history.forEach { require(it.workspaceId == scope.workspaceId) }
        // Affected refs are left out of nearly every selection below and are listed in the output
        // as needsReviewRefs.
        val affected = CorrectionState.affected(history)
        // Latest revision of every record that is not awaiting review.
        val current = history
            .filterNot { it.ref in affected }
            .groupBy { it.ref.kind to it.ref.id }
            .values.map { group -> group.maxBy { it.ref.revision } }
        // Indexes every envelope by its exact ref, including affected records and older revisions,
        // so a stored ref resolves to that exact revision. getValue on this map throws
        // NoSuchElementException when the referenced record is absent.
        val all = history.associateBy { it.ref }

        // Prefers the payload attemptedAt and falls back to createdAt. Both are parsed as ISO
        // offset date-times, so malformed text throws.
        fun attemptedAt(envelope: RecordEnvelope): OffsetDateTime =
            OffsetDateTime.parse(envelope.payload["attemptedAt"]?.jsonPrimitive?.contentOrNull ?: envelope.createdAt)

        // Drops the revision, so two revisions of one record have the same identity and match as
        // the same target.
        fun RecordRef.identity(): Pair<String, String> = kind to id

        // getValue throws when targetRef is missing, so call this only on records that carry one,
        // such as assessments and submissions.
        fun RecordEnvelope.target(): RecordRef =
            Json.decodeFromJsonElement(RecordRef.serializer(), payload.getValue("targetRef"))

        // Compares kind and id only and ignores revision. For example, a targetRef of question q1
        // at revision 2 matches a ref to q1 at revision 1. Returns false when there is no
        // targetRef.
        fun RecordEnvelope.targetsThis(ref: RecordRef): Boolean {
            val target = payload["targetRef"] ?: return false
            val actual = Json.decodeFromJsonElement(RecordRef.serializer(), target)
            return actual.kind == ref.kind && actual.id == ref.id
        }

        // Unlike targetsThis, this uses set membership on the decoded RecordRef, so it depends on
        // RecordRef equality rather than on kind and id alone.
        fun RecordEnvelope.targetsQuestion(refs: Set<RecordRef>): Boolean {
            val target = payload["targetRef"] ?: return false
            return Json.decodeFromJsonElement(RecordRef.serializer(), target) in refs
        }

        // Falls back to submissionRef when attemptRef is absent or JSON null. The raw JsonElement
        // is used as a key for deduplication and counting.
        fun RecordEnvelope.attemptKey() = payload["attemptRef"]?.takeUnless { it == JsonNull } ?: payload["submissionRef"]

        // Same fallback as attemptKey, but getValue throws when the payload has neither usable
        // attemptRef nor a submissionRef key.
        fun RecordEnvelope.reviewAttemptRef() = payload["attemptRef"]?.takeUnless { it == JsonNull } ?: payload.getValue("submissionRef")

        // An explicit subjectId wins. Otherwise the subject comes from the current task whose id
        // equals this envelope's taskId, then that task's profileRef, then the profile's subject.
        // Because current holds one envelope per kind and id, at most one task can match.
        fun RecordEnvelope.subject(): String? {
            payload["subjectId"]?.jsonPrimitive?.contentOrNull?.let { return it }
            val task = current.filter { it.ref.kind == "task" && it.ref.id == taskId }.singleOrNull()
            val profileRef = task?.payload?.get("profileRef")
                ?.let { Json.decodeFromJsonElement(RecordRef.serializer(), it) }
            val profile = profileRef?.let(all::get)
            return profile?.payload?.get("subject")?.jsonPrimitive?.contentOrNull
        }

        // Unions the payload's own knowledgeIds with those of current knowledge-evidence rows
        // whose assessmentRef points at an assessment targeting this envelope by kind and id. For
        // example, a question with no knowledgeIds still gets k.math.x if an assessment of it has
        // evidence for k.math.x.
        fun RecordEnvelope.knowledgeIds(): Set<String> {
            val direct = (payload["knowledgeIds"]?.jsonArray ?: JsonArray(emptyList())).map { it.jsonPrimitive.content }
            val assessmentRefs = current
                .filter { it.ref.kind == "assessment" && it.target().identity() == ref.identity() }
                .map { it.ref }
                .toSet()
            return (direct + current
                .filter { it.ref.kind == "knowledge-evidence" && it.payload["assessmentRef"]?.takeUnless { element -> element == JsonNull }?.let { ref ->
                    Json.decodeFromJsonElement(RecordRef.serializer(), ref) in assessmentRefs
                } == true }
                .map { it.payload.getValue("knowledgeId").jsonPrimitive.content }).toSet()
        }

        // When a subject resolves, the alias is applied and the result is the membership test,
        // with no fallback; a subject outside the scope yields false. Only a null subject falls
        // back to knowledge ids, taking the second dot-separated segment: "k.math.frac" gives
        // "math", and an id with no dot gives null.
        fun RecordEnvelope.inSubject(): Boolean =
            subject()?.let { (subjectAliases[it] ?: it) in scope.subjectIds }
                ?: knowledgeIds().any { it.split('.').getOrNull(1) in scope.subjectIds }

        // Uses the payload conceptIds if present, otherwise draft.conceptIds of the record behind
        // verifiedDraftRef. The result is an empty set when neither exists.
        fun RecordEnvelope.concepts(): Set<String> = (
            payload["conceptIds"]
                ?: payload["verifiedDraftRef"]?.let { ref ->
                    all[Json.decodeFromJsonElement(RecordRef.serializer(), ref)]
                        ?.payload?.get("draft")?.jsonObject?.get("conceptIds")
                }
            )?.jsonArray.orEmpty().map { it.jsonPrimitive.content }.toSet()

        // Draws from the full history, not current, so several revisions of one question can be
        // selected. An empty scope.knowledgeIds disables the knowledge filter.
        val questions = history.filter {
            it.ref !in affected &&
                it.ref.kind in setOf("question", "practice-item") &&
                it.inSubject() &&
                (scope.knowledgeIds.isEmpty() || it.knowledgeIds().any { item -> item in scope.knowledgeIds })
        }
        val questionRefs = questions.map { it.ref }.toSet()
        // Not limited by question or scope. It is used only to find each target's earliest
        // assessment for isNewQuestion.
        val assessments = current.filter { it.ref.kind == "assessment" }
        // The timestamp text, either attemptedAt or createdAt, is tested against scope as a raw
        // string.
        val assessmentAttempts = current.filter {
            it.ref.kind == "assessment" && it.targetsQuestion(questionRefs) &&
                (it.payload["attemptedAt"]?.jsonPrimitive?.contentOrNull ?: it.createdAt) in scope
        }
        // Several assessments that share one attempt key count once. Whether this list is empty
        // drives insufficientHistory and the notice.
        val attempts = assessmentAttempts.distinctBy { it.attemptKey() }
        val confirmedSubmissions = history.filter { it.ref !in affected && it.ref.kind == "submission" && it.payload["confirmed"] == JsonPrimitive(true) && it.targetsQuestion(questionRefs) }
        // The confirmed attempt is resolved against the full history and kept only when its
        // createdAt is in scope, paired with its submission.
        val confirmedSubmissionAttempts = confirmedSubmissions.mapNotNull { submission ->
            confirmedAttempt(submission, history)?.takeIf { it.createdAt in scope }?.let { submission to it }
        }
        // Deduplicates by JsonElement equality, so an assessment whose attemptRef encodes the same
        // ref as a confirmed attempt is counted once.
        val attemptRefs = (attempts.mapNotNull { it.attemptKey() } +
            confirmedSubmissionAttempts.map { Json.encodeToJsonElement(RecordRef.serializer(), it.second.ref) }).distinct()
        // A question is selected if it was created in scope or is targeted by an in-scope
        // assessment or confirmed submission. targetRef must equal the encoded ref exactly,
        // including revision.
        val selectedQuestions = questions.filter {
            val ref = Json.encodeToJsonElement(RecordRef.serializer(), it.ref)
            it.createdAt in scope ||
                assessmentAttempts.any { attempt -> attempt.payload["targetRef"] == ref } ||
                confirmedSubmissionAttempts.any { pair -> pair.first.payload["targetRef"] == ref }
        }
        // Only evidence tied to in-scope assessments, matched by comparing the encoded ref JSON.
        val evidenceRows = current.filter { envelope ->
            envelope.ref.kind == "knowledge-evidence" &&
                envelope.payload["assessmentRef"]?.let { reference -> assessmentAttempts.any { Json.encodeToJsonElement(RecordRef.serializer(), it.ref) == reference } } == true
        }
        // jsonPrimitive throws if a message's mode is present but not a primitive.
        val messages = current.filter {
            it.ref.kind == "message" &&
                it.payload["role"] == JsonPrimitive("teacher") &&
                it.isAvailableMessage() &&
                it.payload["verified"] == JsonPrimitive(true) &&
                it.payload["mode"]?.jsonPrimitive?.content in setOf("LESSON", "SOLUTION") &&
                it.createdAt in scope
        }

        // Collects attempt and imported evidence for every knowledge id, for LearningMetrics.
        // Lesson evidence is not added, and the list is filled as a side effect inside
        // associateWith.
        val allEvidence = mutableListOf<MasteryEvidence>()
        // With an empty scope.knowledgeIds, both states and allEvidence stay empty.
        val states = scope.knowledgeIds.associateWith { knowledgeId ->
            val attemptEvidence = evidenceRows
                .filter { it.payload["knowledgeId"] == JsonPrimitive(knowledgeId) }
                .map { evidence ->
                    val attempt = all.getValue(Json.decodeFromJsonElement(RecordRef.serializer(), evidence.payload.getValue("assessmentRef")))
                    // Only "ERROR" marks the attempt incorrect. Other outcome values pass through
                    // to the flags below.
                    val outcome = evidence.payload.getValue("outcome").jsonPrimitive.content
                    Triple(evidence.ref, attempt, outcome)
                }
            // Not limited to scope, so an error recorded before the window can still make a later
            // in-scope correct attempt count as recovered.
            val earlierErrorRefs = current
                .filter { it.ref.kind == "knowledge-evidence" && it.payload["knowledgeId"] == JsonPrimitive(knowledgeId) && it.payload["outcome"] == JsonPrimitive("ERROR") && it.payload["assessmentRef"] != null && it.payload["assessmentRef"] != JsonNull }
            // Correct attempts without their own evidence that follow an earlier error on the same target.
            val recoveredAttempts = assessmentAttempts
                .filter { attempt ->
                    attempt.payload["status"] == JsonPrimitive("CORRECT") &&
                        evidenceRows.none {
                            it.payload["knowledgeId"] == JsonPrimitive(knowledgeId) &&
                                it.payload["assessmentRef"] == Json.encodeToJsonElement(RecordRef.serializer(), attempt.ref)
                        } &&
                        earlierErrorRefs.any {
                            val priorRef = Json.decodeFromJsonElement(RecordRef.serializer(), it.payload.getValue("assessmentRef"))
                            val priorAttempt = all.getValue(priorRef)
                            // The prior attempt must share the target's kind and id and be
                            // strictly earlier. For example, an ERROR on q1 at 09:00 followed by a
                            // CORRECT q1 attempt at 10:00 that has no evidence yields a recovered
                            // entry.
                            priorAttempt.target().identity() == attempt.target().identity() && attemptedAt(priorAttempt).toInstant() < attemptedAt(attempt).toInstant()
                        }
                }
                .map {
                    Triple(
                        it.ref,
                        it,
                        when (it.payload["supportStatus"]) {
                            JsonPrimitive("INDEPENDENT") -> "INITIAL_INDEPENDENT"
                            JsonPrimitive("SUPPORTED") -> "AFTER_SUPPORT"
                            else -> "SUPPORT_UNKNOWN"
                        },
                    )
                }
            // For recovered attempts, the evidence ref in the triple is the assessment's own ref.
            val masteryEvidence = (attemptEvidence + recoveredAttempts).map { (refValue, attempt, outcome) ->
                val target = attempt.target()
                val selection = "${target.kind}:${target.id}"
                // isNewQuestion compares against every current assessment of the target regardless
                // of scope. Any other confirmed attempt on the target at or before this attempt's
                // time makes it false.
                MasteryEvidence(
                    questionId = selection,
                    attemptId = attempt.reviewAttemptRef().toString(),
                    date = OffsetDateTime.parse(attempt.payload["attemptedAt"]?.jsonPrimitive?.contentOrNull ?: attempt.createdAt),
                    correct = outcome != "ERROR",
                    hintsUsed = attempt.payload["hintRefs"]?.jsonArray?.size ?: 0,
                    answerExposed = attempt.payload["exposureRefs"]?.jsonArray?.isNotEmpty() == true || outcome == "AFTER_SUPPORT",
                    conceptErrors = if (outcome == "ERROR") setOf(knowledgeId) else emptySet(),
                    evidenceRef = refValue,
                    supportUnknown = outcome == "SUPPORT_UNKNOWN" || attempt.payload["supportStatus"] != JsonPrimitive("INDEPENDENT") && outcome != "AFTER_SUPPORT",
                    timezone = scope.timezone,
                    // Initial only if it is the earliest assessment of the target and no other
                    // confirmed attempt was made before it.
                    isNewQuestion = assessments
                        .filter { it.targetsThis(target) }
                        .minByOrNull { attemptedAt(it).toInstant() }
                        ?.ref == attempt.ref &&
                        history.filter { it.ref.kind == "submission" && it.targetsThis(target) }
                            .mapNotNull { submission -> confirmedAttempt(submission, history) }
                            .none { confirmedAttempt ->
                                Json.encodeToJsonElement(RecordRef.serializer(), confirmedAttempt.ref) !=
                                    attempt.reviewAttemptRef() &&
                                    OffsetDateTime.parse(confirmedAttempt.createdAt).toInstant() <=
                                    attemptedAt(attempt).toInstant()
                            },
                )
            }
            // Covers knowledge evidence with no assessment link. examMasteryEvidence may return
            // null, which drops the row.
            val importedEvidence = current
                .filter {
                    it.ref.kind == "knowledge-evidence" &&
                        it.payload["knowledgeId"] == JsonPrimitive(knowledgeId) &&
                        it.payload["assessmentRef"].let { ref -> ref == null || ref == JsonNull }
                }
                .mapNotNull { examMasteryEvidence(it, scope) }
            // Runs once per knowledge id, so an attempt with evidence for two ids adds two entries
            // to the metrics input.
            allEvidence += masteryEvidence + importedEvidence
            // Neutral entries with correct set to null, for messages whose concepts include this
            // id. questionId falls back to the message id when there is no taskId.
            val lessonEvidence = messages
                .filter { knowledgeId in it.concepts() }
                .map { message ->
                    MasteryEvidence(
                        questionId = message.taskId ?: message.ref.id,
                        attemptId = null,
                        date = OffsetDateTime.parse(message.createdAt),
                        correct = null,
                        hintsUsed = 0,
                        answerExposed = false,
                        conceptErrors = emptySet(),
                        evidenceRef = message.ref,
                        timezone = scope.timezone,
                    )
                }
            // The result's level and evidenceRefs are what the states output reports.
            MasteryReducer.reduce(masteryEvidence + importedEvidence + lessonEvidence)
        }
        // Keeps one assessment per attempt ref, the one with the newest createdAt.
        val activeAttempts = assessmentAttempts
            .groupBy { it.reviewAttemptRef() }
            .values.map { group -> group.maxBy { OffsetDateTime.parse(it.createdAt).toInstant() } }
        // Keeps a confirmed attempt only when no active assessment already covers its ref.
        val activeConfirmedSubmissions = confirmedSubmissionAttempts.distinctBy { it.second.ref }.filter { (_, attempt) ->
            activeAttempts.none { it.reviewAttemptRef() == Json.encodeToJsonElement(RecordRef.serializer(), attempt.ref) }
        }
        // Per target: identity, time of the attempt and the refs it leaves unresolved.
        val dependencyCandidates = (activeAttempts.map { attempt ->
            Triple(
                attempt.target().identity(),
                attemptedAt(attempt).toInstant(),
                if (attempt.payload["status"] == JsonPrimitive("CORRECT")) emptyList<RecordRef>() else listOf(attempt.ref),
            )
        } + activeConfirmedSubmissions.map { (submission, attempt) -> Triple(submission.target().identity(), OffsetDateTime.parse(attempt.createdAt).toInstant(), listOf(submission.target(), attempt.ref)) })
        // Groups by target identity and keeps only the entries at the latest time. For example, q1
        // wrong at 09:00 and correct at 10:00 leaves nothing, so q1 is resolved; if both were at
        // 10:00, the wrong attempt's ref would remain.
        val dependencyKnowledge = dependencyCandidates
            .groupBy { it.first }
            .values.flatMap { group ->
                val latest = group.maxOf { it.second }
                group.filter { it.second == latest }.flatMap { it.third }
            }
        // Selected questions with no attempt or confirmed submission at all count as unresolved
        // themselves.
        val observedQuestionFacts = selectedQuestions
            .filter { question ->
                dependencyCandidates.none { it.first == question.ref.identity() }
            }
        val dependencyRefs = dependencyKnowledge + observedQuestionFacts.map { it.ref }

        // ERROR evidence for scope knowledge ids, at any time, whose assessment shares a target
        // with some in-scope assessment. A dangling assessmentRef gives null from all[...] and
        // drops the row.
        val errorEvidence = current.filter {
            it.ref.kind == "knowledge-evidence" &&
                it.payload["outcome"] == JsonPrimitive("ERROR") &&
                it.payload["knowledgeId"]?.jsonPrimitive?.content in scope.knowledgeIds &&
                it.payload["assessmentRef"] != null &&
                it.payload["assessmentRef"] != JsonNull &&
                all[Json.decodeFromJsonElement(RecordRef.serializer(), it.payload.getValue("assessmentRef"))]?.let { attempt ->
                    assessmentAttempts.any { latest -> latest.target().identity() == attempt.target().identity() }
                } == true
        }
        // Every envelope that informed the summary. Refs are deduplicated at output, and only
        // messages with a scope concept are included.
        val allSourceRefs = selectedQuestions + assessmentAttempts + evidenceRows + errorEvidence +
            errorEvidence.map { evidence -> all.getValue(Json.decodeFromJsonElement(RecordRef.serializer(), evidence.payload.getValue("assessmentRef"))) } +
            confirmedSubmissionAttempts.flatMap { (submission, attempt) -> listOf(submission, attempt) } + messages.filter { it.concepts().any { item -> item in scope.knowledgeIds } }
        val metrics = LearningMetrics.summarize(allEvidence)
        return buildJsonObject {
            put("needsReviewRefs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), affected.toList()))
            put("subjectAliases", Json.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), subjectAliases))
            put("scope", Json.encodeToJsonElement(ReviewScope.serializer(), scope))
            // selectedQuestions can hold several revisions of one question, so they are counted by
            // kind and id.
            put("questionCount", selectedQuestions.distinctBy { it.ref.kind to it.ref.id }.size)
            // Unlike insufficientHistory, this count also includes confirmed submission attempts.
            put("attemptCount", attemptRefs.size)
            // Only assessment attempts are checked, so confirmed submissions alone still leave the
            // history marked insufficient.
            put("insufficientHistory", attempts.isEmpty())
            put("sourceRefs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), allSourceRefs.map { it.ref }.distinct()))
            put("learningMetrics", Json.encodeToJsonElement(LearningMetricReport.serializer(), metrics))
            put("states", buildJsonObject {
                states.forEach { (knowledgeId, result) ->
                    put(knowledgeId, buildJsonObject {
                        put("level", result.level.name)
                        put("evidenceRefs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), result.evidenceRefs))
                    })
                }
            })
            put("unresolvedRefs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), dependencyRefs.distinct()))
            // Drawn from the in-scope evidenceRows, not the wider errorEvidence list. Issues come
            // from the linked assessment, or an empty array when it has none.
            put("errorEvidence", JsonArray(evidenceRows.filter { it.payload["outcome"] == JsonPrimitive("ERROR") }.map { evidence ->
                buildJsonObject {
                    put("evidenceRef", Json.encodeToJsonElement(RecordRef.serializer(), evidence.ref))
                    put("knowledgeId", evidence.payload.getValue("knowledgeId"))
                    put("assessmentRef", evidence.payload.getValue("assessmentRef"))
                    put("issues", all.getValue(Json.decodeFromJsonElement(RecordRef.serializer(), evidence.payload.getValue("assessmentRef"))).payload["issues"] ?: JsonArray(emptyList()))
                }
            }))
            // The message is chosen on the same condition as insufficientHistory.
            put("notice", if (attempts.isEmpty()) "资料不足，不能编造个性化薄弱点。" else "掌握状态仅限所列知识与证据；优先复习未解决事项。")
        }
    }
}
