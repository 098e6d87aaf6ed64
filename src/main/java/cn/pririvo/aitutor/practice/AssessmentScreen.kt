/*
 * A Compose screen for one task's assessment. It gets a LearningViewModel scoped to the workspace
 * and task, waits until that model is idle and then resumes the task. It reloads every workspace
 * record on the IO dispatcher whenever busy, progress or the view toggle change. From those
 * records it takes the task's assessment record and decodes its issues, steps and linked
 * submission. A single toggle switches between the tutoring chat and a scrollable report, while
 * the selected page and issue survive recreation per task.
 */
package cn.pririvo.aitutor.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.capture.PhotoPageReview
import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.practice.AssessmentIssue
import cn.pririvo.aitutor.core.practice.AssessmentStep
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.learning.LearningScreen
import cn.pririvo.aitutor.learning.LearningViewModel
import cn.pririvo.aitutor.navigation.ScreenActionFallback
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Assessment screen for a task: shows either the tutoring chat or the saved assessment record.
 */
@Composable
fun AssessmentScreen(
    graph: AppGraph,
    workspaceId: String,
    taskId: String,
    coordinator: TeachingCoordinator,
    onConfigureModel: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    val uiCopy = graph.uiCopy
    // The composition's lifecycle owner must also be a ViewModelStoreOwner, or this cast throws.
    val owner = LocalLifecycleOwner.current as ViewModelStoreOwner
    // The store key includes both ids, so each task gets its own view model even though the
    // factory only receives workspaceId; a new task id also re-runs the lookup.
    val viewModel = remember(workspaceId, taskId, owner) { ViewModelProvider(
        owner,
        object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a LearningViewModel, which matches
            // the one class requested below.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LearningViewModel(
                graph,
                workspaceId,
                coordinator,
            ) as T
        },
    )["assessment-$workspaceId-$taskId", LearningViewModel::class.java] }
    val state by viewModel.state.collectAsState()
    // Keyed by taskId, so switching tasks resets to the chat view while a configuration change
    // keeps the current view.
    var showAssessment by rememberSaveable(taskId) { mutableStateOf(false) }
    // Not saved: the list is empty until the first load finishes, so the report shows the
    // not-saved text meanwhile.
    var records by remember { mutableStateOf<List<RecordEnvelope>>(emptyList()) }
    // Page and issue indices start at 0 and reset for each task.
    var selectedPage by rememberSaveable(taskId) { mutableIntStateOf(0) }
    var selectedIssue by rememberSaveable(taskId) { mutableIntStateOf(0) }
    LaunchedEffect(taskId) {
        // Polls every 50 ms until no run is in flight, then continues the task once; a new taskId
        // cancels the pending wait and starts over.
        while (viewModel.state.value.busy) { delay(50) }
        viewModel.continueTask(taskId)
    }
    // Reload repository records whenever the view model is idle.
    LaunchedEffect(state.busy, state.progress, showAssessment) {
        // Loads only when idle, so the end of a run (busy going from true to false) and each flip
        // of the view both refresh the records.
        if (!state.busy) records = withContext(Dispatchers.IO) {
            // currentOnly = false includes non-current records, which the submission lookup and
            // the correction check below search through.
            graph.records.records(workspaceId, currentOnly = false).toList()
        }
    }
    // singleOrNull yields null both when no assessment exists and when more than one matches the
    // task.
    val assessment = records.singleOrNull {
        it.taskId == taskId && it.ref.kind == "assessment"
    }
    // Empty when there is no assessment or no "issues" entry; a malformed entry makes decoding
    // throw.
    val issues = assessment?.payload?.get("issues")?.let {
        Json.decodeFromJsonElement<List<AssessmentIssue>>(it)
    }.orEmpty()
    // One lambda shared by the chrome actions and the fallback in the button row.
    val viewToggle: @Composable () -> Unit = {
        TextButton(
            onClick = { showAssessment = !showAssessment },
            modifier = Modifier.testTag("assessment-view-toggle"),
        ) {
            // The label names the other view: "view chat" while the report is shown.
            Text(uiCopy.get(if (showAssessment) {
                "practice.assessment.viewChat"
            } else {
                "practice.title.assessment"
            }))
        }
    }
    ScreenChrome(
        title = uiCopy.get("practice.title.assessment"),
        onBack = onBack,
        actions = { viewToggle() },
    )
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(uiCopy.get("practice.title.assessment"), null)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Leaving is blocked while a run is busy.
            OutlinedButton(
                onClick = onBack,
                enabled = !state.busy,
            ) { Text(uiCopy.get("practice.backToPractice")) }
            ScreenActionFallback(viewToggle)
        }
        // The assessment counts as stale when its ref is among those CorrectionState.affected
        // derives from the loaded records.
        val stale = CorrectionState.affected(records).contains(assessment?.ref)
        if (stale) {
            Text(uiCopy.get("practice.assessment.recheck"))
        }
        if (!showAssessment) {
            // weight(1f) gives the chat all height left below the title and buttons.
            Box(Modifier.weight(1f)) {
                // showTitle is false because ScreenTitle is already drawn above.
                LearningScreen(
                    viewModel,
                    onConfigureModel = onConfigureModel,
                    showTitle = false,
                )
            }
        } else {
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (assessment == null) {
                    Text(uiCopy.get("practice.assessment.notSaved"))
                } else {
                    // A missing status gives null, which falls to the correct-first text.
                    val status = assessment.payload["status"]?.jsonPrimitive?.content
                    // For example, "QUALITATIVE" maps to the qualitative text, and any value other
                    // than CORRECT or QUALITATIVE maps to correct-first.
                    Text(
                        uiCopy.get(when (status) {
                            "CORRECT" -> "practice.assessment.correct"
                            "QUALITATIVE" -> "practice.assessment.qualitative"
                            else -> "practice.assessment.correctFirst"
                        }),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // An UNKNOWN support status overrides the independent flag.
                    Text(
                        if (assessment.payload["supportStatus"] == JsonPrimitive("UNKNOWN")) {
                            uiCopy.get("practice.assessment.supportUnknown")
                        } else {
                            // Only a JSON true counts as independent; false or a missing key shows
                            // assisted.
                            uiCopy.get(
                                if (assessment.payload["independent"] == JsonPrimitive(true)) {
                                    "practice.assessment.independent"
                                } else {
                                    "practice.assessment.assisted"
                                },
                            )
                        },
                    )
                    // getValue throws if the payload lacks submissionRef.
                    val submissionRef = Json.decodeFromJsonElement<RecordRef>(
                        assessment.payload.getValue("submissionRef"),
                    )
                    // The submission is matched by ref equality against the loaded records; when
                    // none is found, pages is empty.
                    val submission = records.singleOrNull { it.ref == submissionRef }
                    val pages = submission?.payload?.get("pages")?.let {
                        Json.decodeFromJsonElement<List<PhotoPage>>(it)
                    }.orEmpty()
                    // A region is highlighted only if the selected issue sits on the shown page
                    // and has exactly four values. For example, issue 1 on page 2 while page 0 is
                    // shown passes null.
                    PhotoPageReview(
                        graph.photos,
                        uiCopy,
                        workspaceId,
                        pages,
                        selectedPage,
                        { selectedPage = it },
                        issues.getOrNull(selectedIssue)?.takeIf { item ->
                            item.page == selectedPage && item.region.size == 4
                        }?.region,
                    )
                    // steps is required; a missing key throws.
                    val steps = assessment.payload.getValue("steps").jsonArray.map {
                        Json.decodeFromJsonElement<AssessmentStep>(it)
                    }
                    for (step in steps) {
                        // Each step shows its span id and evidence, with advice on the next line.
                        Text("${step.spanId}：${step.evidence}\n${step.advice}")
                    }
                    // Clicking an issue also jumps to its page, so the region check above passes
                    // and the area is highlighted.
                    issues.forEachIndexed { index, issue ->
                        OutlinedButton(onClick = {
                            selectedIssue = index
                            selectedPage = issue.page
                        }) {
                            // The label is the locate text, followed by the consequence text
                            // naming the step it stems from, or the key text when consequenceOf is
                            // null.
                            Text(
                                "${uiCopy.format("practice.assessment.locate", "step" to issue.spanId)}${issue.consequenceOf?.let {
                                    uiCopy.format("practice.assessment.consequence", "step" to it)
                                } ?: uiCopy.get("practice.assessment.key")}",
                            )
                        }
                        // Evidence, reason and the prefixed advice appear on separate lines under
                        // each issue button.
                        Text("${issue.evidence}\n${issue.reason}\n${uiCopy.get("practice.assessment.advicePrefix")}${issue.advice}")
                    }
                }
            }
        }
    }
}
