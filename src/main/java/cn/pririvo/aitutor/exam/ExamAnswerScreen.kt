/*
 * Keeps the paper, the typed answers and a small navigation state in remembered Compose state. A
 * background read fills the paper and its submissions; each choice or fill change is saved as a
 * whole answer map under a mutex; and the three nullable refs solving, capture and saved decide
 * which sub-screen replaces the paper. Submitting grades on the IO dispatcher, builds the result
 * locally, records it, and only then navigates.
 */
package cn.pririvo.aitutor.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.capture.CaptureScreen
import cn.pririvo.aitutor.capture.SavedCaptureScreen
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.exam.QuestionType
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.practice.SubmissionScreen
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Answering one frozen exam: choice and fill answers are saved as they are given, a solution is
 * written on the submission screen against the question's own record, and submitting grades the
 * whole paper, records the result and hands the exam id to [onResult].
 */
@Composable
fun ExamAnswerScreen(graph: AppGraph, workspaceId: String, examId: String, onResult: (String) -> Unit, onBack: () -> Unit) {
    val copy = graph.uiCopy
    // Keyed on workspace and exam, so opening another exam builds a new session; notice,
    // submitting, reload and elapsed are remembered without keys.
    val session = remember(workspaceId, examId) { ExamSession(graph.records, workspaceId, examId) }
    val exams = remember(workspaceId) { ExamService(graph.records, graph.reviews(workspaceId)) }
    val coordinator = remember(workspaceId) { graph.teaching(workspaceId) }
    var loaded by remember(workspaceId, examId) { mutableStateOf<Loaded?>(null) }
    // Answers by question id: choice answers hold the option letter, fill answers the typed text.
    val answers = remember(workspaceId, examId) { mutableStateMapOf<String, String>() }
    var notice by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // The solution question being answered on the submission screen, its answer photo being
    // taken, and that photo once saved.
    var solving by remember(examId) { mutableStateOf<RecordRef?>(null) }
    var capture by remember(examId) { mutableStateOf<RecordRef?>(null) }
    var saved by remember(examId) { mutableStateOf<RecordRef?>(null) }
    // Bumping this counter relaunches the read effect below.
    var reload by remember { mutableIntStateOf(0) }
    var elapsed by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The lock makes saves run one at a time; the coroutine mutex is fair, so waiting saves take
    // it in the order they asked and the last write holds the newest snapshot.
    val saving = remember(workspaceId, examId) { Mutex() }

    // Reloaded when the submission screen closes, so a new solution shows as uploaded.
    LaunchedEffect(workspaceId, examId, reload) {
        try {
            val read = withContext(Dispatchers.IO) { examAnswerScreenRead(exams, workspaceId, examId, session) }
            // Answers are taken from the record only on the first load, so a reload after the
            // submission screen closes does not overwrite answers typed since.
            if (loaded == null) answers.putAll(read.answers)
            loaded = read
        } catch (c: CancellationException) { throw c } catch (_: Exception) { notice = copy["exam.notice.readFailed"] }
    }
    val ready = loaded
    // A missing or unparsable start time leaves the clock at its last value. Otherwise the loop
    // runs until the key changes or the screen leaves composition: a start 90 seconds ago shows
    // 90, then 91 a second later.
    LaunchedEffect(ready?.startedAt) {
        val start = ready?.startedAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: return@LaunchedEffect
        while (true) {
            elapsed = Duration.between(start, OffsetDateTime.now()).seconds.toInt()
            delay(1_000)
        }
    }

    // The sub-screens nest in this order: a saved photo, then its capture, then the submission
    // screen. Each returns early, so only one of them shows.
    solving?.let { ref ->
        saved?.let { SavedCaptureScreen(graph, it, onBack = { saved = null }, onNewQuestion = { saved = null }); return }
        // The capture targets the question's record, and the first saved ref opens the saved-photo
        // screen.
        capture?.let { CaptureScreen(graph, workspaceId, CapturePurpose.ANSWER, initialTarget = it, onSaved = { refs -> capture = null; saved = refs.first() }, onBack = { capture = null }); return }
        val close = { solving = null; reload += 1 }
        // Both the close and the completion callbacks go through close; the photo callback opens a
        // capture for this same ref.
        SubmissionScreen(graph, workspaceId, ref, coordinator, { capture = ref }, close, { close() })
        return
    }
    ScreenChrome(copy["exam.answer.title"], copy["exam.answer.subtitle"], onBack, titleTag = "exam-answer-title")
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("exam-answer-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(copy["exam.answer.title"], copy["exam.answer.subtitle"], titleTag = "exam-answer-title")
        if (ready == null) {
            // Until the paper loads, a read failure replaces the loading text.
            Text(notice ?: copy["exam.answer.loading"])
            return@Column
        }
        val paper = ready.paper
        // Numbers come from the whole question list, not one section, and are recomputed only when
        // the paper object changes.
        val numbers = remember(paper) { questionNumbers(paper.questions) }
        // A solution counts as answered once a confirmed submission stands for it.
        val done = paper.questions.count { if (it.type == QuestionType.SOLUTION) it.id in ready.submissions else !answers[it.id].isNullOrBlank() }
        // The state map is updated first and then copied for the save, so a later edit cannot
        // change what this save writes.
        val answer: (String, String) -> Unit = { id, value ->
            answers[id] = value
            val next = answers.toMap()
            scope.launch {
                try { saving.withLock { withContext(Dispatchers.IO) { examAnswerScreenRecord(session, next, ready.startedAt) } } }
                catch (c: CancellationException) { throw c } catch (_: Exception) { notice = copy["exam.answer.saveFailed"] }
            }
        }
        Text(answerProgressLabel(copy, done, paper.questions.size), Modifier.testTag("exam-answer-progress"), style = MaterialTheme.typography.titleMedium)
        Text(answerElapsedLabel(copy, elapsed), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Each type's points line uses the points of its first question, and 0 when the paper has
        // none of that type.
        val pointsOf = { type: QuestionType -> paper.questions.firstOrNull { it.type == type }?.points ?: 0 }
        Text(answerPointsLabel(copy, pointsOf(QuestionType.CHOICE), pointsOf(QuestionType.FILL), pointsOf(QuestionType.SOLUTION)), style = MaterialTheme.typography.bodySmall)
        // Sections follow the declaration order of QuestionType; a type with no questions gets no
        // band.
        for (type in QuestionType.entries) {
            val questions = paper.questions.filter { it.type == type }
            if (questions.isEmpty()) continue
            Text(sectionBandLabel(copy, type, questions.map { it.points }), style = MaterialTheme.typography.titleSmall)
            for (question in questions) Column(Modifier.fillMaxWidth().testTag("exam-question-${question.id}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(questionNumberLabel(copy, numbers.getValue(question.id)), style = MaterialTheme.typography.titleMedium)
                    Text(questionPointsLabel(copy, question.points), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(question.stem)
                when (question.type) {
                    QuestionType.CHOICE -> question.options.forEachIndexed { index, option ->
                        val letter = optionLetter(index)
                        // optionLetter(index) is both what is stored and what is compared, so the
                        // first option is selected when the stored answer equals optionLetter(0).
                        val selected = answers[question.id] == letter
                        // Inputs lock while a submit runs or once a result exists.
                        Row(
                            Modifier.fillMaxWidth().selectable(selected, enabled = !submitting && !ready.hasResult, role = Role.RadioButton) { answer(question.id, letter) }
                                .testTag("exam-option-${question.id}-$letter"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the row's selectable handles the tap, so one
                            // tap records one answer.
                            RadioButton(selected = selected, onClick = null)
                            Text("$letter. $option")
                        }
                    }
                    QuestionType.FILL -> OutlinedTextField(
                        answers[question.id].orEmpty(),
                        { answer(question.id, it) },
                        Modifier.fillMaxWidth().testTag("exam-fill-${question.id}"),
                        enabled = !submitting && !ready.hasResult,
                        label = { Text(copy["exam.answer.fillLabel"]) },
                        supportingText = { Text(copy["exam.answer.formatHint"]) },
                        singleLine = true,
                    )
                    QuestionType.SOLUTION -> {
                        val submitted = ready.submissions[question.id]
                        // A solution with a confirmed submission shows that submission's text, and
                        // its button offers a retake instead of an upload.
                        if (submitted != null) {
                            Text(copy["exam.answer.solutionUploaded"], color = MaterialTheme.colorScheme.primary)
                            Text(session.solutionText(submitted))
                            Text(copy["exam.answer.solutionUploadedHint"], style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = {
                            scope.launch {
                                // The question's record ref is fetched off the main thread;
                                // setting solving switches to the submission screen on the next
                                // composition.
                                try { solving = withContext(Dispatchers.IO) { examAnswerScreenCaptureRef(session, question) } }
                                catch (c: CancellationException) { throw c } catch (_: Exception) { notice = copy["exam.answer.captureFailed"] }
                            }
                        }, enabled = !submitting && !ready.hasResult, modifier = Modifier.testTag("exam-solution-${question.id}")) {
                            Text(copy[if (submitted == null) "exam.answer.solutionUpload" else "exam.answer.retake"])
                        }
                    }
                }
            }
        }
        // With 10 questions and 7 done, this shows 3 remaining.
        Text(answerRemainingLabel(copy, paper.questions.size - done))
        notice?.let { Text(it, Modifier.testTag("exam-answer-notice"), color = MaterialTheme.colorScheme.error) }
        // Once a result exists, only the view button shows and the submit section is skipped.
        if (ready.hasResult) {
            Button(onClick = { onResult(examId) }, Modifier.fillMaxWidth().testTag("exam-answer-result")) { Text(copy["exam.answer.viewResult"]) }
            return@Column
        }
        Text(copy["exam.answer.submitHint"], style = MaterialTheme.typography.bodySmall)
        Button(onClick = {
            submitting = true
            notice = null
            scope.launch {
                // A grading failure has its own notice and returns early; anything failing later,
                // such as recording, shows submitFailed. In the map sum, a submission's text
                // replaces an answers entry with the same id. finally resets submitting on every
                // path.
                try {
                    // Solution answers are the text of their confirmed submissions.
                    val full = answers.toMap() + ready.submissions.mapValues { session.solutionText(it.value) }
                    val marks = try { withContext(Dispatchers.IO) { graph.examGrader.mark(workspaceId, examId, paper, full) } }
                    catch (c: CancellationException) { throw c } catch (_: Exception) { notice = copy["exam.answer.gradeFailed"]; return@launch }
                    // Marks are looked up by question id, and the result is stamped with the
                    // current time as an ISO-8601 offset string.
                    val result = ExamScores.result(paper, full, marks.associateBy { it.questionId }, OffsetDateTime.now().toString())
                    withContext(Dispatchers.IO) { examAnswerScreenSubmit(session, paper, result) }
                    // Navigation happens only after the result is recorded.
                    onResult(examId)
                } catch (c: CancellationException) { throw c } catch (_: Exception) { notice = copy["exam.answer.submitFailed"] } finally { submitting = false }
            }
        }, enabled = !submitting, modifier = Modifier.fillMaxWidth().testTag("exam-answer-submit")) {
            Text(copy[if (submitting) "exam.answer.submitting" else "exam.answer.submit"])
        }
    }
}
