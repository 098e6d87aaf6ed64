/*
 * Runs the long-image export through the real application graph and WorkManager under Robolectric.
 * A snapshot is built from seeded task and question records, and the export scheduler enqueues it
 * as unique work. The test then watches the work's end state and the records the worker leaves.
 * startWorkManager must run before each test so that the work property reaches a fresh WorkManager
 * instance. The second test shows that an export-request record with no queued work is enough for
 * a newly built AppGraph to enqueue the export.
 */
package cn.pririvo.aitutor.exports

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import androidx.work.impl.WorkManagerImpl
import androidx.work.WorkManagerInitializer
import cn.pririvo.aitutor.AppGraph
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * WorkManager started as the manifest's androidx.startup provider starts it at each process start;
 * Robolectric starts no providers and keeps WorkManager's statics from the last test's application,
 * so they are cleared first.
 */
internal fun startWorkManager(context: Context) {
    // Sets both static instance fields to null by reflection, so the initializer below builds a
    // new instance bound to this test's application.
    listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManagerInitializer().create(context)
}

/** A conversation's snapshot is requested, WorkManager runs the export worker, and its outcome is recorded. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportPipelineTest {
    private val context = ApplicationProvider.getApplicationContext<TutorApplication>()
    private val graph = context.graph
    private val workspace = graph.records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))
    private val work get() = WorkManager.getInstance(context)

    @Before
    fun startWorkManager() {
        startWorkManager(context)
        // Robolectric's device reports no free disk unless it is given some.
        ShadowStatFs.registerStats(context.noBackupFilesDir, 100_000, 100_000, 100_000)
        graph.profiles.registerImported(workspace)
    }

    private fun snapshot(): String {
        // createWorkspace has already written a profile record, and the task links to that
        // record's ref.
        val profile = checkNotNull(graph.records.current(workspace, "profile"))
        graph.records.appendBatch(workspace, listOf(RecordEnvelope(RecordRef("task", "task-1", 1), workspace, "task-1", "2026-01-01T08:00:00Z", buildJsonObject {
            put("questionId", "question-1")
            put("title", "二次函数")
            put("profileRef", Json.encodeToJsonElement(profile.ref))
            put("skillRef", buildJsonObject { put("id", "tutor"); put("version", "1.0"); put("sha256", "a".repeat(64)) })
        }), RecordEnvelope(RecordRef("question", "question-1", 1), workspace, "task-1", "2026-01-01T08:01:00Z", buildJsonObject {
            put("confirmed", true)
            put("questionText", "求 y = x² 的顶点")
        })), "seed")
        return graph.snapshots.build(workspace, "task-1", mode = ExportMode.PROGRESS).id
    }

    private fun awaitEnd(name: String): WorkInfo {
        // Polls for up to 60 seconds of wall time. Only a finished state of the single work entry
        // ends the wait; an empty or unfinished list keeps polling.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            work.getWorkInfosForUniqueWork(name).get().singleOrNull()?.takeIf { it.state.isFinished }?.let { return it }
            // The renderer works on the main thread, whose clock the test runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets threads other than the main one make progress between
            // steps of the simulated main-thread clock.
            Thread.sleep(5)
        }
        error("the export work never ended: ${work.getWorkInfosForUniqueWork(name).get()}")
    }

    @Test
    fun aRequestedSnapshotRunsTheWorkerWhichRecordsTheFailure() {
        val snapshotId = snapshot()
        val name = graph.exportScheduler.enqueue(workspace, snapshotId)
        val info = awaitEnd(name)
        // Robolectric's WebView runs no script, so the layout fails as in LongImageExportTest, and
        // the work ends FAILED with that code in its output data.
        assertEquals(WorkInfo.State.FAILED, info.state)
        assertEquals("LAYOUT_FAILED", info.outputData.getString("code"))
        val failure = graph.records.records(workspace).single { it.ref.kind == "export-failure" }
        assertEquals(snapshotId, failure.ref.id)
        assertEquals(JsonPrimitive(true), failure.payload["terminal"])
        // Asking again after a terminal failure makes a retry request under its own work name.
        assertEquals("$name-retry-1", graph.exportScheduler.enqueue(workspace, snapshotId))
        val retry = graph.records.records(workspace).single { it.ref.kind == "export-request" }
        // The retry is recorded as revision 2 of the single export-request record, not as a second
        // request.
        assertEquals(2, retry.ref.revision)
    }

    @Test
    fun aRequestLeftByTheLastProcessIsScheduledAgainAtStart() {
        val snapshotId = snapshot()
        // The request was written but the process ended before WorkManager took the work.
        graph.records.appendBatch(workspace, listOf(RecordEnvelope(RecordRef("export-request", snapshotId, 1), workspace, "task-1",
            "2026-01-01T08:02:00Z", buildJsonObject { put("snapshotId", snapshotId) })), "request-$snapshotId")
        // No unique work exists yet under the name long-image-<workspace>-<snapshot id>, which is
        // the name the scheduler uses.
        assertTrue(work.getWorkInfosForUniqueWork("long-image-$workspace-$snapshotId").get().isEmpty())
        // Building a new AppGraph stands in for the next process start. The check below shows it
        // enqueues the pending request exactly once.
        AppGraph(context)
        assertEquals(1, work.getWorkInfosForUniqueWork("long-image-$workspace-$snapshotId").get().size)
    }
}
