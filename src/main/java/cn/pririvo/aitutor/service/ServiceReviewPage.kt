/*
 * Builds the review screen for the current profile. It loads a review plan on the IO dispatcher,
 * then either shows the active review or exam task through ReviewTask, or lets the user pick
 * practice or exam mode, a subject and options and start a task through the view model. ReviewTask
 * shows progress, resume and cancel controls, and then one of two things: an exam answer form when
 * the result decodes as a paper, or the verified result content. After that content it can show
 * ReviewPractice, which loads its items only after the user asks for them. Both loads retry by
 * bumping an integer that is a produceState key. A current profile must be set, or checkNotNull
 * throws.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.copy.LocalUiCopy
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * FlowRow below needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ServiceReviewPage(
    state: ServiceUiState,
    graph: ServiceGraph,
) {
    val viewModel = graph.viewModel
    val copy = LocalUiCopy.current
    // Throws IllegalStateException when no profile is selected, so this page may only be shown
    // with a current profile.
    val profile = checkNotNull(state.currentProfile)
    // These selections use rememberSaveable, so they survive configuration changes and process
    // recreation.
    var examMode by rememberSaveable { mutableStateOf(false) }
    var practiceSubject by rememberSaveable { mutableStateOf("") }
    var examSubject by rememberSaveable { mutableStateOf("") }
    var weakExam by rememberSaveable { mutableStateOf(false) }
    // Kept as a string because Choice keys its options by string. Only "10", "20" or "30" are ever
    // stored, which keeps the toInt call in the exam prompt from failing.
    var examQuestionCount by rememberSaveable { mutableStateOf("10") }
    // Plain remember is enough here because this counter only forces a retry and need not survive
    // recreation.
    var accessVersion by remember { mutableIntStateOf(0) }
    // Reloads when the profile changes, on retry, or when a new history entry arrives.
    val plan by produceState<Result<List<ReviewSubject>>?>(
        initialValue = null,
        profile,
        accessVersion,
        state.history.firstOrNull(),
    ) {
        // Clearing to null before the new load makes the UI show the reading message instead of a
        // stale plan during a reload.
        value = null
        value = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    loadReviewPlan(viewModel, profile)
                },
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, which happens when a key changes, ends the old load
            // instead of being stored as a failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    val review = StudyIntents.isReview(state.intent)
    // A review intent with a task id or a pending submission means a task is active, so the
    // chooser is replaced by the task view.
    val hasResult = review &&
        (state.taskId.isNotBlank() || state.pendingSubmission)
    // Starting is blocked while busy or while any learning request is open.
    val canStart = !state.busy && !state.learningRequestOpen
    ServicePage {
        Text(learningGradeSummary(copy, profile), style = MaterialTheme.typography.labelLarge)
        if (hasResult) {
            ReviewTask(state = state, graph = graph)
            return@ServicePage
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = !examMode, onClick = { examMode = false }, label = ServiceReviewLabels.knowledgeLabel)
            FilterChip(selected = examMode, onClick = { examMode = true }, label = ServiceReviewLabels.reviewExamLabel)
        }
        if (!review && state.learningRequestOpen) {
            ServiceEmpty(stringResource(R.string.service_review_other_running))
        }
        // The first matching history entry wins. In exam mode that is an EXAM task awaiting the
        // student; otherwise it is a completed REVIEW. Both status checks ignore case.
        val reusable = state.history.firstOrNull { task ->
            if (examMode) task.intent == "EXAM" && task.status.equals("awaiting_student", true)
            else task.intent == "REVIEW" && task.status.equals("completed", true)
        }
        if (reusable != null) {
            OutlinedButton(
                onClick = { viewModel.openReviewTask(reusable) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canStart,
            ) {
                Text(
                    stringResource(
                        if (examMode) R.string.service_exam_continue
                        else R.string.service_review_previous,
                    ),
                )
            }
        }
        // A null plan means loading, and a failed Result means the read failed. Only the failure
        // case offers retry.
        val subjects = plan?.getOrNull()
        if (subjects == null) {
            ServiceEmpty(
                stringResource(
                    if (plan == null) R.string.service_review_reading
                    else R.string.service_review_read_failed,
                ),
            )
            if (plan != null) OutlinedButton(onClick = { accessVersion++ }, content = ServiceReviewLabels.retryOutlinedButtonLabel)
            return@ServicePage
        }
        // Practice mode hides subjects with no points, while exam mode lists every subject.
        val visible = if (examMode) subjects else subjects.filter { subject -> subject.points.isNotEmpty() }
        if (visible.isEmpty()) {
            ServiceEmpty(
                stringResource(
                    if (examMode) R.string.service_review_exam_empty
                    else R.string.service_review_empty,
                ),
            )
            return@ServicePage
        }
        // A remembered practice subject that is no longer listed falls back to "all".
        val selectedId = if (examMode) examSubject
        else if (visible.any { subject -> subject.id == practiceSubject }) practiceSubject else ""
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!examMode) {
                FilterChip(
                    selected = selectedId.isBlank(),
                    onClick = { practiceSubject = "" },
                    label = ServiceReviewLabels.allSubjectsLabel,
                )
            }
            visible.forEach { subject ->
                FilterChip(
                    selected = selectedId == subject.id,
                    onClick = {
                        if (examMode) examSubject = subject.id else practiceSubject = subject.id
                    },
                    label = {
                        Text(
                            if (examMode || subject.dueCount <= 0) subject.name
                            else "${subject.name} ${subject.dueCount}",
                        )
                    },
                )
            }
        }
        if (examMode) {
            // Null until the user picks a subject, so the prompt gets an empty name and starting
            // is disabled.
            val subject = visible.firstOrNull { item -> item.id == examSubject }
            val scopeAll = stringResource(R.string.service_review_scope_all)
            val scopeWeak = stringResource(R.string.service_review_scope_weak)
            val scopeName = if (weakExam) scopeWeak else scopeAll
            val prompt = stringResource(
                R.string.service_review_exam_prompt,
                subject?.name.orEmpty(),
                scopeName,
                examQuestionCount.toInt(),
            )
            ServiceCard(title = stringResource(R.string.service_review_exam_scope)) {
                FilterChip(selected = !weakExam, onClick = { weakExam = false }, label = { Text(scopeAll) })
                FilterChip(selected = weakExam, onClick = { weakExam = true }, label = { Text(scopeWeak) })
                if (subject != null && weakExam) {
                    ServiceEmpty(
                        stringResource(R.string.service_review_scope_count, subject.weakCount),
                    )
                } else if (subject != null && !weakExam && !subject.examAvailable) {
                    ServiceEmpty(stringResource(R.string.service_review_scope_unavailable))
                }
                val countLabel = stringResource(R.string.service_exam_count)
                Choice(
                    label = countLabel,
                    value = examQuestionCount,
                    options = listOf(10, 20, 30).map { count ->
                        count.toString() to stringResource(R.string.service_exam_count_value, count)
                    },
                    onSelect = { value -> examQuestionCount = value },
                )
                // The scope is sent as "weak" or "all", together with the localized prompt built
                // above.
                Button(
                    onClick = {
                        if (subject != null) {
                            viewModel.startReview(
                                subject.id,
                                "EXAM",
                                if (weakExam) "weak" else "all",
                                prompt,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canStart && subject != null && if (weakExam) {
                        subject.weakCount > 0
                    } else {
                        subject.examAvailable
                    },
                    content = ServiceReviewLabels.generateExamButtonLabel,
                )
            }
        } else {
            // A blank selection keeps all visible subjects; otherwise only the selected one
            // remains, which the fallback above guarantees is listed.
            val groups = visible.filter { item -> selectedId.isBlank() || item.id == selectedId }
            // groups is never empty here, so maxBy cannot throw. On a tie it keeps the first
            // subject, e.g. due counts 2, 5, 5 pick the first subject with 5.
            val primary = groups.maxBy { item -> item.dueCount }
            val prompt = stringResource(R.string.service_review_practice_prompt, primary.name)
            // The card title shows the total due across the shown subjects.
            ServiceCard(
                title = stringResource(R.string.service_review_due, groups.sumOf { it.dueCount }),
            ) {
                // The practice task starts on the subject with the most due items only, with the
                // fixed scope "scheduled".
                Button(
                    onClick = {
                        viewModel.startReview(
                            primary.id,
                            "REVIEW",
                            "scheduled",
                            prompt,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canStart,
                ) {
                    Text(
                        if (groups.size > 1) {
                            stringResource(R.string.service_review_generate_subject, primary.name)
                        } else {
                            stringResource(R.string.service_review_generate)
                        },
                    )
                }
            }
            groups.forEach { subject ->
                ServiceCard(title = subject.name) {
                    subject.points.forEach { point ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                ServiceRichText(point.title)
                                if (point.source.isNotBlank()) ServiceEmpty(point.source)
                            }
                            Text(
                                if (point.dueDays == 0) stringResource(R.string.service_review_today)
                                else stringResource(R.string.service_review_due_in, point.dueDays),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the active task: progress, resume and cancel controls, then either the exam answer form or
 * the result with optional practice, and a back button.
 */
@Composable
private fun ReviewTask(
    state: ServiceUiState,
    graph: ServiceGraph,
) {
    val copy = LocalUiCopy.current
    val viewModel = graph.viewModel
    val canStart = !state.busy && !state.learningRequestOpen
    val exam = state.intent == "EXAM"
    // Decoding runs again only when resultContent changes, and is attempted only for the EXAM
    // intent.
    val paper = remember(state.resultContent) {
        if (exam) decodeExamPaper(state.resultContent) else null
    }
    if (state.progress.isNotBlank()) ServiceEmpty(state.progress)
    if (state.pendingSubmission) {
        // Resume is gated only on busy, not on an open learning request.
        OutlinedButton(onClick = viewModel::resumePending, enabled = !state.busy) {
            Text(copy.get("service.learning.resume"))
        }
    }
    // Cancel is offered only while a run exists and has not reached a terminal state.
    state.run?.let { run ->
        if (!run.terminal) {
            OutlinedButton(onClick = viewModel::cancelRun, enabled = !state.busy) {
                Text(copy.get("service.learning.cancelRun"))
            }
        }
    }
    if (paper != null) {
        val profile = checkNotNull(state.currentProfile)
        // The draft key joins profile, task and revision, e.g. "p1/t9/2", so each revision keeps
        // its own saved answers.
        val draftKey = "${profile.id}/${state.taskId}/${state.taskRevision}"
        ExamAnswerForm(
            draftKey = draftKey,
            paper = paper,
            enabled = canStart,
            loadDraft = graph::loadExamDraft,
            saveDraft = graph::saveExamDraft,
            onSubmit = viewModel::submitExamAnswers,
        )
    } else if (state.resultContent.isNotBlank() || state.result.isNotBlank()) {
        ServiceCard(
            title = stringResource(
                if (exam) R.string.service_review_exam_result
                else R.string.service_review_result,
            ),
        ) {
            // Both the structured content and the plain result are passed on, together with the
            // API client.
            ServiceVerifiedContent(state.resultContent, state.result, viewModel.api)
        }
        // Practice items exist only for review results that have a task id, never for exams.
        if (!exam && state.taskId.isNotBlank()) ReviewPractice(state, viewModel.api)
    }
    // The back button uses the same canStart rule as starting a task.
    OutlinedButton(
        onClick = viewModel::clearReviewTask,
        modifier = Modifier.fillMaxWidth(),
        enabled = canStart,
        content = ServiceReviewLabels.backButtonLabel,
    )
}

/**
 * Loads practice items for the current task only after the user asks for them.
 */
@Composable
private fun ReviewPractice(
    state: ServiceUiState,
    client: ApiClient,
) {
    val taskId = state.taskId
    val revision = state.taskRevision
    // Keyed on task and revision, so a new task or revision hides the practice again.
    var show by rememberSaveable(taskId, revision) { mutableStateOf(false) }
    var version by remember { mutableIntStateOf(0) }
    if (!show) {
        OutlinedButton(onClick = { show = true }, modifier = Modifier.fillMaxWidth(), content = ServiceReviewLabels.practiceButtonLabel)
        // Returning before produceState means no request is made until the list is shown.
        return
    }
    val load by produceState<Result<List<ReviewPracticeItem>>?>(
        initialValue = null,
        taskId,
        revision,
        version,
    ) {
        // Same load pattern as the plan: reset to null, load on IO, rethrow cancellation, and turn
        // other errors into a failure.
        value = null
        value = try {
            Result.success(withContext(Dispatchers.IO) { reviewPracticeResult(client, state) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    val events = load?.getOrNull()
    if (events == null) {
        // A null load means it is still running and shows a progress bar. A failure shows a
        // message and a retry that bumps version.
        if (load == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else {
            ServiceEmpty(stringResource(R.string.service_review_practice_failed))
            OutlinedButton(onClick = { version++ }, content = ServiceReviewLabels.retryButtonLabel)
        }
        return
    }
    events.forEachIndexed { index, item ->
        var showAnswer by rememberSaveable(taskId, revision, index) { mutableStateOf(false) }
        ServiceCard(
            title = stringResource(R.string.service_review_practice_group, item.group, index + 1),
        ) {
            ServiceRichText(item.stem)
            TextButton(onClick = { showAnswer = !showAnswer }) {
                Text(
                    stringResource(
                        if (showAnswer) R.string.service_review_practice_hide_answer
                        else R.string.service_review_practice_answer,
                    ),
                )
            }
            if (showAnswer) ServiceRichText(item.answer)
        }
    }
}
