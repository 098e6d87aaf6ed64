package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Walks back through earlier revisions of a confirmed submission while they are confirmed and carry the
 * same content, returning the earliest one; returns null when a link in the chain does not hold.
 */
fun confirmedAttempt(submission: RecordEnvelope, history: List<RecordEnvelope>): RecordEnvelope? {
    val byRef = history.associateBy { it.ref }
    // Linkage fields change between revisions, so they are excluded when comparing content.
    val ignored = setOf("ref", "linkedTaskId", "targetRef", "linkedFromRef")
    var current = submission
    while (true) {
        // An unconfirmed revision, even the submission itself, yields null.
        if (current.payload["confirmed"] != JsonPrimitive(true)) return null
        val previousRef = current.payload["linkedFromRef"]?.let { value ->
            runCatching { Json.decodeFromJsonElement(RecordRef.serializer(), value) }.getOrNull() ?: return null
        }
        val ancestor = byRef[current.ref.copy(revision = current.ref.revision - 1)]
        // An explicit link must point at exactly revision minus one, confirmed and equal in
        // content.
        if (previousRef != null && (
                ancestor == null ||
                    ancestor.ref != previousRef ||
                    ancestor.payload["confirmed"] != JsonPrimitive(true) ||
                    ancestor.filteredPayload(ignored) != current.filteredPayload(ignored)
                )
        ) return null
        // Without a link, a missing or differing ancestor stops the walk at current.
        if (ancestor == null || ancestor.payload["confirmed"] != JsonPrimitive(true) ||
            ancestor.filteredPayload(ignored) != current.filteredPayload(ignored)
        ) return current
        current = ancestor
    }
}

private fun RecordEnvelope.filteredPayload(ignored: Set<String>): Map<String, JsonElement> =
    payload.filterKeys { it !in ignored }
