/*
 * Works out which reviewable records a tutoring task's output belongs to, and how a stored support
 * record relates to one target. publicationTargets follows a chain: the task's unique turn-input
 * record, the record its inputRef names, that record's explicit references or question ids, then
 * the task's topicRef, and finally a lone reviewable record tagged with the task. relation
 * classifies a record against a target from its supportTargetRefs or targetRef, or from question
 * ids matched in the history. The private helpers define reviewable records, read question ids and
 * compare refs by kind and id.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.LearningTask
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object TeacherSupport {
    /**
     * SAME_VERSION means an exact ref match, RELATED_UNKNOWN the same kind and id with an unclear
     * version, OTHER_TARGET references to other reviewable records, UNSCOPED no usable scope.
     */
    enum class Relation { SAME_VERSION, OTHER_TARGET, RELATED_UNKNOWN, UNSCOPED }

    fun publicationTargets(task: LearningTask, snapshot: List<RecordEnvelope>): List<RecordRef>? {
        // Zero or several matching turn-input records give null, which skips straight to the topic
        // path.
        val input = snapshot.singleOrNull {
            it.ref.kind == "turn-input" &&
                it.taskId == task.id &&
                it.payload["requestId"] == JsonPrimitive(task.requestId)
        }
        val inputRef = input?.payload?.get("inputRef")?.let {
            Json.decodeFromJsonElement(RecordRef.serializer(), it)
        }
        val envelope = inputRef?.let { ref -> snapshot.singleOrNull { candidate -> candidate.ref == ref } }
        if (envelope != null) {
            val direct = mutableListOf<RecordRef>()
            // A reviewable ref is kept as is; a submission is swapped for its targetRef only when
            // that ref is reviewable in the snapshot; refs not found exactly once are dropped.
            fun addInputTarget(ref: RecordRef) {
                val target = snapshot.singleOrNull { it.ref == ref } ?: return
                when {
                    target.isReviewTarget() -> direct += ref
                    target.ref.kind == "submission" ->
                        target.payload["targetRef"]?.let {
                            val from = Json.decodeFromJsonElement(RecordRef.serializer(), it)
                            if (snapshot.any { older -> older.ref == from && older.isReviewTarget() }) direct += from
                        }
                }
            }
            if (envelope.isReviewTarget()) {
                addInputTarget(envelope.ref)
            }
            envelope.payload["targetRef"]?.let { element ->
                addInputTarget(Json.decodeFromJsonElement(RecordRef.serializer(), element))
            }
            envelope.payload["sourceRefs"]?.let { element ->
                val sources = Json.decodeFromJsonElement(
                    ListSerializer(RecordRef.serializer()),
                    element,
                )
                sources.forEach(::addInputTarget)
            }
            // distinct drops repeats, e.g. when targetRef and a sourceRef name the same record,
            // keeping first-seen order.
            if (direct.isNotEmpty()) return direct.distinct()
            // Explicit references that resolve to nothing reviewable leave no target.
            if ("targetRef" in envelope.payload || "sourceRefs" in envelope.payload) return null
            // Question ids are used only when the envelope carries neither targetRef nor
            // sourceRefs.
            val ids = envelope.identities()
            if (ids.isNotEmpty()) return questionTargets(ids, snapshot)
        }
        // Reached when no unique input envelope resolved, or it had no references and no ids; this
        // path returns null rather than falling through.
        val topicRef = task.topicRef
        if (topicRef != null) {
            val direct = mutableListOf<RecordRef>()
            fun addTopicTarget(ref: RecordRef) {
                val target = snapshot.singleOrNull { it.ref == ref } ?: return
                when {
                    target.isReviewTarget() -> direct += ref
                    target.ref.kind == "submission" ->
                        target.payload["targetRef"]?.let {
                            val from = Json.decodeFromJsonElement(RecordRef.serializer(), it)
                            if (snapshot.any { older -> older.ref == from && older.isReviewTarget() }) direct += from
                        }
                }
            }
            addTopicTarget(topicRef)
            return direct.takeIf { it.isNotEmpty() }
        }
        // Last resort: exactly one reviewable record tagged with the task id, otherwise null.
        val candidates = snapshot.filter { it.taskId == task.id && it.isReviewTarget() }
        return candidates.singleOrNull()?.let { listOf(it.ref) }
    }

    fun relation(record: RecordEnvelope, target: RecordEnvelope, history: List<RecordEnvelope>): Relation {
        val targetRefs = record.payload["supportTargetRefs"]
        val singleTarget = record.payload["targetRef"]
        if (targetRefs == null && singleTarget == null) {
            // Without explicit references, match through the question ids instead.
            val ids = runCatching { record.identities() }.getOrDefault(emptyList())
            if (ids.isEmpty()) return Relation.UNSCOPED
            val related = history.filter {
                it.isReviewTarget() && it.identities().any(ids::contains)
            }
            // complete holds when every id of the record appears in some reviewable history
            // record.
            val complete = ids.all { id -> related.any { id in it.identities() } }
            return if (related.any { it.ref.sameIdentity(target.ref) } && complete) {
                // With ids [q1, q2] and only the target carrying them, the distinct refs are
                // [target] and the result is SAME_VERSION; another version of the same item also
                // carrying q1 makes two refs and RELATED_UNKNOWN.
                if (related.map { it.ref }.distinct() == listOf(target.ref)) Relation.SAME_VERSION
                else Relation.RELATED_UNKNOWN
            } else if (related.any { it.ref.sameIdentity(target.ref) }) Relation.RELATED_UNKNOWN
            else if (complete) Relation.OTHER_TARGET
            else Relation.UNSCOPED
        }
        // supportTargetRefs takes precedence over targetRef; a non-array value counts as one
        // element.
        val elements = when (targetRefs) {
            is JsonArray -> targetRefs.toList()
            else -> listOfNotNull(targetRefs ?: singleTarget)
        }
        if (elements.isEmpty()) return Relation.UNSCOPED
        val parsed = elements.mapNotNull {
            runCatching { Json.decodeFromJsonElement(RecordRef.serializer(), it) }.getOrNull()
        }
        // Same kind and id, regardless of version; raw objects count even if they fail to decode.
        val hasTarget = parsed.any { target.ref.sameIdentity(it) } || elements.any {
            it is JsonObject &&
                it["kind"] == JsonPrimitive(target.ref.kind) &&
                it["id"] == JsonPrimitive(target.ref.id)
        }
        // Exact classification needs every element decoded and the refs taken from an array or
        // from targetRef alone; otherwise only a raw identity match is trusted.
        if (parsed.size == elements.size && (targetRefs == null || targetRefs is JsonArray)) {
            return when {
                target.ref in parsed -> Relation.SAME_VERSION
                hasTarget -> Relation.RELATED_UNKNOWN
                // parsed is non-empty here, so OTHER_TARGET needs each ref to be a reviewable
                // record in the history.
                parsed.all { expected -> history.any { it.ref == expected && it.isReviewTarget() } } ->
                    Relation.OTHER_TARGET
                else -> Relation.UNSCOPED
            }
        }
        return if (hasTarget) Relation.RELATED_UNKNOWN else Relation.UNSCOPED
    }

    /**
     * All or nothing: one id without exactly one reviewable match makes the whole result null.
     */
    private fun questionTargets(ids: List<String>, snapshot: List<RecordEnvelope>): List<RecordRef>? {
        if (ids.isEmpty()) {
            return null
        }
        val result = ArrayList<RecordRef>(ids.size)
        for (id in ids) {
            // Each id has to resolve to exactly one reviewable record.
            val matches = snapshot
                .filter { it.isReviewTarget() && id in it.identities() }
                .singleOrNull()
                ?: return null
            result += matches.ref
        }
        return result
    }

    private fun RecordEnvelope.identities(): List<String> {
        val identities = payload["questionIds"]
        if (identities != null) {
            // questionIds wins over questionId; a value of the wrong shape throws here.
            return identities.jsonArray.map { it.jsonPrimitive.content }
        }
        // A JSON null questionId gives no content and so an empty list.
        return payload["questionId"]?.jsonPrimitive?.contentOrNull?.let { listOf(it) }.orEmpty()
    }

    /**
     * Practice items are always reviewable; questions only once marked confirmed.
     */
    private fun RecordEnvelope.isReviewTarget() = ref.kind == "practice-item" ||
        (ref.kind == "question" && payload["confirmed"] == JsonPrimitive(true))

    private fun RecordRef.sameIdentity(other: RecordRef) =
        kind == other.kind && id == other.id
}
