/*
 * Shows a target record, lets the user type and confirm a submission for it, lists the confirmed
 * submissions that belong to that target, and offers assessment and, for practice items, revealing
 * the answer. Records are loaded on the IO dispatcher whenever workspaceId or the refresh counter
 * changes. Every write goes through action, which holds the shared busy flag and bumps refresh
 * afterwards so the list reloads. assess links a submission to the target's task when it cannot
 * yet be graded, then submits it and hands the assessment to assessResult on the main thread.
 */
package cn.pririvo.aitutor.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.practice.AssessmentService
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.learning.MessageCard
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

@Composable
fun SubmissionScreen(
    graph: AppGraph,
    workspaceId: String,
    targetRef: RecordRef,
    coordinator: TeachingCoordinator,
    onCapture: () -> Unit,
    onBack: () -> Unit,
    onAssessment: (String) -> Unit,
) {
    val uiCopy = graph.uiCopy
    // Keyed on targetRef.id, so the draft survives recreation but starts empty again when a
    // different target is shown.
    val input = rememberSaveable(targetRef.id) { mutableStateOf("") }
    val items = remember { mutableStateOf<List<RecordEnvelope>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Reload counter: it is a LaunchedEffect key, so each increment made by action reruns
    // loadSubmissionRecords.
    val refresh = remember { mutableIntStateOf(0) }
    val practiceResult = remember { mutableStateOf<RecordEnvelope?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(workspaceId, refresh.intValue) {
        items.value = withContext(Dispatchers.IO) { loadSubmissionRecords(graph, workspaceId) }
    }
    // Null until records load, when no record has this ref, or when several do (singleOrNull),
    // which disables confirm and answer.
    val target = items.value.singleOrNull { it.ref == targetRef }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenChrome(uiCopy.get("practice.title.submission"), null, onBack)
        ScreenTitle(uiCopy.get("practice.title.submission"), null)
        target?.let {
            // Practice items get a payload copy whose "blocks" entry is their "stem" so
            // MessageCard renders the stem; getValue throws if the payload has no "stem" key.
            MessageCard(graph.uiCopy, graph, workspaceId, if (it.ref.kind == "practice-item") it.copy(payload = JsonObject(it.payload + ("blocks" to it.payload.getValue("stem")))) else it) {}
        }
        OutlinedTextField(input.value, { value -> input.value = value }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text(uiCopy.get("practice.submission.steps")) }, minLines = 3)
        Button({
            // The text is read at click time so the launched block saves exactly what was
            // confirmed, whatever is typed afterwards.
            val raw = input.value
            action(scope, busy, uiCopy, notice, refresh) {
                saveSubmission(workspaceId, target, graph, items, targetRef, raw, uiCopy, input, notice)
            }
        }, enabled = !busy.value && input.value.isNotBlank() && target != null) {
            Text(uiCopy.get("practice.submission.confirm"))
        }
        OutlinedButton(onCapture, enabled = !busy.value) {
            Text(uiCopy.get("practice.submission.capture"))
        }
        // Keeps confirmed submissions whose targetRef is either absent or equal to this target
        // encoded as JSON, so untargeted submissions are listed too.
        items.value.filter { it.ref.kind == "submission" && it.payload["confirmed"] == JsonPrimitive(true) && (it.payload["targetRef"] == null || it.payload["targetRef"] == Json.encodeToJsonElement(targetRef)) }.forEach { saved ->
            MessageCard(graph.uiCopy, graph, workspaceId, saved) {}
            OutlinedButton({
                assess(graph, workspaceId, targetRef, target, coordinator, onAssessment, uiCopy, notice, scope, busy, refresh, saved.ref)
            }, Modifier.testTag("assess-${saved.ref.id}-${saved.ref.revision}"), enabled = !busy.value) {
                Text(uiCopy.get("practice.submission.assess"))
            }
        }
        if (targetRef.kind == "practice-item") {
            OutlinedButton({
                action(scope, busy, uiCopy, notice, refresh) { exposeAnswer(target, graph, workspaceId, targetRef, practiceResult) }
            }, enabled = !busy.value && target != null) { Text(uiCopy.get("practice.submission.answer")) }
        }
        practiceResult.value?.let { MessageCard(graph.uiCopy, graph, workspaceId, it) {} }
        notice.value?.let { Text(it) }
        if (busy.value) Text(uiCopy.get("practice.submission.busy"))
        OutlinedButton(onBack, enabled = !busy.value) { Text(uiCopy.get("practice.backToPractice")) }
    }
}

// Runs the block on the IO dispatcher; failures become a notice, and records are reloaded afterwards.
private fun action(scope: CoroutineScope, busy: MutableState<Boolean>, copy: UiCopy, notice: MutableState<String?>, refresh: MutableIntState, block: suspend () -> Unit) {
    // A click while another action runs is ignored; busy is set before launching, so the buttons
    // disable on the next recomposition.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other failure only sets a notice; a later success does not clear it here.
            notice.value = copy.get("practice.notice.failed")
        } finally {
            busy.value = false
            refresh.intValue = refresh.intValue + 1
        }
    }
}

private fun assess(
    graph: AppGraph,
    workspaceId: String,
    targetRef: RecordRef,
    target: RecordEnvelope?,
    coordinator: TeachingCoordinator,
    onAssessment: (String) -> Unit,
    copy: UiCopy,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    submission: RecordRef,
) {
    action(scope, busy, copy, notice, refresh) {
        val linker = SubmissionLinker(graph.records)
        // Ungradeable submissions are linked to the target's taskId first; a null target or taskId
        // makes requireNotNull throw, which action turns into the failure notice.
        val answer = if (!linker.canGrade(workspaceId, submission, targetRef)) {
            linker.link(workspaceId, submission, requireNotNull(target?.taskId), targetRef)
        } else {
            submission
        }
        // Either the original submission ref or the one returned by link is what gets assessed.
        val assessment = AssessmentService(graph.records, coordinator).submit(workspaceId, targetRef, answer)
        // assessResult runs on Main because it receives the onAssessment callback and the notice
        // state, which belong to the UI.
        withContext(Dispatchers.Main) { assessResult(assessment, onAssessment, copy, notice) }
    }
}
