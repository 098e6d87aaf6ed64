/*
 * Builds a review schedule for knowledge items from a workspace's record history. schedule reads
 * every record, collects knowledge ids, gets per-item states from ReviewHistory.summarize, and
 * adds a level-based interval to each item's latest evidence time. due keeps only the scheduled
 * items whose time has come. origins repeats the same setup but maps each knowledge id to the task
 * id on its latest evidence. bySubject and shouldPrompt are standalone helpers.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object DueReview {
    /**
     * Days added per level. getValue throws for a level missing here, e.g. INDEPENDENT evidence at
     * 3 May 10:00 gives 10 May 10:00.
     */
    internal val REVIEW_INTERVAL_DAYS = mapOf(
        "EXPLAINED" to 1L,
        "UNRESOLVED" to 3L,
        "ASSISTED" to 3L,
        "INDEPENDENT" to 7L,
        "CONSOLIDATED" to 21L,
    )

    fun schedule(
        workspaceId: String,
        records: StudyRepository,
        timezone: String,
        now: OffsetDateTime,
    ): List<DueKnowledge> {
        // Throws for an unknown zone id, so bad input fails before records are read; the result
        // itself is unused.
        ZoneId.of(timezone)
        // currentOnly = false, so the history is not limited to current records.
        val history = records.records(workspaceId, currentOnly = false).toList()
        val knowledgeIds = knowledgeIdsIn(history)
        // Subject ids come from the second dot segment. If no id has one, nothing is summarized
        // and the result is empty.
        val subjectIds = knowledgeIds.mapNotNull(::subjectIdOf).toSet()
        if (subjectIds.isEmpty()) return emptyList()
        // The fixed bounds make the summary span effectively all history.
        val summary = ReviewHistory.summarize(
            ReviewScope(
                workspaceId = workspaceId,
                subjectIds = subjectIds,
                knowledgeIds = knowledgeIds,
                fromInclusive = ALL_HISTORY_FROM,
                toExclusive = ALL_HISTORY_TO,
                timezone = timezone,
            ),
            history,
        )
        val states = summary.getValue("states").jsonObject
        // If refs repeat, the last record with that ref wins.
        val evidenceByRef = history.associateBy { it.ref }
        // Items are dropped when they have no state, no resolvable evidence or no subject segment.
        return knowledgeIds.mapNotNull { knowledgeId ->
            val state = states[knowledgeId]?.jsonObject ?: return@mapNotNull null
            val level = state.getValue("level").jsonPrimitive.content
            val lastEvidenceAt = latestEvidenceAt(knowledgeId, state, history, evidenceByRef)
                ?: return@mapNotNull null
            DueKnowledge(
                knowledgeId = knowledgeId,
                subjectId = subjectIdOf(knowledgeId) ?: return@mapNotNull null,
                nextReviewAt = lastEvidenceAt.plusDays(REVIEW_INTERVAL_DAYS.getValue(level)),
                lastOutcome = level,
            )
        }.sortedWith(compareBy({ it.nextReviewAt }, { it.knowledgeId }))
    }

    fun due(
        workspaceId: String,
        records: StudyRepository,
        timezone: String,
        now: OffsetDateTime,
    ): List<DueKnowledge> = schedule(workspaceId, records, timezone, now).filterNot {
        // Items whose time equals now count as due.
        it.nextReviewAt.isAfter(now)
    }

    fun origins(workspaceId: String, records: StudyRepository, timezone: String): Map<String, String> {
        ZoneId.of(timezone)
        val history = records.records(workspaceId, currentOnly = false).toList()
        val knowledgeIds = knowledgeIdsIn(history)
        val subjectIds = knowledgeIds.mapNotNull(::subjectIdOf).toSet()
        if (subjectIds.isEmpty()) return emptyMap()
        val summary = ReviewHistory.summarize(
            ReviewScope(
                workspaceId = workspaceId,
                subjectIds = subjectIds,
                knowledgeIds = knowledgeIds,
                fromInclusive = ALL_HISTORY_FROM,
                toExclusive = ALL_HISTORY_TO,
                timezone = timezone,
            ),
            history,
        )
        val states = summary.getValue("states").jsonObject
        val evidenceByRef = history.associateBy { it.ref }
        // knowledgeIds is a set, so map keys are unique. Items whose latest evidence has no taskId
        // are omitted.
        return knowledgeIds.mapNotNull { knowledgeId ->
            val state = states[knowledgeId]?.jsonObject ?: return@mapNotNull null
            val latestEvidence = latestEvidenceRecord(knowledgeId, state, history, evidenceByRef)
                ?: return@mapNotNull null
            val taskId = latestEvidence.taskId ?: return@mapNotNull null
            knowledgeId to taskId
        }.toMap()
    }

    fun bySubject(items: List<DueKnowledge>): Map<String, List<DueKnowledge>> =
        items.groupBy { it.subjectId }

    /**
     * Expects an ISO date. True if there was never a prompt or it was on an earlier day. A
     * malformed date throws.
     */
    fun shouldPrompt(lastPromptDate: String?, today: LocalDate): Boolean =
        lastPromptDate == null || LocalDate.parse(lastPromptDate).isBefore(today)

    private fun latestEvidenceAt(
        knowledgeId: String,
        state: JsonObject,
        history: List<RecordEnvelope>,
        evidenceByRef: Map<RecordRef, RecordEnvelope>,
    ): OffsetDateTime? =
        latestEvidenceRecord(knowledgeId, state, history, evidenceByRef)?.let(::evidenceAt)

    private fun latestEvidenceRecord(
        knowledgeId: String,
        state: JsonObject,
        history: List<RecordEnvelope>,
        evidenceByRef: Map<RecordRef, RecordEnvelope>,
    ): RecordEnvelope? {
        // Direct refs are every knowledge-evidence record naming this id.
        val directEvidenceRefs = history
            .filter {
                it.ref.kind == "knowledge-evidence" &&
                    it.payload["knowledgeId"] == JsonPrimitive(knowledgeId)
            }
            .map { it.ref }
        // These are combined with the refs listed in the summarized state. Refs absent from
        // history are dropped by mapNotNull.
        val summarizedEvidenceRefs = state.getValue("evidenceRefs").jsonArray
            .map { refOf(it.jsonObject) }
        return (directEvidenceRefs + summarizedEvidenceRefs)
            .mapNotNull(evidenceByRef::get)
            .maxWithOrNull(compareBy({ evidenceAt(it) }, { it.ref.id }))
    }

    /**
     * For example, "math.algebra.x" gives "algebra" and "math" gives null.
     */
    private fun subjectIdOf(knowledgeId: String): String? =
        knowledgeId.split('.').getOrNull(1)

    /**
     * Each field is required: getValue throws if one is missing, and int throws if revision is not
     * an integer.
     */
    private fun refOf(json: JsonObject): RecordRef = RecordRef(
        kind = json.getValue("kind").jsonPrimitive.content,
        id = json.getValue("id").jsonPrimitive.content,
        revision = json.getValue("revision").jsonPrimitive.int,
    )

    /**
     * Question and practice-item records contribute their knowledgeIds array, evidence records
     * contribute their single knowledgeId, and JSON null is skipped.
     */
    private fun knowledgeIdsIn(history: List<RecordEnvelope>): Set<String> = history
        .filter {
            it.ref.kind == "question" ||
                it.ref.kind == "practice-item" ||
                it.ref.kind == "knowledge-evidence"
        }
        .flatMap { record ->
            if (record.ref.kind == "knowledge-evidence") {
                record.payload["knowledgeId"]?.jsonPrimitive?.contentOrNull?.let(::listOf)
                    ?: emptyList()
            } else {
                (record.payload["knowledgeIds"]?.jsonArray ?: emptyList()).map {
                    it.jsonPrimitive.content
                }
            }
        }
        .toSet()

    /**
     * Prefers attemptedAt and falls back to createdAt. Either value must parse as an offset
     * date-time or this throws.
     */
    private fun evidenceAt(record: RecordEnvelope): OffsetDateTime = OffsetDateTime.parse(
        record.payload["attemptedAt"]?.jsonPrimitive?.contentOrNull ?: record.createdAt,
    )

    private const val ALL_HISTORY_FROM = "1000-01-01T00:00:00+00:00"
    private const val ALL_HISTORY_TO = "9999-12-31T00:00:00+00:00"
}
