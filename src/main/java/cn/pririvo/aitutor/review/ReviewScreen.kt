package cn.pririvo.aitutor.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.exam.ExamScope
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.review.ReviewService
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.profile.gradeDottedName
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private const val REVIEW_SETS = 3
private const val ALL_HISTORY_FROM = "1000-01-01T00:00:00+00:00"
private const val ALL_HISTORY_TO = "9999-12-31T00:00:00+00:00"

private val KnowledgePage = ReviewPage("review.tab.knowledge", "review-tab-knowledge")
private val ExamPage = ReviewPage("exam.title", "exam-tab")

// Shown until the first load finishes (or when it fails).
private val EMPTY = ReviewData(emptyMap(), emptyMap(), emptyList(), emptyList(), emptyMap(), 0, emptyMap(), emptyMap(), emptyMap(), LocalDate.now())

@Composable
fun ReviewScreen(graph: AppGraph, workspaceId: String, onCapture: (RecordRef) -> Unit, onExport: (AssetRef) -> Unit, coordinator: TeachingCoordinator = remember(workspaceId) { graph.teaching(workspaceId) }, onExam: (studentSolutionId: String) -> Unit = {}) {
    // Rebuilt when the workspace or coordinator changes; examService is rebuilt along with it.
    val service = remember(workspaceId, coordinator) { ReviewService(graph.records, coordinator) }
    val examService = remember(workspaceId, service) { ExamService(graph.records, service) }
    val copy = remember(graph) { graph.uiCopy }
    var captureScope by rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    var tab by rememberSaveable(workspaceId) { mutableStateOf(KnowledgePage.tag) }
    var knowledgeSubject by rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    var examSubject by rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    // Stored as the ExamScope name so it can be saved.
    var examScope by rememberSaveable(workspaceId) { mutableStateOf("ALL_KNOWLEDGE") }
    // Defaults to the smallest allowed question count.
    var questionCount by rememberSaveable(workspaceId) { mutableStateOf(ExamService.QUESTION_COUNTS.min()) }
    // Plain remember, so busy and notice reset after process recreation while tab and picks
    // survive.
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableStateOf(0) }
    // Keyed on workspaceId so another workspace's data is never shown; EMPTY fills in until its
    // load completes.
    var data by remember(workspaceId) { mutableStateOf<ReviewData?>(null) }
    val scope = rememberCoroutineScope()
    val reviewData = data ?: EMPTY
    // Keyed on retry so bumping it reloads. Cancellation is rethrown so leaving the screen or
    // switching workspace doesn't show the load-failed notice; any other failure keeps the
    // previous data.
    LaunchedEffect(workspaceId, retry) { try { data = loadReviewData(graph, workspaceId, service) } catch (error: CancellationException) { throw error } catch (_: Exception) { notice = copy["review.notice.loadFailed"] } }
    // An active capture replaces the whole screen and returns early. Exiting bumps retry so due
    // items and continues reflect the finished session.
    captureScope?.let { activity -> ReviewResultScreen(graph, workspaceId, activity, coordinator, onCapture, onExport, onExit = { captureScope = null; retry += 1 }); return }
    val reviewGrade = reviewData.grade
    ScreenChrome(
        title = copy[if (tab == ExamPage.tag) "exam.title" else "review.title"],
        subtitle = reviewGrade?.let { grade ->
            if (tab == ExamPage.tag) gradeDottedName(copy, grade.stage, grade.grade)
            else reviewSubtitle(copy, grade, reviewData.due.size)
        },
        null,
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ReviewTabs(copy, tab) { tab = it }
        if (tab == ExamPage.tag) {
            // No entry for the selected subject counts as a range size of 0.
            val range = reviewData.examRange[examSubject]
            ExamTab(
                copy,
                reviewData.subjects,
                examSubject,
                ExamScope.valueOf(examScope),
                questionCount,
                range?.size ?: 0,
                reviewData.unmasteredCountIn(examSubject),
                busy,
                { examSubject = it },
                { examScope = it.name },
                { questionCount = it },
                {
                    // Set before launching so the buttons are disabled and a second tap can't
                    // start a parallel generation.
                    busy = true
                    notice = null
                    scope.launch {
                        try {
                            val target = examService.generate(workspaceId, examSubject, ExamScope.valueOf(examScope), questionCount)
                            onExam(target.envelope.taskId)
                        } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                            // Every non-cancellation failure from generate reports the same
                            // no-knowledge notice.
                            notice = copy["exam.notice.noKnowledge"]
                        } finally {
                            // Runs on success, failure and cancellation alike, so the buttons
                            // never stay disabled.
                            busy = false
                        }
                    }
                },
            )
        } else {
            KnowledgeTab(
                copy,
                reviewData,
                knowledgeSubject,
                { knowledgeSubject = it },
                busy,
                {
                    busy = true
                    notice = null
                    scope.launch {
                        try {
                            // A non-null result swaps in the capture screen on the next
                            // recomposition.
                            captureScope = service.start(workspaceId, reviewData, knowledgeSubject)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            notice = copy["review.notice.refreshFailed"]
                            // The start may have failed on stale reviewData, so a reload is forced
                            // alongside the notice.
                            retry += 1
                        } finally {
                            busy = false
                        }
                    }
                },
            )
        }
        notice?.let { Text(it, modifier = Modifier.testTag("review-notice"), style = MaterialTheme.typography.bodySmall) }
        // The task id in the tag keeps each continue button distinct; taps are ignored while busy.
        reviewData.continues.forEach { envelope -> OutlinedButton(onClick = { captureScope = envelope.taskId }, modifier = Modifier.testTag("review-continue-${envelope.taskId}"), enabled = !busy) { Text(copy["empty.action.createSession"]) } }
    }
}
