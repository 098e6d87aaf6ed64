/*
 * Compose screens for viewing saved task history and importing older local records.
 * ServiceHistoryPage lists `state.history`. Tapping a card calls `load`, which records the chosen
 * task and fetches its detail on the IO dispatcher. A dialog then shows that detail's renders,
 * deliveries and an exam-continuation button. The selected, detail, error and busy values live in
 * `MutableState` holders so that `load`, `shareRenderImage` and `retryAndReload` can write them
 * from coroutines after composition. LegacyHistoryPage reads legacy records once, lets the user
 * tick records by a `workspace:id` key and give consent, and passes the chosen records to the view
 * model's `importLegacy`.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the history list and, on top of it, the study-records dialog and the task-detail dialog.
 * Each dialog is driven by its own local state. `onLocal` runs when the local-history link is
 * tapped, and `onContinueExam` runs after an exam is reopened.
 */
@Composable
fun ServiceHistoryPage(
    state: ServiceUiState,
    graph: ServiceGraph,
    onLocal: () -> Unit,
    onContinueExam: () -> Unit,
) {
    val copy = LocalUiCopy.current
    // Each value is kept both as a `MutableState` holder and as a delegated var. The composable
    // reads the var, while the holder object is handed to `load` and the helpers so they can
    // update the same state from a coroutine.
    val selectedState = remember { mutableStateOf<HistoryTask?>(null) }
    var selectedTask by selectedState
    val detailState = remember { mutableStateOf<TaskDetail?>(null) }
    var detail by detailState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var showingStudyRecords by remember { mutableStateOf(false) }

    // Binds this composition's scope and state holders once, so cards and the reload button only
    // supply the task.
    fun load(task: HistoryTask) = load(scope, selectedState, detailState, errorState, busyState, copy, graph, task)

    ServicePage {
        Text(copy["service.history.title"], style = MaterialTheme.typography.headlineSmall)
        Text(copy["service.history.readOnlyExplanation"], style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { showingStudyRecords = true }, modifier = Modifier.fillMaxWidth()) {
            Text(copy["service.history.studyRecords"])
        }
        OutlinedButton(onClick = onLocal, modifier = Modifier.fillMaxWidth()) { Text(copy["service.history.localHistoryLink"]) }
        // With an empty history only the empty message appears, because the `forEach` below then
        // draws nothing.
        if (state.history.isEmpty()) ServiceEmpty(copy["service.history.empty"])
        state.history.forEach { task ->
            OutlinedCard(onClick = { load(task) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first 160 characters are previewed, and a blank `original` falls
                    // back to the generic task title.
                    Text(task.original.take(160).ifBlank { copy["service.history.taskTitle"] }, style = MaterialTheme.typography.bodyLarge)
                    Text(task.createdAt, style = MaterialTheme.typography.labelSmall)
                    Text(task.status, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }

    if (showingStudyRecords) {
        // The trailing lambda only clears the flag, so the dialog disappears on the next
        // recomposition.
        StudyRecordsDialog(graph.api, state.session?.profileId.orEmpty()) { showingStudyRecords = false }
    }

    // Copying into a local val allows the smart cast to non-null. The dialog callbacks also
    // capture this task rather than rereading `selectedTask`.
    val task = selectedTask
    if (task != null) {
        AlertDialog(
            onDismissRequest = { selectedTask = null },
            confirmButton = { TextButton(onClick = { selectedTask = null }) { Text(copy.get("service.common.close")) } },
            dismissButton = { TextButton(onClick = { load(task) }, enabled = !busy) { Text(copy.get("service.history.reload")) } },
            title = { Text(copy["service.history.savedProcess"]) },
            text = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 620.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // While `load` is running, `detail` is null, so only the spinner and any error
                    // appear above the original question.
                    if (busy) CircularProgressIndicator()
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The continue button appears only once detail has loaded and
                    // `openExamPaper()` returns a paper. Clicking it asks the view model to open
                    // the exam, closes the dialog, then calls `onContinueExam`. It is disabled
                    // while the view model is busy or a learning request is open.
                    if (detail?.openExamPaper() != null) {
                        OutlinedButton(
                            onClick = {
                                graph.viewModel.openExam(task)
                                selectedTask = null
                                onContinueExam()
                            },
                            enabled = !state.busy && !state.learningRequestOpen,
                            modifier = Modifier.fillMaxWidth(),
                            content = ServiceHistoryLabels.continueButtonLabel,
                        )
                    }
                    // Each render's state string maps to a status label, and any unlisted state
                    // shows an empty status.
                    detail?.renders.orEmpty().forEach { render ->
                        val status = when (render.state) {
                            "READY" -> copy["service.history.imageReady"]
                            "PENDING_RENDER" -> copy["service.history.imageQueued"]
                            "RENDERING" -> copy["service.history.imageRendering"]
                            "RENDER_FAILED" -> copy["service.history.imageFailed"]
                            else -> ""
                        }
                        Text(copy.format("service.history.imageStatus", "status" to status), style = MaterialTheme.typography.bodySmall)
                        // Download is offered only for READY renders and is disabled while another
                        // operation holds `busy`.
                        if (render.state == "READY") {
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        shareRenderImage(context, copy, busyState, errorState, graph, render)
                                    }
                                },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(copy["service.history.imageDownload"])
                            }
                        }
                        // Matches any state containing FAILED, such as RENDER_FAILED. Unlike
                        // download, this button does not check `busy`.
                        if (render.state.contains("FAILED")) {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // `retryAndReload` receives the task, the render, the
                                        // scope and all four state holders that `load` also uses.
                                        retryAndReload(
                                            task,
                                            copy,
                                            graph,
                                            render,
                                            scope,
                                            selectedState,
                                            detailState,
                                            errorState,
                                            busyState,
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(copy.get("service.history.imageRetry"))
                            }
                        }
                    }
                    // The task's own question is always shown after the render list, followed by
                    // one section per delivery.
                    ServiceRichText(task.original)
                    detail?.deliveries.orEmpty().forEach { delivery ->
                        HorizontalDivider()
                        // A delivered question is shown only when it is non-blank and differs from
                        // the task's original, so the same text is not printed twice.
                        if (delivery.original.isNotBlank() && delivery.original != task.original) {
                            Text(copy["service.history.deliveredQuestion"], style = MaterialTheme.typography.labelLarge)
                            ServiceRichText(delivery.original)
                        }
                        if (delivery.attempt.isNotBlank()) {
                            Text(copy["service.history.ownAnswer"], style = MaterialTheme.typography.labelLarge)
                            ServiceRichText(delivery.attempt)
                        }
                        // `graph.api` is passed along with the delivery's content and text.
                        ServiceVerifiedContent(delivery.content, delivery.text, graph.api)
                        Text(delivery.createdAt, style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
        )
    }
}

/**
 * Starts a detail fetch for `task` and writes the outcome into the shared holders. `selected` is
 * set before launching, and the coroutine later compares it with `==` to decide whether its result
 * still applies.
 */
internal fun load(
    scope: CoroutineScope,
    selected: MutableState<HistoryTask?>,
    detail: MutableState<TaskDetail?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    copy: UiCopy,
    graph: ServiceGraph,
    task: HistoryTask,
) {
        // The previous detail and error are cleared synchronously, so a reload or a different task
        // never briefly shows old content. `busy` is raised before the coroutine starts.
        selected.value = task
        detail.value = null
        error.value = null
        busy.value = true
        scope.launch {
            try {
                // The detail is read on the IO dispatcher, and the result is applied back on the
                // scope's own dispatcher.
                val loaded = withContext(Dispatchers.IO) { loadTaskDetail(graph, task) }
                // If the user closed the dialog (`selected` is null) or picked another task
                // meanwhile, this result is dropped. For example, a slow fetch for task A cannot
                // overwrite task B's dialog.
                if (selected.value == task) detail.value = loaded
            } catch (e: Exception) {
                // The failure text comes from `serviceErrorMessage`, with the readFailed text
                // passed as its fallback. It is written only for the still-selected task.
                if (selected.value == task) error.value = serviceErrorMessage(copy, e, copy.get("service.history.readFailed"))
            } finally {
                // `busy` is lowered only by the load whose task is still selected, so a newer
                // load's spinner is not cleared by an older one.
                if (selected.value == task) busy.value = false
            }
        }
    }

/**
 * Screen that lists legacy records for read-only preview and lets the user import a ticked subset
 * with explicit consent. Import feedback comes from the view model's shared state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegacyHistoryPage(graph: ServiceGraph, onBack: () -> Unit) {
    val copy = LocalUiCopy.current
    val scope = rememberCoroutineScope()
    val state by graph.viewModel.state.collectAsState()
    var records by remember { mutableStateOf(listOf<LegacyRecord>()) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var agree by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<LegacyRecord?>(null) }
    // `busy` starts true so the empty message stays hidden until the first read finishes.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // `LaunchedEffect(Unit)` runs once while this screen stays in composition. On failure the
    // exception is discarded, a generic message is shown, and `records` stays empty.
    LaunchedEffect(Unit) {
        try {
            records = withContext(Dispatchers.IO) { loadLegacyRecords(graph) }
        } catch (e: Exception) {
            error = copy.get("service.legacy.readFailed")
        } finally {
            busy = false
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text(copy["service.legacy.title"]) }, navigationIcon = { TextButton(onClick = onBack) { Text(copy.get("service.common.back")) } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(copy["service.legacy.description"], style = MaterialTheme.typography.bodyMedium)
            if (busy) CircularProgressIndicator()
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // View-model error and notice, such as those produced by `importLegacy`, appear
            // alongside this screen's own read error.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.notice?.let { Text(it) }
            if (records.isEmpty() && !busy) ServiceEmpty(copy["service.legacy.empty"])
            records.forEach { record ->
                val key = "${record.workspace}:${record.id}"
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            // Selection is an immutable set replaced on every toggle, which
                            // triggers recomposition.
                            Checkbox(checked = key in selected, onCheckedChange = {
                                selected = if (it) selected + key else selected - key
                            })
                            // The card shows only the first 140 characters, and the full text is
                            // available through the preview dialog.
                            Text(record.text.take(140), Modifier.weight(1f))
                        }
                        Text("${record.createdAt} · ${record.kind}", style = MaterialTheme.typography.labelSmall)
                        TextButton(onClick = { preview = record }) { Text(copy["service.legacy.viewOnly"]) }
                    }
                }
            }
            Acknowledgement(agree, { agree = it }, copy["service.legacy.importConsent"])
            // The records are filtered with the same key format as the checkboxes, and the consent
            // flag is passed along. The button needs a session, consent, at least one selection
            // and an idle view model. Its count label reads `selected.size`.
            Button(
                onClick = {
                    graph.viewModel.importLegacy(records.filter { "${it.workspace}:${it.id}" in selected }, agree)
                },
                enabled = state.session != null && agree && selected.isNotEmpty() && !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(copy.format("service.legacy.importSelected", "total" to selected.size.toString())) }
            // Explains why the import button stays disabled when there is no session.
            if (state.session == null) Text(copy["service.legacy.importAuthorization"], style = MaterialTheme.typography.bodySmall)
        }
    }
    // The preview dialog shows the whole record text in a scrollable column capped at 600dp, with
    // only a close action.
    preview?.let { record ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton(onClick = { preview = null }) { Text(copy.get("service.common.close")) } },
            title = { Text(copy["service.legacy.previewTitle"]) },
            text = { Column(Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState())) { ServiceRichText(record.text) } },
        )
    }
}
