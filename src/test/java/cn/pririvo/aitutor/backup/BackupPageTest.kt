/*
 * Drives the backup page through the app's Compose UI and checks the results in the local graph's
 * repositories. The first test chains an export, a restore of the exported file and a desktop
 * import. It answers each document picker with a content URI registered on the shadow content
 * resolver. The second test seeds a task and deletes it through preview and confirmation. The
 * third calls the desktop importer directly with an archive whose question file no longer matches
 * its manifest digest.
 */
package cn.pririvo.aitutor.backup

import android.net.Uri
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.activeWorkspace
import cn.pririvo.aitutor.navigation.answerPicker
import cn.pririvo.aitutor.navigation.clickWhenEnabled
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.navigation.localGraph
import cn.pririvo.aitutor.navigation.openMineRow
import cn.pririvo.aitutor.navigation.waitForText
import cn.pririvo.aitutor.skill.packages.BundleRejected
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf

/** The backup page exports the workspace, restores it, imports a desktop v1 archive (each opened by the app) and deletes a chosen record. */
@RunWith(AndroidJUnit4::class)
class BackupPageTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * Carries a grade but no stage field.
     */
    private val profile = """{"id":"p1","revision":1,"created_at":"2026-01-01T08:00:00+08:00","grade":1}"""
    private val question = """{"id":"q1","revision":1,"created_at":"2026-01-01T08:00:00+08:00","original_body":"1+1=?"}"""

    /** A desktop v1 archive: its profile (no stage, so it is to be confirmed), one question (stored as [storedQuestion]) and a manifest listing their digests. */
    private fun desktopArchive(storedQuestion: String = question): ByteArray {
        val files = mapOf("profile.json" to profile, "questions/q1/revisions/1.json" to question)
        // The digests come from the files map, so they always describe the untouched question
        // text, whatever storedQuestion holds.
        val manifest = """{"schema_version":1,"source_root":"D:/study","source_workspace_id":"desk-1","exported_at":"2026-01-02T08:00:00+08:00",
            |"record_refs":[{"kind":"question","id":"q1","revision":1}],
            |"files":{${files.entries.joinToString(",") { (path, text) -> "\"$path\":\"${sha256(text)}\"" }}}}""".trimMargin()
        // Map plus keeps the later value, so the question entry is replaced by storedQuestion, and
        // the manifest is added as an entry with no digest of its own.
        val stored = files + ("questions/q1/revisions/1.json" to storedQuestion) + ("manifest.json" to manifest)
        return zip(stored.mapValues { it.value.toByteArray() })
    }

    /**
     * Lowercase hex, two digits per byte: Formatter adds 256 to a negative byte, so -85 prints as
     * "ab" rather than with a sign.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * use closes the ZipOutputStream, writing the central directory, before toByteArray reads the
     * buffer; entries follow the map's iteration order.
     */
    private fun zip(entries: Map<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
    }.toByteArray()

    @Test
    fun exportRestoreAndDesktopImportEachGiveTheirWorkspace() {
        val graph = localGraph()
        val copy = graph.uiCopy
        val original = activeWorkspace(graph)
        val controller = launchLocalApp()
        val activity = controller.get()
        val resolver = shadowOf(activity.contentResolver)
        compose.openMineRow("mine-backup")

        val archive = File(activity.cacheDir, "backup.zip")
        val exported = Uri.parse("content://documents/backup.zip")
        // The app's write to this URI lands in the cache file, whose length is checked afterwards.
        resolver.registerOutputStream(exported, archive.outputStream())
        compose.clickWhenEnabled(copy.get("backup.export"))
        answerPicker(activity, exported)
        // Only the text before the first placeholder is matched, since the shown message has its
        // values filled in.
        compose.waitForText(copy.get("backup.exported").substringBefore("{"))
        assertTrue(archive.length() > 0)

        val restored = Uri.parse("content://documents/restore.zip")
        // The restore reads back the very file the export wrote.
        resolver.registerInputStream(restored, archive.inputStream())
        compose.clickWhenEnabled(copy.get("backup.restore"))
        answerPicker(activity, restored)
        compose.waitForText(copy.get("backup.restored").substringBefore("{"))
        // A restore adds a second workspace beside the original and makes it the active one.
        assertEquals(2, graph.profiles.workspaceIds().size)
        assertNotEquals(original, graph.profiles.activeWorkspace())

        val desktop = Uri.parse("content://documents/desktop.zip")
        resolver.registerInputStream(desktop, desktopArchive().inputStream())
        compose.clickWhenEnabled(copy.get("backup.importDesktop"))
        answerPicker(activity, desktop)
        // The app opens the imported workspace on the profile confirmation.
        compose.waitForText(copy.get("onboarding.stage.title"))
        val imported = graph.records.current(graph.profiles.activeWorkspace()!!, "question", "q1")
        // toString of a JSON string primitive keeps its quotes, hence the trim; the desktop file's
        // original_body is expected under questionText.
        assertEquals("1+1=?", imported?.payload?.get("questionText")?.toString()?.trim('"'))
    }

    @Test
    fun aSelectedTaskIsPreviewedThenDeleted() {
        val graph = localGraph()
        val copy = graph.uiCopy
        val workspace = activeWorkspace(graph)
        // Seeded straight into the repository as revision 1 with READY status, without going
        // through the UI.
        val task = RecordEnvelope(RecordRef("task", "t1", 1), workspace, "t1", OffsetDateTime.now().toString(), buildJsonObject { put("status", "READY") })
        graph.records.appendBatch(workspace, listOf(task), "seed")
        launchLocalApp()
        compose.openMineRow("mine-backup")
        // onNode requires exactly one toggleable node, so the page must show a single selectable
        // row at this point.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.clickWhenEnabled(copy.get("backup.delete.preview"))
        // The plan names the task and its one commit file.
        compose.waitForText(copy.format("backup.delete.plan", "n" to "1", "m" to "1"))
        compose.clickWhenEnabled(copy.get("backup.delete.confirm"))
        compose.waitForText(copy.get("backup.delete.done"))
        // After the deletion, t1 has no current revision.
        assertNull(graph.records.current(workspace, "task", "t1"))
    }

    @Test
    fun aDesktopArchiveWhoseFileDoesNotMatchItsDigestIsRefused() {
        val graph = localGraph()
        val before = graph.profiles.workspaceIds()
        val tampered = question.replace("1+1", "2+2")
        // The manifest still lists the digest of the 1+1 text, while the stored file says 2+2.
        val failure = assertThrows(BundleRejected::class.java) { graph.desktopImporter.importArchive(desktopArchive(tampered).inputStream()) }
        assertEquals("HASH_MISMATCH", failure.code)
        // The refused archive leaves the workspace list unchanged.
        assertEquals(before, graph.profiles.workspaceIds())
    }
}
