/*
 * Exports a seeded workspace into an in-memory archive with BackupService, then restores it and
 * checks that restore creates a fresh workspace. The seed holds a task whose skillRef names a
 * package nothing under this root installs, plus a message that references an imported image
 * asset. The restored task is blocked as UNAVAILABLE with its old status kept under resumeStatus.
 * Restore reports one warning, and the asset bytes come back unchanged in the new workspace.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupServiceTest {
    @Test
    fun restoreBuildsANewWorkspaceAndBlocksTasksWhosePackageIsMissing() {
        val root = Files.createTempDirectory("backup")
        val repository = StudyRepository(root)
        val workspace = repository.createWorkspace(LearnerContext(Stage.JUNIOR, 8, "math", emptySet()))
        val asset = AssetStore(root).importAsset(workspace, byteArrayOf(7, 8, 9).inputStream(), "image/png")
        // This skillRef is what restore checks; because nothing installs it here, the restored
        // task must end up blocked.
        val task = RecordEnvelope(RecordRef("task", "t1", 1), workspace, "t1", OffsetDateTime.now().toString(), buildJsonObject {
            put("status", "READY")
            put("missingSkill", true)
            put("skillRef", buildJsonObject { put("id", "initial"); put("version", "1.0.0"); put("sha256", "c".repeat(64)) })
        })
        val message = RecordEnvelope(RecordRef("message", "m1", 1), workspace, "t1", OffsetDateTime.now().toString(), buildJsonObject {
            put("role", "student")
            put("assetId", asset.id)
        })
        repository.appendBatch(workspace, listOf(task, message), "seed")
        val service = BackupService(root)
        // export writes to any OutputStream, and collecting the bytes lets restore read the same
        // archive straight back.
        val archive = ByteArrayOutputStream().also { service.export(workspace, it) }.toByteArray()

        val report = service.restore(archive.inputStream())

        val restored = repository.current(report.newWorkspaceId, "task", "t1")!!
        // Revision 2 means the blocking change was added as a further revision after the restored
        // original.
        assertEquals(2, restored.ref.revision)
        assertEquals(JsonPrimitive("UNAVAILABLE"), restored.payload["status"])
        assertEquals(JsonPrimitive("READY"), restored.payload["resumeStatus"])
        assertEquals(1, report.warnings.size)
        assertArrayEquals(byteArrayOf(7, 8, 9), AssetStore(root).open(report.newWorkspaceId, asset.id).readBytes())
    }
}
