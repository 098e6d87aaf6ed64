/*
 * Records an amendment to a study record without overwriting it. It checks the requested
 * replacement against the source payload, then appends a new revision of the record together with
 * a correction record that points back to it. Both envelopes come from one appendGenerated call
 * and share one timestamp. The returned CorrectionResult carries the new revision's ref and the
 * dependent refs reported by CorrectionState.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import java.time.OffsetDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Append-only correction records with an explicit, bounded
 * replacement for eligible text/subject fields.
 */
class CorrectionService(private val records: StudyRepository) {

    /**
     * Every check runs before anything is written, so a failing require throws
     * IllegalArgumentException before any append happens.
     */
    fun correct(
        workspaceId: String,
        sourceRef: RecordRef,
        reason: String,
        replacement: JsonObject,
    ): CorrectionResult {
        val source = records.read(workspaceId, sourceRef)
        // Only these five kinds may be amended here; any other kind is rejected even when its
        // replacement is valid.
        require(
            sourceRef.kind in setOf(
                "draft",
                "question",
                "submission",
                "practice-item",
                "message",
            ),
        ) {
            "This record requires its original verification workflow"
        }
        require(reason.isNotBlank() && replacement.isNotEmpty())
        // Keys are whitelisted first, so the per-key checks below only ever see these seven names.
        require(
            replacement.keys.all {
                it in setOf("title", "body", "questionText", "subjectId", "subjectIds", "blocks", "stem")
            },
        ) { "Only text and subject amendments are accepted" }

        replacement.forEach { (key, value) ->
            when (key) {
                "subjectIds" -> require(
                    value is JsonArray && value.all {
                        // subjectIds must be an array of JSON strings; an empty array passes.
                        it is JsonPrimitive && it.isString
                    },
                )
                "blocks", "stem" -> {
                    // A block list can only replace an existing block list under the same key; if
                    // the source lacks that key, the request fails.
                    require(value is JsonArray && source.payload[key] is JsonArray)
                    val original = source.payload.getValue(key).jsonArray
                    require(
                        value.all {
                            it is JsonObject && it["type"] is JsonPrimitive
                        },
                    )
                    // Only text blocks may change; every other block must stay as it was.
                    val replacementNontext = value
                        .filterNot { it.jsonObject["type"] == JsonPrimitive("text") }
                    val originalNontext = original
                        .filterNot { it.jsonObject["type"] == JsonPrimitive("text") }
                    // Non-text blocks are compared as ordered lists, so reordering, adding,
                    // dropping or editing any of them fails, while text blocks may be inserted or
                    // removed between them.
                    require(replacementNontext == originalNontext) {
                        "Attachments and scientific material must remain unchanged"
                    }
                    // Each replacement text block must be exactly type plus a string markdown; any
                    // extra field on a text block is refused.
                    require(
                        value.filter {
                            it.jsonObject["type"] == JsonPrimitive("text")
                        }.all {
                            val block = it.jsonObject
                            block.keys == setOf("type", "markdown") &&
                                (block["markdown"] as? JsonPrimitive)?.isString == true
                        },
                    )
                }
                else -> require(value is JsonPrimitive && value.isString)
            }
        }
        // Rejects no-op requests: replacing title "A" with "A" and nothing else throws "No
        // amendment".
        require(replacement.any { (key, value) -> source.payload[key] != value }) { "No amendment" }
        // subjectId and subjectIds are alternatives, so a single request may set only one of them.
        require(
            !(replacement.containsKey("subjectId") && replacement.containsKey("subjectIds")),
        )
        val allRecords = records.records(workspaceId, false).toList()
        // The caller's revision must be the highest stored for this kind and id, so correcting
        // revision 2 fails once revision 3 exists.
        require(
            allRecords
                .filter { it.ref.kind == sourceRef.kind && it.ref.id == sourceRef.id }
                .maxOf { it.ref.revision } == sourceRef.revision,
        ) {
            "Record changed; reopen before correcting"
        }
        // After the check above, revision 3 becomes 4, the next free revision.
        val newRef = sourceRef.copy(revision = sourceRef.revision + 1)
        // The source is removed from the dependent set so it is never reported as affected by its
        // own correction.
        val affected = CorrectionState.dependents(allRecords, setOf(sourceRef)) - sourceRef
        val domainPayload = buildJsonObject {
            put("sourceRef", Json.encodeToJsonElement(RecordRef.serializer(), sourceRef))
            put("reason", reason)
            put("replacement", replacement)
        }
        // The correction id is a digest of the canonical request payload, so its ref depends only
        // on sourceRef, reason and replacement.
        val digest = StoreIO.digest(
            StoreIO.canonical(domainPayload).toByteArray(Charsets.UTF_8),
        )
        val correctionRef = RecordRef("correction", digest, 1)
        val updatedPayload = source.payload.toMutableMap().apply {
            // Setting one subject form drops the other, so the new revision never mixes the
            // source's subjectIds with a replacement subjectId, or the reverse.
            if (replacement.containsKey("subjectId")) remove("subjectIds")
            if (replacement.containsKey("subjectIds")) remove("subjectId")
            putAll(replacement)
            // Every amended revision starts unverified and links to both its predecessor and the
            // correction record.
            put("verified", JsonPrimitive(false))
            put("correctedFrom", Json.encodeToJsonElement(RecordRef.serializer(), sourceRef))
            put("correctionRef", Json.encodeToJsonElement(RecordRef.serializer(), correctionRef))
            // Content changes to questions or submissions also clear confirmation; a change to
            // only the title or subject keeps the source's confirmed value.
            if (replacement.keys.any { it in setOf("body", "questionText", "blocks", "stem") } &&
                sourceRef.kind in setOf("question", "submission")
            ) {
                put("confirmed", JsonPrimitive(false))
            }
        }
        // The lambda returns the new revision, which keeps the source's other envelope fields
        // through copy, followed by the correction record, and both use the same createdAt.
        records.appendGenerated(workspaceId, "correction-$digest", domainPayload) {
            val now = OffsetDateTime.now().toString()
            listOf(
                source.copy(ref = newRef, createdAt = now, payload = JsonObject(updatedPayload)),
                RecordEnvelope(
                    ref = correctionRef,
                    workspaceId = workspaceId,
                    taskId = source.taskId,
                    createdAt = now,
                    payload = buildJsonObject {
                        put("sourceRef", Json.encodeToJsonElement(RecordRef.serializer(), sourceRef))
                        put("newRef", Json.encodeToJsonElement(RecordRef.serializer(), newRef))
                        put("reason", reason)
                        put("replacement", replacement)
                        put("affectedRefs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), affected.toList()))
                        // New corrections are stored with status NEEDS_REVIEW next to the affected
                        // refs computed above.
                        put("status", "NEEDS_REVIEW")
                    },
                ),
            )
        }
        return CorrectionResult(newRef, affected.toList())
    }
}
