/*
 * Shows the saved result of one exam and lets the user re-drill the knowledge behind the wrong
 * answers. On entry a LaunchedEffect loads one ResultLoaded bundle on the IO dispatcher through
 * ExamService and ExamSession. Until that bundle arrives the screen shows either a loading text or
 * the read-failure notice. Once it is loaded, ScoreBoard, the optional ReviewPlanRow, one
 * WrongCard per wrong question and the re-drill button all render from it. The notice and starting
 * flags are shared state: the screen sets them, then passes their MutableState holders to
 * redrillWrongKnowledge so its coroutine can update them too.
 */
package cn.pririvo.aitutor.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.exam.QuestionType
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.ui.UiIcons
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ALL_HISTORY_FROM = "1000-01-01T00:00:00+00:00"

private const val ALL_HISTORY_TO = "9999-12-31T00:00:00+00:00"

internal const val REVIEW_SETS = 3

/**
 * Ring diameter in dp at font scale 1. ScoreBoard multiplies it by the user's font scale.
 */
private const val RING_SIZE_DP = 80

/**
 * The saved result of one exam: the score ring with the right/wrong strip, the review-plan row,
 * a card per wrong question, and the re-drill action whose label embeds the wrong count.
 */
@Composable
fun ExamResultScreen(graph: AppGraph, workspaceId: String, examId: String, onOpenReview: (String) -> Unit, onBack: () -> Unit) {
    val copy = graph.uiCopy
    // Keyed on both ids, so a different exam gets a fresh session. The service is rebuilt only
    // when the workspace changes.
    val session = remember(workspaceId, examId) { ExamSession(graph.records, workspaceId, examId) }
    val service = remember(workspaceId) { ExamService(graph.records, graph.reviews(workspaceId)) }
    // Resets to null when either id changes, which brings back the loading text until the new load
    // finishes.
    var loaded by remember(workspaceId, examId) { mutableStateOf<ResultLoaded?>(null) }
    // Kept as a MutableState holder, not only a delegate, because redrillWrongKnowledge receives
    // the holder and writes to it from its coroutine. It has no keys, so it survives an exam
    // change.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // Held the same way as noticeState. It is set true when re-drill is tapped, which disables the
    // button.
    val startingState = remember { mutableStateOf(false) }
    var starting by startingState
    val scope = rememberCoroutineScope()

    // Restarts when either id changes, cancelling the previous load. CancellationException is
    // rethrown so a cancelled load ends quietly instead of showing as a read failure. Any other
    // exception leaves loaded null and puts the notice in place of the loading text.
    LaunchedEffect(workspaceId, examId) {
        try { loaded = withContext(Dispatchers.IO) { loadExamResult(service, workspaceId, examId, graph, session) } }
        catch (c: CancellationException) { throw c }
        catch (_: Exception) { notice = copy["exam.notice.resultReadFailed"] }
    }

    // Copied into a local val so the null checks below can smart-cast; the delegated var cannot be
    // smart-cast.
    val ready = loaded
    val result = ready?.result
    // Uses the generic exam title until data arrives. A null subject name is passed to
    // examResultTitle as an empty string.
    val title = if (ready == null) copy["exam.title"] else examResultTitle(copy, ready.subjectName.orEmpty())
    val subtitle = ready?.let { examResultSubtitle(copy, it.paper.questions.size, it.elapsedSeconds) }
    ScreenChrome(title, subtitle, onBack = onBack, titleTag = "exam-result-title")
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("exam-result-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(title, subtitle, titleTag = "exam-result-title")
        // Needs both the bundle and its result. With either missing the screen stays on the notice
        // if the load failed, and on the loading text otherwise.
        if (ready == null || result == null) {
            Text(text = notice ?: copy["exam.result.loading"])
        } else {
            val paper = ready.paper
            ScoreBoard(copy, paper, result)
            if (isInReviewPlan(ready.wrongKnowledge, ready.planned)) {
                ReviewPlanRow(copy, planDaysLabel(copy, ready.wrongKnowledge, ready.schedule, ready.now))
            }

            // Maps each question id to its display number. getValue throws for an absent id, so
            // wrongQuestions must return only questions of this paper.
            val numbers = remember(paper) { questionNumbers(paper.questions) }
            for (question in wrongQuestions(paper, result.wrongQuestionIds)) {
                WrongCard(copy, ready, result, question, numbers.getValue(question.id))
            }
            if (!result.graded) Text(text = copy["exam.result.ungraded"], modifier = Modifier.testTag("exam-result-ungraded"), color = MaterialTheme.colorScheme.error)

            HorizontalDivider()
            notice?.let { Text(text = it, modifier = Modifier.testTag("exam-result-notice"), color = MaterialTheme.colorScheme.error) }
            // Both flags change synchronously before the launch, so the button disables and any
            // old error disappears on the next frame.
            val redrill: () -> Unit = {
                starting = true
                notice = null
                scope.launch { redrillWrongKnowledge(paper, result, ready, copy, onOpenReview, graph, workspaceId, noticeState, startingState) }
            }
            // Disabled when there are no wrong questions, since there is nothing to re-drill. Also
            // disabled while starting is true, which blocks repeated taps.
            OutlinedButton(
                onClick = redrill,
                enabled = !starting && result.wrongQuestionIds.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("exam-redrill"),
            ) { Text(redrillLabel(copy, result.wrongQuestionIds.size)) }
        }
    }
}

/** The score ring plus the right/wrong strip and the per-type breakdown. */
@Composable
private fun ScoreBoard(copy: UiCopy, paper: ExamPaper, result: ExamResult) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // At font scale 1.3 this gives 104 dp, so the ring grows along with the enlarged score
        // text inside it.
        val ringSize = with(LocalDensity.current) { (RING_SIZE_DP * fontScale).dp }
        Box(contentAlignment = Alignment.Center) {
            // The ring always reflects result.total, even when the result is ungraded and the text
            // shows the pending label.
            CircularProgressIndicator(progress = { scoreRingFraction(result.total) }, modifier = Modifier.size(ringSize).testTag("exam-result-ring"))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = if (result.graded) copy.format("exam.result.score", "n" to result.total.toString()) else copy["exam.score.pending"],
                    modifier = Modifier.testTag("exam-result-score"),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Full marks are fixed at 100, whatever the paper's point total.
                Text(text = copy.format("exam.result.fullMarks", "n" to "100"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The right count is the number of marks minus the wrong count. For example, 10 marks
            // with 3 wrong ids give 7 right and 3 wrong.
            Text(
                text = wrongRightLabel(copy, result.marks.size - result.wrongQuestionIds.size, result.wrongQuestionIds.size),
                modifier = Modifier.testTag("exam-result-rightwrong"),
                style = MaterialTheme.typography.titleMedium,
            )
            Column(modifier = Modifier.testTag("exam-result-breakdown")) {
                // Walks the types in declaration order and skips those with no questions. For
                // example, two 5-point questions of one type give count 2 and points 10.
                for (type in QuestionType.entries) {
                    val questions = paper.questions.filter { it.type == type }
                    if (questions.isEmpty()) continue
                    val count = questions.size
                    val points = questions.sumOf { it.points }
                    Text(text = typeBreakdownLabel(copy, type, count, points), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Shown only when the wrong knowledge sits in the review plan. */
@Composable
private fun ReviewPlanRow(copy: UiCopy, days: String?) {
    Row(modifier = Modifier.fillMaxWidth().testTag("exam-result-plan"), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = UiIcons.check, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = copy["exam.result.plan"], style = MaterialTheme.typography.titleSmall)
            // Without a days label only the plan headline shows.
            days?.let { Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * The review card for one wrong question: number and points, the stem, your answer, the right
 * answer when there is one, the explanation — or the no-explanation note — the partial-credit note
 * when there is one, and a chip naming the question's knowledge points.
 */
@Composable
private fun WrongCard(copy: UiCopy, ready: ResultLoaded, result: ExamResult, question: ExamQuestion, number: Int) {
    // A question with no mark counts as 0 earned and has no explanation.
    val mark = result.marks[question.id]
    val earned = mark?.points ?: 0
    // A blank explanation is treated as missing, so the no-explanation text shows instead.
    val explanation = mark?.explanation?.takeIf { it.isNotBlank() }
    val point = ready.knowledge[question.id].orEmpty()
    // Each knowledge id without a known name is shown as the raw id.
    val names = point.map { ready.names[it] ?: it }

    Column(modifier = Modifier.fillMaxWidth().testTag("exam-result-explain-${question.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = questionNumberLabel(copy, number), style = MaterialTheme.typography.titleMedium)
            // The empty onClick makes the chip display-only. It compares the earned points with
            // the question's full points.
            AssistChip(onClick = {}, label = { Text(wrongCardBadge(copy, earned, question.points)) })
        }
        Text(text = question.stem, style = MaterialTheme.typography.bodyMedium)
        CardLabel(copy["exam.result.yourAnswer"])
        // A missing or blank answer shows the unanswered text.
        Text(text = result.answers[question.id]?.takeIf { it.isNotBlank() } ?: copy["exam.result.unanswered"], style = MaterialTheme.typography.bodyMedium)
        if (question.answer.isNotBlank()) {
            CardLabel(copy["exam.result.rightAnswer"])
            Text(text = question.answer, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        CardLabel(copy["exam.result.explanation"])
        Text(text = explanation ?: copy["exam.result.noExplanation"], style = MaterialTheme.typography.bodyMedium)
        // partialCreditNote returns null when no note applies, and then no highlighted box is
        // drawn.
        partialCreditNote(copy, question.type, earned, question.points)?.let {
            Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.errorContainer) {
                Text(text = it, modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (names.isNotEmpty()) AssistChip(onClick = {}, label = { Text(knowledgeLabel(copy, names)) })
    }
}

/**
 * Muted small heading used for each section inside a WrongCard.
 */
@Composable
private fun CardLabel(text: String) {
    Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}
