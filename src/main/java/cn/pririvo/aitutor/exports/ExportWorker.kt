/*
 * Runs a WorkManager job that renders a saved snapshot into a long image. It reads workspaceId and
 * snapshotId from the input, loads the snapshot through SnapshotBuilder and passes it to the app
 * graph's longImageExporter. On success the new asset id is returned as output data. Any failure
 * is appended as an export-failure record, and the job either asks WorkManager to retry or fails
 * with the code.
 */
package cn.pririvo.aitutor.exports

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.core.exports.ExportResult
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef

import java.time.OffsetDateTime
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ExportWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Missing input fails at once, without writing a failure record.
        val workspaceId = inputData.getString("workspaceId") ?: return Result.failure()
        val snapshotId = inputData.getString("snapshotId") ?: return Result.failure()
        val graph = (applicationContext as TutorApplication).graph
        val result = try {
            val snapshot = SnapshotBuilder(graph.records, graph.assets).load(workspaceId, snapshotId)
            graph.longImageExporter.export(snapshot)
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            ExportResult.Failed("SNAPSHOT_UNAVAILABLE", retryable = false)
        }
        return when (result) {
            is ExportResult.Ready -> Result.success(workDataOf("assetId" to result.assetRef.id))
            is ExportResult.Failed -> {
                val records = graph.records
                // Each failure is stored as a new revision of the snapshot's failure record
                val failureVersion = records.records(workspaceId)
                    .filter { it.ref.kind == "export-failure" && it.ref.id == snapshotId }
                    .maxOfOrNull { it.ref.revision } ?: 0
                // If revisions 1 and 2 already exist, this record becomes revision 3; with none it
                // becomes 1.
                val failureRef = RecordRef("export-failure", snapshotId, failureVersion + 1)
                // The key string joins the snapshot id and the new revision, so each recorded
                // failure carries a distinct key.
                graph.records.appendBatch(
                    workspaceId,
                    listOf(RecordEnvelope(
                        failureRef,
                        workspaceId,
                        null,
                        OffsetDateTime.now().toString(),
                        buildJsonObject {
                            put("snapshotId", snapshotId); put("code", result.code)
                            // terminal uses the same test as the retry decision below, so the
                            // record flags exactly the runs that end in failure.
                            put("retryable", result.retryable); put("terminal", !result.retryable || runAttemptCount >= 4)
                        }
                    )),
                    "export-failure-$snapshotId-${failureRef.revision}"
                )
                // runAttemptCount starts at 0, so a retryable error may be retried on runs 0
                // through 3; the fifth run, with count 4, fails.
                if (result.retryable && runAttemptCount < 4) Result.retry()
                else Result.failure(workDataOf("code" to result.code, "retryable" to result.retryable))
            }
        }
    }
}
