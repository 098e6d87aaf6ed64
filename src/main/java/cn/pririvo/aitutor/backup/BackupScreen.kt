/*
 * Drives the backup screen: it exports the workspace to a zip the user picks, restores a backup or
 * imports a desktop archive into a new workspace, and deletes selected task and question records.
 * Each long operation goes through runBackup, which sets a shared busy flag that disables the
 * buttons, runs the work on the IO dispatcher and writes its result or failure into the notice. It
 * then bumps refreshCount so the record list reloads. Deletion goes in order: select records,
 * preview a DeletePlan, optionally widen the selection over shared conflicts, then confirm only a
 * plan with no conflicts.
 */
package cn.pririvo.aitutor.backup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.backup.DeletePlan
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BackupScreen(
    graph: AppGraph,
    workspaceId: String,
    onBack: () -> Unit,
    onRestored: () -> Unit,
) {
    val copy = graph.uiCopy
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    var desktopImport by remember { mutableStateOf(false) }
    // The plan holds the last preview and is set back to null whenever the selection changes, so a
    // confirm always acts on a preview of the current selection.
    var plan by remember { mutableStateOf<DeletePlan?>(null) }
    var selected by remember { mutableStateOf(emptySet<RecordRef>()) }
    // Each finished runBackup call increments this counter, which is a key of the remember that
    // loads the record list.
    var refreshCount by remember { mutableIntStateOf(0) }
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri != null) {
            runBackup(scope, { busy }, { busy = it }, copy, { notice = it }, { refreshCount++ }) {
                // If the resolver returns no stream, the !! throws inside the action, and
                // runBackup turns that into the failure notice.
                context.contentResolver.openOutputStream(uri)!!.use { output->
                    val receipt = graph.backups.export(workspaceId, output)
                    copy.format("backup.exported", "n" to receipt.recordCount.toString(), "sha" to receipt.sha256)
                }
            }
        }
    }
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Set only after the new workspace is registered and switched to, so onRestored fires
            // only when the whole restore succeeded and not on a failed one.
            var restored = false
            runBackup(scope, { busy }, { busy = it }, copy, { notice = it }, { refreshCount++; if (restored) onRestored() }) {
                val report = context.contentResolver.openInputStream(uri)!!.use { input ->
                    if (desktopImport) graph.desktopImporter.importArchive(input) else graph.backups.restore(input)
                }
                // The workspace is registered first and only then switched to, because the switch
                // relies on that registration.
                graph.profiles.registerImported(report.newWorkspaceId)
                graph.profiles.switchWorkspace(report.newWorkspaceId)
                restored = true
                // The warnings go on separate lines under the restore notice; with no warnings the
                // notice just ends in a newline.
                backupRestoreNotice(copy, report.newWorkspaceId) + "\n" + report.warnings.joinToString("\n")
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenChrome(copy.get("backup.title"), onBack = onBack); ScreenTitle(copy.get("backup.title"), null); Text(copy.get("backup.intro"))
        Button(onClick = { createLauncher.launch(copy.get("backup.defaultFileName")) }, enabled = !busy) { Text(copy.get("backup.export")) }
        // desktopImport is set before the picker opens because the result callback reads it later
        // to choose between the desktop importer and the backup restore.
        OutlinedButton(onClick = { desktopImport = false; openLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }, enabled = !busy) { Text(copy.get("backup.restore")) }
        OutlinedButton(onClick = { desktopImport = true; openLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }, enabled = !busy) { Text(copy.get("backup.importDesktop")) }
        Text(notice)
        HorizontalDivider(); Text(copy.get("backup.delete.intro"))
        // Only task and question records are offered for deletion, and the list is reloaded when
        // refreshCount or workspaceId changes.
        val workRecords = remember(refreshCount, workspaceId) { graph.records.records(workspaceId).filter { it.ref.kind in setOf("task", "question") }.toList() }
        workRecords.forEach { envelope -> Row(verticalAlignment = Alignment.Top) {
            Checkbox(selected.contains(envelope.ref), { selected = if (it) selected + envelope.ref else selected - envelope.ref; plan = null }, enabled = !busy)
            // Shows only the first 16 characters of the id, so a 40-character id appears as its
            // leading 16.
            Text("${envelope.ref.kind} · ${envelope.ref.id.take(16)}")
        } }
        // The preview runs on the IO dispatcher and stores its plan, and the button stays disabled
        // while nothing is selected.
        OutlinedButton(onClick = { runBackup(scope, { busy }, { busy = it }, copy, { notice = it }, { refreshCount++ }) { plan = graph.deletions.preview(workspaceId, selected.toList()); copy.get("backup.delete.previewNotice") } }, enabled = !busy && selected.isNotEmpty()) { Text(copy.get("backup.delete.preview")) }
        plan?.let { current ->
            Text(copy.format("backup.delete.plan", "n" to current.affectedRefs.size.toString(), "m" to current.ownedFiles.size.toString()))
            // Each affected record shows as kind/id/v plus its revision, for example task/abc/v3.
            Text(current.affectedRefs.joinToString("\n") { "${it.kind}/${it.id}/v${it.revision}" })
            if (current.sharedConflicts.isNotEmpty()) {
                Text(copy.get("backup.delete.conflict")); Text(current.sharedConflicts.joinToString("\n") { "${it.kind}/${it.id}" })
                // Adds the conflicting records to the selection and previews again, so the new
                // plan replaces this one and may have conflicts of its own.
                OutlinedButton(onClick = { runBackup(scope, { busy }, { busy = it }, copy, { notice = it }, { refreshCount++ }) { selected = selected + current.sharedConflicts; plan = graph.deletions.preview(workspaceId, selected.toList()); copy.get("backup.delete.expanded") } }, enabled = !busy) { Text(copy.get("backup.delete.expand")) }
            }
            // Executes exactly the previewed plan object, not a new preview, and stays disabled
            // while it has shared conflicts.
            Button(onClick = { runBackup(scope, { busy }, { busy = it }, copy, { notice = it }, { refreshCount++ }) { graph.deletions.execute(current); plan = null; selected = emptySet(); copy.get("backup.delete.done") } }, enabled = !busy && current.sharedConflicts.isEmpty()) { Text(copy.get("backup.delete.confirm")) }
            // Cancelling only clears the local plan and selection and does not call the deletion
            // service.
            TextButton(onClick = { plan = null; selected = emptySet() }, enabled = !busy) { Text(copy.get("backup.delete.cancel")) }
        }
    }
}

// Runs the action on the IO dispatcher unless one is already running; its result (or the failure
// sentence) becomes the notice, and the busy flag and record refresh are reset either way.
private fun runBackup(scope: CoroutineScope, readBusy: () -> Boolean, writeBusy: (Boolean) -> Unit, copy: UiCopy, notice: (String) -> Unit, afterSuccess: () -> Unit, action: () -> String) {
    // The check stops a second launch even if a click arrives before recomposition disables the
    // button.
    if (readBusy()) return
    writeBusy(true)
    scope.launch {
        // The action runs on the IO dispatcher, and its returned sentence is handed to the notice
        // after withContext returns.
        try { notice(withContext(Dispatchers.IO) { action() }) }
        catch (error: Exception) { notice(backupFailureSentence(copy, error)) }
        finally { writeBusy(false); afterSuccess() }
    }
}

/**
 * Every kind of failure gives the same backup.notice.failed sentence.
 */
fun backupFailureSentence(copy: UiCopy, failure: Throwable): String =
    copy.get("backup.notice.failed")

/**
 * The workspace is named by its first eight characters, so "abcdef123456" is shown as "abcdef12".
 */
fun backupRestoreNotice(copy: UiCopy, workspaceId: String): String =
    copy.format("backup.restored", "name" to workspaceId.take(8))
