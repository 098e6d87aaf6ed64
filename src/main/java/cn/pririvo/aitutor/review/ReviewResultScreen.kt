package cn.pririvo.aitutor.review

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.review.ReviewHistory
import cn.pririvo.aitutor.core.review.ReviewScope
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.learning.LearningScreen
import cn.pririvo.aitutor.learning.LearningViewModel
import cn.pririvo.aitutor.learning.MessageCard
import cn.pririvo.aitutor.navigation.ScreenActionFallback
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.practice.AssessmentScreen
import cn.pririvo.aitutor.practice.SubmissionScreen
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun ReviewResultScreen(
    graph: AppGraph, workspaceId: String, taskId: String, coordinator: TeachingCoordinator,
    onCapture: (RecordRef) -> Unit, onExport: (AssetRef) -> Unit, onConfigureModel: (() -> Unit)? = null, onBack: () -> Unit,
) {
    val copy = graph.uiCopy
    val owner = graph.learningViewModels
    // The key includes workspace and task, so each task gets its own LearningViewModel in the
    // graph's store; the factory ignores modelClass and always builds LearningViewModel.
    val learning = remember(owner, workspaceId, taskId) { ViewModelProvider(owner, object : ViewModelProvider.Factory { @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = LearningViewModel(graph, workspaceId, coordinator) as T }).get("review-$workspaceId-$taskId", LearningViewModel::class.java) }
    val state by learning.state.collectAsState()
    // Keyed on taskId, so these saved flags reset when a different task is shown.
    var showSummary by rememberSaveable(taskId) { mutableStateOf(false) }
    // Holds the RecordRef as a JSON string so rememberSaveable can keep it across recreation; it
    // is decoded again wherever it is used.
    var session by rememberSaveable(taskId) { mutableStateOf<String?>(null) }
    var nextAssessment by rememberSaveable(taskId) { mutableStateOf<String?>(null) }
    var records by remember { mutableStateOf<List<RecordEnvelope>>(emptyList()) }
    // Wait until the model is idle before continuing the task.
    LaunchedEffect(taskId) { while (learning.state.value.busy) delay(50); learning.continueTask(taskId) }
    // Records are reloaded on the IO dispatcher whenever the model turns idle or the view
    // switches, and never while it is busy.
    LaunchedEffect(state.busy, showSummary, session, nextAssessment) { if (!state.busy) records = withContext(Dispatchers.IO) { graph.records.records(workspaceId, false).toList() } }
    // singleOrNull yields null for zero or several matching packs, and then no practice sets are
    // listed.
    val pack = records.singleOrNull { it.taskId == taskId && it.ref.kind == "review-pack" }
    val actions: @Composable () -> Unit = {
        TextButton(onClick = { showSummary = !showSummary }, enabled = records.any { it.taskId == taskId && it.ref.kind == "review-pack" } && !state.busy) { Text(copy.get(if (showSummary) "review.result.summaryTab" else "review.result.papers")) }
    }
    when {
        // The order matters: an open assessment wins over the submission, so clearing
        // nextAssessment returns to the submission while session is still set.
        nextAssessment != null -> AssessmentScreen(graph, workspaceId, checkNotNull(nextAssessment), coordinator, onConfigureModel, { nextAssessment = null })
        session != null -> {
            val captured = Json.decodeFromString<RecordRef>(checkNotNull(session))
            SubmissionScreen(graph, workspaceId, captured, coordinator, { onCapture(Json.decodeFromString<RecordRef>(checkNotNull(session))) }, { session = null }, { nextAssessment = it })
        }
        else -> Column(Modifier.fillMaxSize()) {
            ScreenChrome(copy.get("review.result.title"), onBack = onBack, actions = { actions() })
            ScreenTitle(copy.get("review.result.title"), null)
            Row(verticalAlignment = Alignment.Top) { OutlinedButton(onBack, enabled = !state.busy) { Text(copy.get("review.backToScope")) }; ScreenActionFallback(actions) }
            if (!showSummary) Box(Modifier.weight(1f)) { LearningScreen(learning, onExport = onExport, onConfigureModel = onConfigureModel, showChrome = false) }
            else Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // single throws if the task has no summary record or more than one.
                val summary = records.single { it.ref.kind == "review-summary" && it.taskId == taskId }
                val names = summary.payload["knowledgeNames"]?.jsonObject.orEmpty()
                Text(copy.format("review.result.summary", "n" to summary.payload["questionCount"].toString(), "m" to summary.payload["attemptCount"].toString()))
                if (CorrectionState.affected(records).contains(summary.ref)) Text(copy.get("review.result.recheck"))
                Text(summary.payload.getValue("notice").jsonPrimitive.content)
                val planScope = Json.decodeFromJsonElement<ReviewScope>(summary.payload.getValue("scope"))
                // The scope's end is moved to at least one day from now.
                val evidenceScope = planScope.copy(toExclusive = maxOf(OffsetDateTime.parse(planScope.toExclusive), OffsetDateTime.now().plusDays(1)).toString())
                val plan = ReviewHistory.summarize(evidenceScope, records, summary.payload["subjectAliases"]?.let { Json.decodeFromJsonElement<Map<String, String>>(it) } ?: emptyMap())
                Text(copy.get("review.result.evidence"))
                if (plan.getValue("needsReviewRefs").jsonArray.isNotEmpty()) Text(copy.get("review.result.excluded"))
                plan.getValue("states").jsonObject.forEach { (id, value) ->
                    val item = value.jsonObject; val level = item.getValue("level").jsonPrimitive.content
                    // Any level not listed, including a missing match, is shown as unstarted.
                    val key = when (level) { "EXPLAINED" -> "review.result.level.explained"; "CONSOLIDATED" -> "review.result.level.consolidated"; "ASSISTED" -> "review.result.level.assisted"; "INDEPENDENT" -> "review.result.level.independent"; else -> "review.result.level.unstarted" }
                    Text(copy.format("review.result.row", "name" to (names[id]?.jsonPrimitive?.content ?: copy.get("review.result.unknownKnowledge")), "level" to copy.get(key), "n" to item.getValue("evidenceRefs").jsonArray.size.toString()))
                }
                Text(copy.get("review.result.practiceNote"))
                // Ends the summary column early when there is no pack or it has no
                // practiceSetRefs.
                val papers = pack?.payload?.get("practiceSetRefs")?.jsonArray ?: return@Column
                papers.forEachIndexed { index, paperRef ->
                    val paper = records.single { Json.encodeToJsonElement(it.ref) == paperRef }
                    // Sets are numbered from 1 for display, while setIndex in coverage is 0-based.
                    Text(copy.format("review.result.setIndex", "n" to (index + 1).toString()), style = MaterialTheme.typography.titleLarge)
                    // Only numeric setIndex values match; a string "0" would not equal
                    // JsonPrimitive(0).
                    val coverage = pack.payload.getValue("coverage").jsonArray.map { it.jsonObject }.filter { it["setIndex"] == JsonPrimitive(index) }
                    val knowledge = coverage.flatMap { it.getValue("knowledgeIds").jsonArray }.distinct().map { names[it.jsonPrimitive.content]?.jsonPrimitive?.content ?: copy.get("review.result.unknownKnowledge") }
                    // Minutes add up over every coverage entry for this set, e.g. entries of 10
                    // and 15 give 25.
                    val minutes = coverage.sumOf { it.getValue("estimatedMinutes").jsonPrimitive.int }
                    Text(copy.format("review.result.coverage", "names" to knowledge.joinToString("、"), "n" to minutes.toString()))
                    Text(coverage.map { it.getValue("variation").jsonPrimitive.content }.distinct().joinToString("、"))
                    paper.payload.getValue("items").jsonArray.forEach { itemRef ->
                        val item = records.single { Json.encodeToJsonElement(it.ref) == itemRef }
                        // The card renders "blocks", so the stem is copied in under that key on a
                        // local copy of the record.
                        MessageCard(graph.uiCopy, graph, workspaceId, item.copy(payload = JsonObject(item.payload + ("blocks" to item.payload.getValue("stem")))), {})
                        // Setting session switches this screen to SubmissionScreen for that item.
                        OutlinedButton({ session = Json.encodeToString(item.ref) }) { Text(copy.get("review.result.action")) }
                    }
                }
            }
        }
    }
}
