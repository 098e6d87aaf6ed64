/*
 * Links a confirmed question or submission capture to a chat task by appending one new revision of
 * its record. It reads the given revision and the repository's current one for the same kind and
 * id. If a later revision is current, the call succeeds only when that revision is the earlier
 * binding to the same task, and that revision is returned. If the capture already carries the
 * task, the given ref is returned. Otherwise the capture must be unbound and the task must exist,
 * and the new revision is written.
 */
package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

fun bindNewCaptureForChat(
    repository: StudyRepository,
    workspaceId: String,
    ref: RecordRef,
    taskId: String,
): RecordRef {
    val current = repository.read(workspaceId, ref)
    // Any failed check throws IllegalArgumentException, as do the later require calls.
    require(
        current.workspaceId == workspaceId &&
            ref.kind in setOf("question", "submission") &&
            current.payload["confirmed"] == JsonPrimitive(true),
    )

    val activeCurrent = repository.current(workspaceId, ref.kind, ref.id)
    requireNotNull(activeCurrent)
    // Example: binding revision 1 wrote revision 2 with linkedFromRef set to revision 1. Calling
    // again with revision 1 returns revision 2 and writes nothing.
    if (activeCurrent.ref != ref) {
        val alreadyBound = activeCurrent.taskId == taskId &&
            activeCurrent.payload["linkedFromRef"] == Json.encodeToJsonElement(ref)
        require(alreadyBound)
        return activeCurrent.ref
    }
    if (current.taskId == taskId) return ref

    // Only a capture whose taskId still equals its own id, with no non-null linkedTaskId, can be
    // moved onto another task.
    require(current.taskId == ref.id)
    val existingLink = current.payload["linkedTaskId"]
    require(existingLink == null || existingLink is JsonNull)

    // The task must already be known, either as a task record or as a confirmed capture under that
    // taskId.
    val target = repository.records(workspaceId).firstOrNull { record ->
        record.taskId == taskId &&
            (
                record.ref.kind == "task" ||
                    (
                        record.ref.kind in setOf("question", "submission") &&
                            record.payload["confirmed"] == JsonPrimitive(true)
                    )
            )
    }
    requireNotNull(target)

    // Example: revision 3 becomes revision 4, which is also stored in the payload's "ref" entry.
    val nextRef = ref.copy(revision = ref.revision + 1)
    val nextPayload = JsonObject(
        current.payload +
            mapOf(
                "linkedTaskId" to JsonPrimitive(taskId),
                "linkedFromRef" to Json.encodeToJsonElement(ref),
                "ref" to Json.encodeToJsonElement(nextRef),
            ),
    )
    repository.appendBatch(
        workspaceId,
        listOf(current.copy(ref = nextRef, taskId = taskId, payload = nextPayload)),
        "chat-photo-${ref.id}-${ref.revision}-$taskId",
    )
    return nextRef
}
