/*
 * Turns each task completion into an export in two stages. pending builds a revision-1 marker that
 * the coordinator stores in the same batch as the completion. flush later finds every marker whose
 * latest revision is not enqueued, builds a snapshot cut off at the completion, enqueues it with
 * the scheduler, and appends the next marker revision as enqueued with the snapshot and work ids.
 * Markers and completions are read back only through the given task's records, so flush must be
 * called with the task that owns them.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.exports.ExportScheduler
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tracks each completion's transcript export: a pending marker per completion, later snapshotted,
 * enqueued and marked as enqueued. */
class TurnOutbox(
  private val records: StudyRepository,
  private val snapshots: SnapshotBuilder,
  private val scheduler: ExportScheduler,
) {
  /** A pending outbox marker for [completion], keyed by the completion's id. */
  fun pending(completion: RecordEnvelope): RecordEnvelope {
    // The marker takes the completion's id, giving one marker per completion id.
    val key = RecordRef("turn-outbox", completion.ref.id, 1)
    return RecordEnvelope(
      ref = key,
      workspaceId = completion.workspaceId,
      taskId = completion.taskId,
      createdAt = completion.createdAt,
      payload = buildJsonObject {
        put("completionRef", Json.encodeToJsonElement(RecordRef.serializer(), completion.ref))
        put("status", "pending")
      },
    )
  }

  /** Snapshot and enqueue the export of every outbox marker whose latest revision is not yet
   * enqueued, then append a revision recording it as enqueued. */
  fun flush(workspaceId: String, taskId: String) {
    // One read serves both the marker scan and the completion lookup.
    val taskRecords = records.taskRecords(workspaceId, taskId)
    val outboxes = taskRecords
      .filter { it.ref.kind == "turn-outbox" }
    // Only the latest revision of each marker decides, so a marker already enqueued is skipped.
    outboxes
      .groupBy { it.ref.id }
      .mapNotNull { (_, revisions) -> revisions.maxByOrNull { it.ref.revision } }
      .forEach { outbox ->
        if (outbox.payload["status"] == JsonPrimitive("enqueued")) return@forEach

        val completionRef = Json.decodeFromJsonElement(
          RecordRef.serializer(),
          outbox.payload.getValue("completionRef"),
        )
        require(completionRef.kind == "completion")
        // The completion must be among this task's records at exactly the ref the marker names;
        // single throws when none or several match, ending the flush at that marker.
        val completion = taskRecords
          .single { it.ref == completionRef }
        require(completion.taskId == taskId)
        val snapshot = snapshots.build(
          workspaceId = workspaceId,
          taskId = taskId,
          cutoff = completionRef,
          mode = ExportMode.COMPLETE,
        )
        // Enqueueing comes before the marker update; if the append then fails, the marker stays
        // pending and a later flush builds and enqueues again.
        val work = scheduler.enqueue(workspaceId, snapshot.id)
        // The new revision replaces the whole payload, keyed outbox-<id>.
        records.appendBatch(
          workspaceId = workspaceId,
          records = listOf(
            outbox.copy(
              ref = outbox.ref.copy(revision = outbox.ref.revision + 1),
              createdAt = now(),
              payload = buildJsonObject {
                put("completionRef", Json.encodeToJsonElement(RecordRef.serializer(), completionRef))
                put("status", "enqueued")
                put("snapshotId", snapshot.id)
                put("workId", work)
              },
            ),
          ),
          idempotencyKey = "outbox-${outbox.ref.id}",
        )
      }
  }
}
