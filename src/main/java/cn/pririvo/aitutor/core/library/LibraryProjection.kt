/*
 * Projects one workspace's record history into library entries. For each kind and id only the
 * highest revision is kept, then filtered to visible kinds and available messages. Each remaining
 * record gets a title, a status from CorrectionState and its payload, subjects resolved through
 * the SubjectCatalog, and flattened search text. The entries come back newest first.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.isAvailableMessage
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class LibraryProjection(private val catalog: SubjectCatalog) {
    fun entries(history: List<RecordEnvelope>): List<LibraryEntry> {
        // Throws IllegalArgumentException when the records span more than one workspace; an empty
        // history passes and yields an empty list.
        require(history.map(RecordEnvelope::workspaceId).distinct().size <= 1)
        // The non-null assertion holds because groupBy never produces an empty group; for example,
        // revisions 1 and 3 of one id keep revision 3.
        val latest = history.groupBy { it.ref.kind to it.ref.id }.values.map { it.maxByOrNull { e -> e.ref.revision }!! }
        val byRef = history.associateBy { it.ref }
        val affected = CorrectionState.affected(history)
        // Messages must also pass isAvailableMessage, while other kinds only need to be in
        // visibleKinds.
        return latest.filter { it.ref.kind in visibleKinds && (it.ref.kind != "message" || it.isAvailableMessage()) }.map { entry ->
            val title = listOf("title", "questionText", "body")
                .firstNotNullOfOrNull { (entry.payload[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
                ?.lineSequence()?.first()?.take(120)
                ?: if (entry.ref.kind == "export-ready") "对话长图" else if (entry.ref.kind == "task") "知识与学习任务"
                else if (entry.ref.kind == "knowledge-evidence") "掌握依据" else if (entry.ref.kind == "review-summary") "阶段总结"
                else if (entry.ref.kind == "assessment") "批改记录" else "学习记录"
            // Checked in order: affected export records become HISTORICAL, other affected records
            // become NEEDS_REVIEW, then correctedFrom marks CORRECTED, and otherwise the payload
            // status or SAVED is used.
            val status = when {
                affected.contains(entry.ref) && entry.ref.kind.startsWith("export-") -> "HISTORICAL"
                affected.contains(entry.ref) -> "NEEDS_REVIEW"
                entry.payload.containsKey("correctedFrom") -> "CORRECTED"
                else -> (entry.payload["status"] as? JsonPrimitive)?.contentOrNull ?: "SAVED"
            }
            // Only readableFields feed the search text. Ordering is newest createdAt first, with
            // ties broken by kind and then by id, and an unparsable createdAt throws.
            LibraryEntry(entry, title, subjectOf(latest, byRef, entry),
                status, searchText(JsonObject(entry.payload.filterKeys { it in readableFields })))
        }.sortedWith(compareByDescending<LibraryEntry> { OffsetDateTime.parse(it.record.createdAt).toInstant() }
            .thenBy { it.record.ref.kind }.thenBy { it.record.ref.id })
    }

    private fun subjectOf(all: List<RecordEnvelope>, byRef: Map<RecordRef, RecordEnvelope>, e: RecordEnvelope): Set<String> {
        // Without explicit subject ids, fall back to the task's profile, the learner snapshot, then knowledge ids.
        if ("subjectIds" !in e.payload && "subjectId" !in e.payload) {
            // The task is looked up among the latest revisions only, by kind "task" and an id
            // equal to the record's taskId.
            val task = all.firstOrNull { it.ref.kind == "task" && it.ref.id == e.taskId }
            // A profileRef that fails to decode, or that matches no exact ref including its
            // revision, yields no profile instead of an error.
            val profile = task?.payload?.get("profileRef")?.let { runCatching { byRef[Json.decodeFromJsonElement(RecordRef.serializer(), it)] }.getOrNull() }
            val text = (profile?.payload?.get("subject") as? JsonPrimitive)?.contentOrNull
                ?: (e.payload["learnerSnapshot"] as? JsonObject)?.get("subject")?.jsonPrimitive?.contentOrNull
            text?.let(catalog::resolve)?.let { return setOf(it) }
            // Resolves each knowledge id's second dot-separated segment, so "k.math.x" tries
            // "math"; unresolved segments are dropped and an empty result becomes unclassified.
            return (e.payload["knowledgeIds"]?.jsonArray ?: emptyList<JsonElement>())
                .mapNotNull { catalog.resolve(it.jsonPrimitive.content.split('.').getOrNull(1).orEmpty()) }.toSet()
                .ifEmpty { setOf("unclassified") }
        }
        // A subjectIds array takes precedence over a single subjectId, and JSON nulls are dropped
        // before resolution.
        val subjectIds = (e.payload["subjectIds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: listOfNotNull((e.payload["subjectId"] as? JsonPrimitive)?.contentOrNull)
        return subjectIds.mapNotNull(catalog::resolve).toSet().ifEmpty { setOf("unclassified") }
    }
    companion object {
        val visibleKinds = setOf("draft", "question", "practice-item", "submission", "task", "message", "assessment",
            "knowledge-evidence", "review-summary", "export-ready", "export-request", "export-failure")
        private val readableFields = setOf("title", "body", "questionText", "blocks", "stem", "steps", "conditions",
            "issues", "notice", "knowledgeId", "knowledgeNames", "states", "questionCount", "attemptCount", "errorEvidence")
        /**
         * Flattens recursively and joins with newlines. Object keys are left out, and JSON null
         * contributes an empty line.
         */
        fun searchText(value: JsonElement): String = when (value) {
            is JsonPrimitive -> value.contentOrNull.orEmpty()
            is JsonArray -> value.joinToString("\n") { searchText(it) }
            is JsonObject -> value.values.joinToString("\n") { searchText(it) }
        }
    }
}
