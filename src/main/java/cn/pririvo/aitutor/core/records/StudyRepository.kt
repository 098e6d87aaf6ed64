/*
 * Wraps an AtomicRecordStore under one root for creating workspaces, appending record batches and
 * reading records back. Each append passes the store an idempotency key, a digest of canonical
 * JSON and a lambda that yields the records. Records carry revisions, so changes such as
 * cancellation are written as a new revision, and the current view keeps each (kind, id)'s highest
 * one.
 */
package cn.pririvo.aitutor.core.records

import cn.pririvo.aitutor.core.profile.GradeAnchor
import cn.pririvo.aitutor.skill.api.LearnerContext
import java.nio.file.Path
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

class StudyRepository(root: Path, faults: StoreFaults = StoreFaults {}) {
    private val store = AtomicRecordStore(root, faults)
    fun createWorkspace(profile: LearnerContext, gradeAnchor: GradeAnchor? = null) = store.createWorkspace(profile, gradeAnchor)

    fun appendBatch(workspaceId: String, records: List<RecordEnvelope>, idempotencyKey: String): CommitReceipt {
        // The digest covers the whole batch in canonical form, so the same records give the same
        // digest whatever their JSON key order.
        val digest = StoreIO.digest(StoreIO.canonical(Json.encodeToJsonElement(records)).toByteArray())
        return store.append(workspaceId, idempotencyKey, digest) { records }
    }

    // Unlike appendBatch, the digest is taken from input and not from the records that create
    // returns.
    internal fun appendGenerated(workspaceId: String, key: String, input: JsonObject, create: () -> List<RecordEnvelope>): CommitReceipt =
        store.append(workspaceId, key, StoreIO.digest(StoreIO.canonical(input).toByteArray()), create)

    fun read(workspaceId: String, ref: RecordRef): RecordEnvelope {
        StoreIO.validate(ref)
        return store.record(workspaceId, ref) ?: throw NoSuchElementException("Record not found")
    }

    fun current(workspaceId: String, kind: String, id: String? = null) = store.current(workspaceId, kind, id)
    fun taskRecords(workspaceId: String, taskId: String): List<RecordEnvelope> {
        StoreIO.identity(taskId)
        // All revisions are scanned, so a task's superseded records are returned too.
        return records(workspaceId, currentOnly = false).filter { it.taskId == taskId }.toList()
    }
    fun records(workspaceId: String, currentOnly: Boolean = true): Sequence<RecordEnvelope> {
        val all = store.records(workspaceId)
        return if (currentOnly) {
            // Keep only the highest revision of each (kind, id) record
            val groups = all.groupBy { it.ref.kind to it.ref.id }
            // For revisions 1, 2 and 3 of one (kind, id), only revision 3 is kept.
            groups.values.map { family -> family.maxBy { it.ref.revision } }.asSequence()
        } else all.asSequence()
    }

    /**
     * Marks [request] CANCELLED when its record is still the current revision and SENT; returns
     * whether it did. The cancelling turn, if any, is kept as "clientTurnId".
     */
    fun cancelModelRequestIfSent(workspaceId: String, taskId: String, request: ModelRequestState, clientTurnId: String?): Boolean {
        val current = current(workspaceId, request.requestRef.kind, request.requestRef.id) ?: return false
        require(current.taskId == taskId) { "Request belongs to another task" }
        // A stale ref, such as revision 2 while revision 3 is current, returns false even if the
        // status is SENT.
        if (current.ref != request.requestRef || current.payload["status"] != JsonPrimitive(RequestStatus.SENT.name)) return false
        val cancelled = current.copy(
            ref = current.ref.copy(revision = current.ref.revision + 1),
            createdAt = OffsetDateTime.now().toString(),
            payload = JsonObject(current.payload + ("status" to JsonPrimitive(RequestStatus.CANCELLED.name)) +
                listOfNotNull(clientTurnId?.let { "clientTurnId" to JsonPrimitive(it) })),
        )
        // The key names the replaced revision, so repeating the cancel of revision 4 reuses
        // "cancel-<id>-4".
        return appendBatch(workspaceId, listOf(cancelled), "cancel-${current.ref.id}-${current.ref.revision}").created
    }

    fun recover(workspaceId: String) = store.recover(workspaceId)
}
