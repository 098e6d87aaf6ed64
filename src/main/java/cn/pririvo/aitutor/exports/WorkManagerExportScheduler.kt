/*
 * Schedules long-image exports as unique WorkManager work, driven by records in StudyRepository.
 * enqueue appends an export-request record, and also a retry request with a higher revision when a
 * matching export-failure is terminal. It then hands off to scheduleExisting, which reads a
 * request back, builds a unique work name that includes the retry revision, and enqueues
 * ExportWorker unless an export-ready record at width 1440 exists. recoverPending runs
 * records.recover first, then reschedules each request that a terminal failure does not block.
 */
package cn.pririvo.aitutor.exports

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import cn.pririvo.aitutor.core.exports.ExportScheduler
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WorkManagerExportScheduler(
    private val context: Context,
    private val records: StudyRepository,
    private val assets: AssetStore,
) : ExportScheduler {
    override fun enqueue(workspaceId: String, snapshotId: String): String {
        // The snapshot supplies only the task id and the request timestamp; last() throws if it
        // has no entries.
        val snapshot = SnapshotBuilder(records, assets).load(workspaceId, snapshotId)
        val request = RecordEnvelope(
            RecordRef("export-request", snapshotId, 1),
            workspaceId,
            snapshot.taskId,
            snapshot.entries.last().record.createdAt,
            buildJsonObject { put("snapshotId", snapshotId) },
        )
        records.appendBatch(workspaceId, listOf(request), "request-$snapshotId")
        val failure = records.records(workspaceId).firstOrNull {
            it.ref.kind == "export-failure" && it.ref.id == snapshotId
        }
        // For a terminal failure at revision 2, the retry becomes revision 3 and records
        // retryOfFailureRevision 2 under the batch label "request-<snapshotId>-retry-2".
        if (failure != null && failure.terminal()) {
            val retry = request.copy(
                ref = request.ref.copy(revision = failure.ref.revision + 1),
                createdAt = failure.createdAt,
                payload = buildJsonObject {
                    put("snapshotId", snapshotId)
                    put("retryOfFailureRevision", failure.ref.revision)
                },
            )
            records.appendBatch(
                workspaceId,
                listOf(retry),
                "request-$snapshotId-retry-${failure.ref.revision}",
            )
        }
        return scheduleExisting(workspaceId, snapshotId)
    }

    private fun scheduleExisting(workspaceId: String, snapshotId: String): String {
        // Which request revision this finds depends on the order the repository returns records;
        // the original request has no retry field, so retry stays 0.
        val request = records.records(workspaceId).firstOrNull {
            it.ref.kind == "export-request" && it.ref.id == snapshotId
        }
        val retry = request?.payload?.get("retryOfFailureRevision")?.jsonPrimitive?.intOrNull ?: 0
        // Workspace w, snapshot s and retry 2 give "long-image-w-s-retry-2". A distinct name means
        // KEEP does not swallow the retry behind earlier work under the plain name.
        val uniqueName = "long-image-$workspaceId-$snapshotId" + if (retry > 0) "-retry-$retry" else ""
        // An export at the target width already exists; no new work is needed.
        val existing = records.records(workspaceId).any {
            it.ref.kind == "export-ready" &&
                it.payload?.get("snapshotId")?.jsonPrimitive?.contentOrNull == snapshotId &&
                it.payload?.get("width")?.jsonPrimitive?.intOrNull == 1440
        }
        if (!existing) {
            val work = OneTimeWorkRequestBuilder<ExportWorker>()
                .setInputData(
                    workDataOf("workspaceId" to workspaceId, "snapshotId" to snapshotId),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("long-image")
                .build()
            // With KEEP, pending or running work under the same name is left in place and this
            // request is dropped; the name is returned either way.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, work)
        }
        return uniqueName
    }

    fun recoverPending(workspaceId: String) {
        records.recover(workspaceId)
        // Read once after recovery and reused for every request below.
        val records = records.records(workspaceId).toList()
        records.filter { it.ref.kind == "export-request" }.forEach { request ->
            val failure = records.firstOrNull {
                it.ref.kind == "export-failure" && it.ref.id == request.ref.id
            }
            val retry = request.payload?.get("retryOfFailureRevision")?.jsonPrimitive?.intOrNull ?: 0
            // Schedules when there is no failure, when it is retryable, or when this request
            // already retries that failure revision or a later one. For a terminal failure at
            // revision 2, the original request (retry 0) is skipped and a retry request (retry 2)
            // is scheduled.
            if (failure == null || !failure.terminal() || retry >= failure.ref.revision) {
                scheduleExisting(workspaceId, request.ref.id)
            }
        }
    }

    /**
     * A failure counts as terminal when it is marked terminal or explicitly not retryable; missing
     * fields mean it is not terminal.
     */
    private fun RecordEnvelope.terminal(): Boolean =
        payload?.get("terminal")?.jsonPrimitive?.booleanOrNull == true ||
            payload?.get("retryable")?.jsonPrimitive?.booleanOrNull == false
}
