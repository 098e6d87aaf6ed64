/*
 * Exercises LongImageExporter on its own, outside WorkManager and the app graph. Records and
 * assets live in a temporary directory under a plain Application. A snapshot is sealed from a task
 * and a two-page submission whose page images are real PNGs in the asset store. The exporter's
 * result is awaited while the test drives the main looper. The expected outcome is a layout
 * failure, which still shows that the loaded snapshot, pages included, reached the renderer.
 */
package cn.pririvo.aitutor.exports

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.pririvo.aitutor.copy.loadUiCopy
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.exports.ExportResult
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LongImageExportTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val root = Files.createTempDirectory("export")
    /**
     * StudyRepository and AssetStore share one root, so the snapshot builder and the exporter see
     * the same workspace.
     */
    private val records = StudyRepository(root)
    private val assets = AssetStore(root)
    private val workspace = records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))

    /**
     * Encodes a blank 8 by 8 bitmap as PNG, imports the bytes and returns the value importAsset
     * gives back, which is used as the page reference.
     */
    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().inputStream().let { assets.importAsset(workspace, it, "image/png") }

    /**
     * A confirmed two-page submission under a task, sealed as a snapshot; its pages are stored out
     * of order, as a reordered capture leaves them.
     */
    private fun snapshotWithPages(): String {
        val profile = checkNotNull(records.current(workspace, "profile"))
        val first = png()
        val second = png()
        val task = RecordEnvelope(RecordRef("task", "task-1", 1), workspace, "task-1", "2026-01-01T08:00:00Z", buildJsonObject {
            put("questionId", "question-1")
            put("title", "二次函数")
            put("profileRef", Json.encodeToJsonElement(profile.ref))
            put("skillRef", buildJsonObject { put("id", "tutor"); put("version", "1.0"); put("sha256", "a".repeat(64)) })
        })
        val submission = RecordEnvelope(RecordRef("submission", "submission-1", 1), workspace, "task-1", "2026-01-01T08:05:00Z", buildJsonObject {
            put("confirmed", true)
            put("questionText", "求 y = x² 的顶点")
            // The page listed first carries index 1 and the second carries index 0, so list order
            // and page index disagree.
            put("pages", Json.encodeToJsonElement(listOf(PhotoPage(second, second, 1), PhotoPage(first, first, 0))))
        })
        records.appendBatch(workspace, listOf(task, submission), "seed")
        return SnapshotBuilder(records, assets).build(workspace, "task-1", mode = ExportMode.PROGRESS).id
    }

    @Test
    fun snapshotWithPagesReachesTheRenderer() {
        val snapshot = SnapshotBuilder(records, assets).load(workspace, snapshotWithPages())
        // diskBytes reports unlimited free space, so no disk check can stop the export before
        // rendering.
        val exporter = LongImageExporter(context, records, assets, loadUiCopy(context.assets), diskBytes = { Long.MAX_VALUE })
        // The export runs on an IO thread because the loop below must keep turning the main looper
        // for the renderer. Awaiting on the main thread would block that looper.
        val result = CoroutineScope(Dispatchers.IO).async { exporter.export(snapshot) }
        // The renderer works on the main thread, whose clock the test runs; the shadow WebView runs
        // no script, so the page never reports ready and the layout fails after its wait.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // The result is compared as a whole value, so both the code and the second field must
        // match.
        assertEquals(ExportResult.Failed("LAYOUT_FAILED", false), runBlocking { result.await() })
    }
}
