/*
 * Renders a workspace's review screen, with a knowledge-review tab and an exam-setup tab over one
 * ReviewData snapshot. loadReviewData builds that snapshot off the main thread from the workspace
 * records, the question options and the review schedule. ReviewScreen owns every piece of state,
 * and the tab composables get only values and callbacks. The two click handlers instead get the
 * MutableState holders themselves, so the generation routines they launch can write busy, notice,
 * task and revision back later. Raising the retry counter reruns the load, and setting the capture
 * scope to a task id swaps the whole screen for ReviewResultScreen until its back action clears
 * it.
 */
package cn.pririvo.aitutor.review

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamScope
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.history.ConversationList
import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.review.DueKnowledge
import cn.pririvo.aitutor.core.review.DueReview
import cn.pririvo.aitutor.core.review.LearningRecommendations
import cn.pririvo.aitutor.core.review.ReviewService
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.exam.examTaskIds
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.profile.gradeDottedName
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.ui.ReadOnlyPill
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal const val REVIEW_SETS = 3
private const val ALL_HISTORY_FROM = "1000-01-01T00:00:00+00:00"
private const val ALL_HISTORY_TO = "9999-12-31T00:00:00+00:00"

/**
 * Each page pairs a copy key for its label with a tag; the tag is both the saved tab value and the
 * segmented button's test tag, and a saved value matching neither tag falls through to the
 * knowledge tab because only the exam tag is checked.
 */
private val KnowledgePage = ReviewPage("review.tab.knowledge", "review-tab-knowledge")
private val ExamPage = ReviewPage("exam.title", "exam-tab")

// Shown until the first load finishes (or when it fails).
private val EMPTY = ReviewData(emptyMap(), emptyMap(), emptyList(), emptyList(), emptyMap(), 0, emptyMap(), emptyMap(), emptyMap(), LocalDate.now())

/**
 * The coordinator default is remembered per workspace, so a caller that passes nothing gets a
 * fresh coordinator when workspaceId changes, and the services below are rebuilt with it.
 */
@Composable
fun ReviewScreen(graph: AppGraph, workspaceId: String, onCapture: (RecordRef) -> Unit, onExport: (AssetRef) -> Unit, coordinator: TeachingCoordinator = remember(workspaceId) { graph.teaching(workspaceId) }, onExam: (studentSolutionId: String) -> Unit = {}) {
    // Both services are keyed on the workspace and the coordinator, and the exam service wraps the
    // review service, so they are recreated together whenever either key changes.
    val service = remember(workspaceId, coordinator) { ReviewService(graph.records, coordinator) }
    val examService = remember(workspaceId, service) { ExamService(graph.records, service) }
    val copy = remember(graph) { graph.uiCopy }
    // Selections use rememberSaveable keyed by workspaceId, so they survive recreation and reset
    // to their defaults when another workspace is shown.
    val captureScopeState = rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    var captureScope by captureScopeState
    var tab by rememberSaveable(workspaceId) { mutableStateOf(KnowledgePage.tag) }
    val knowledgeSubjectState = rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    var knowledgeSubject by knowledgeSubjectState
    val examSubjectState = rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    var examSubject by examSubjectState
    // Stored as the ExamScope name so it can be saved.
    val examScopeState = rememberSaveable(workspaceId) { mutableStateOf("ALL_KNOWLEDGE") }
    var examScope by examScopeState
    // The exam question count starts at the smallest allowed value; min() throws if
    // QUESTION_COUNTS is ever empty.
    val questionCountState = rememberSaveable(workspaceId) { mutableStateOf(ExamService.QUESTION_COUNTS.min()) }
    var questionCount by questionCountState
    // Busy, notice and retry use plain remember, so unlike the selections above they are lost when
    // the activity is recreated; the first two are handed as holders to the click handlers.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val retryState = remember { mutableStateOf(0) }
    var retry by retryState
    // Null until the first load succeeds; keyed on the workspace, so switching workspaces drops
    // the old snapshot and the screen shows EMPTY meanwhile.
    var data by remember(workspaceId) { mutableStateOf<ReviewData?>(null) }
    val scope = rememberCoroutineScope()
    val reviewData = data ?: EMPTY
    // Runs again on a new workspace or whenever retry is raised. Cancellation is rethrown, so
    // leaving the screen or changing a key mid-load is not reported as a load failure; any other
    // exception keeps the previous data and only sets the notice.
    LaunchedEffect(workspaceId, retry) { try { data = loadReviewData(graph, workspaceId, service) } catch (error: CancellationException) { throw error } catch (_: Exception) { notice = copy["review.notice.loadFailed"] } }
    // While a capture scope is set, the result screen replaces everything below; its back action
    // clears the scope and raises retry so the snapshot is reloaded on return.
    captureScope?.let { activity -> ReviewResultScreen(graph, workspaceId, activity, coordinator, onCapture, onExport, onBack = { captureScope = null; retry += 1 }); return }
    // Null when the profile lacks a parsable stage or a positive grade, in which case the subtitle
    // is null on both tabs.
    val reviewGrade = reviewData.grade
    ScreenChrome(
        title = copy[if (tab == ExamPage.tag) "exam.title" else "review.title"],
        subtitle = reviewGrade?.let { grade ->
            if (tab == ExamPage.tag) gradeDottedName(copy, grade.stage, grade.grade)
            else reviewSubtitle(copy, grade, reviewData.due.size)
        },
        null,
    )
    // One scrolling column holds the tabs, the active tab's content, the notice and the continue
    // buttons, so everything scrolls together.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ReviewTabs(copy, tab) { tab = it }
        if (tab == ExamPage.tag) {
            // With no exam subject chosen the lookup is on a null key and finds nothing, so the
            // count passed below is 0 and the unmastered count comes from the same null subject.
            val range = reviewData.examRange[examSubject]
            // ExamScope.valueOf throws if the saved name matches no constant; the only values
            // written are the initial ALL_KNOWLEDGE and it.name from the scope callback.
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
                { submitExamClick(copy, scope, examSubjectState, noticeState, busyState, examService, workspaceId, examScopeState, questionCountState, graph, reviewData, retryState, onExam) },
            )
        } else {
            // The knowledge tab reads the whole snapshot and its own subject filter, which is
            // separate from the exam subject, so each tab keeps its own selection.
            KnowledgeTab(
                copy,
                reviewData,
                knowledgeSubject,
                { knowledgeSubject = it },
                busy,
                { startReviewClick(reviewData, copy, scope, knowledgeSubjectState, noticeState, busyState, service, workspaceId, captureScopeState, retryState) },
            )
        }
        notice?.let { Text(it, modifier = Modifier.testTag("review-notice"), style = MaterialTheme.typography.bodySmall) }
        // Each unfinished review scope gets a button that reopens it through the capture-scope
        // path above; all are disabled while a generation is running.
        reviewData.continues.forEach { envelope -> OutlinedButton(onClick = { captureScope = envelope.taskId }, modifier = Modifier.testTag("review-continue-${envelope.taskId}"), enabled = !busy) { continueLabel(copy, envelope) } }
    }
}

/**
 * These thin accessors read or write a passed MutableState, letting the click handlers read the
 * selection current at click time from the holder instead of a captured value.
 */
private fun readExamSubject(state: MutableState<String?>) = state.value

private fun readTab(state: MutableState<String>) = state.value

private fun readSelectedKnowledge(state: MutableState<String?>) = state.value

private fun readReviewSubject(state: MutableState<String?>) = state.value

private fun readExamMode(state: MutableState<String>) = state.value

private fun readPageIndex(state: MutableState<Int>) = state.value

private fun writePageIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<String?>) = state.value

private fun readCount(state: MutableState<Int>) = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readReviewData(state: MutableState<ReviewData>) = state.value

@Composable
private fun ReviewTabs(
    copy: UiCopy,
    tab: String,
    onTab: (String) -> Unit,
) {
    // The list order sets each button's index, which itemShape uses to round only the outer ends
    // of the row.
    val pages = listOf(KnowledgePage, ExamPage)
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("review-tabs"),
    ) {
        pages.forEachIndexed { index, page ->
            SegmentedButton(
                selected = tab == page.tag,
                onClick = { onTab(page.tag) },
                shape = SegmentedButtonDefaults.itemShape(index, pages.size),
                modifier = Modifier.testTag(page.tag),
            ) {
                Text(copy[page.labelKey])
            }
        }
    }
}

@Composable
private fun RowScope.continueLabel(copy: UiCopy, record: RecordEnvelope) {
    // The record's createdAt string is inserted into the label as it stands, with no date
    // formatting.
    Text(copy.format("review.continue", "time" to record.createdAt))
}

/**
 * Chooses the knowledge points for a review pack, then launches generation. For example, with
 * subject math selected and recommendations naming two math ids, the pack holds exactly those two
 * ids from math's review range. With no recommendations it holds the first three math entries of
 * the range. An empty choice sets the review.empty notice and starts nothing.
 */
private fun startReviewClick(
    detail: ReviewData,
    copy: UiCopy,
    scope: CoroutineScope,
    selectedSubject: MutableState<String?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    reviewService: ReviewService,
    learnerId: String,
    task: MutableState<String?>,
    revision: MutableState<Int>,
) {
    // The recommendations are computed from the due list and the selected subject, so a null
    // selection leaves the choice to LearningRecommendations across all subjects.
    val due = LearningRecommendations.choose(detail.due, readReviewSubject(selectedSubject))
    val ids = due.map { it.knowledgeId }.toSet()
    val range = detail.reviewRange(readReviewSubject(selectedSubject))
    // With no subject selected, the fallback subject is the subject of the first key in the
    // cross-subject range, which is null if that range is empty.
    val subject = readReviewSubject(selectedSubject) ?: range.keys.firstOrNull()?.let(::subjectOf)
    // Without recommendations, fall back to the first three knowledge points of the subject.
    val pages = when {
        // Recommended ids outside the range are dropped here, so a non-empty recommendation can
        // still yield an empty pack.
        ids.isNotEmpty() -> range.filterKeys { it in ids }
        else -> range
            .filterKeys { subjectOf(it) == subject }
            .entries
            .take(3)
            .associate { it.key to it.value }
    }
    val subjects = pages.keys.mapNotNull(::subjectOf).toSet()
    // Keys whose id has no second dot-separated part give no subject, so a pack of only such keys
    // counts as empty too.
    if (pages.isEmpty() || subjects.isEmpty()) {
        message.value = copy["review.empty"]
        return
    }
    // Busy is raised and the notice cleared before the coroutine starts; the generation routine
    // gets the same holders, plus the task and revision holders it can use to open a result or
    // trigger a reload.
    setLoading(loading, true)
    message.value = null
    scope.launch {
        generateReviewPack(
            copy = copy,
            reviews = reviewService,
            workspaceId = learnerId,
            subjects = subjects,
            knowledge = pages,
            task = task,
            notice = message,
            busy = loading,
            revision = revision,
        )
    }
}

/**
 * An exam needs a chosen subject; without one it only sets the subjectRequired notice and leaves
 * busy untouched.
 */
private fun submitExamClick(
    copy: UiCopy,
    scope: CoroutineScope,
    selectedSubject: MutableState<String?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    examService: ExamService,
    learnerId: String,
    examMode: MutableState<String>,
    examCount: MutableState<Int>,
    graph: AppGraph,
    detail: ReviewData,
    revision: MutableState<Int>,
    onExam: (String) -> Unit,
) {
    val subject = readExamSubject(selectedSubject)
    if (subject == null) {
        message.value = copy["exam.notice.subjectRequired"]
        return
    }
    // The scope and count are passed as holders rather than values, so the generation routine
    // reads them itself once it runs.
    setLoading(loading, true)
    message.value = null
    scope.launch {
        generateReviewExam(
            busy = loading,
            notice = message,
            graph = graph,
            data = detail,
            workspaceId = learnerId,
            subject = subject,
            examScope = examMode,
            examCount = examCount,
            exams = examService,
            revision = revision,
            copy = copy,
            onExam = onExam,
        )
    }
}

@Composable
private fun KnowledgeTab(
    copy: UiCopy,
    data: ReviewData,
    filter: String?,
    onFilter: (String?) -> Unit,
    busy: Boolean,
    onGenerate: () -> Unit,
) {
    // Subject chips: the "all" chip keeps the cross-subject view; selecting a subject narrows every
    // group below. Each subject chip carries its due count.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("review-subject-filter"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The all chip is selected exactly when the filter is null, and choosing it resets the
        // filter to null rather than to any subject.
        FilterChip(
            modifier = Modifier.testTag("review-subject-all"),
            selected = filter == null,
            onClick = { onFilter(null) },
            label = { Text(copy.get("common.all")) },
        )
        // Chips follow the snapshot's subject order, which puts catalog subjects first and then
        // subjects known only from question knowledge ids.
        for ((subject, name) in data.subjects) {
            val due = data.dueCount(subject)
            // Each chip keeps a stable test tag per subject.
            FilterChip(
                modifier = Modifier.testTag(ReviewTags.subject(subject)),
                selected = filter == subject,
                onClick = { onFilter(subject) },
                label = { Text(copy.format("review.subject.withDue", "name" to name, "n" to due.toString())) },
            )
        }
    }

    // The due card sits between the chips and the groups and is not narrowed by the subject
    // filter.
    DueCard(copy, data, busy, onGenerate)

    // One group per subject that passes the filter and has a non-empty review range.
    for ((subject, name) in data.subjects) {
        if (filter != null && filter != subject) continue
        val range = data.reviewRange(subject)
        if (range.isEmpty()) continue
        val due = data.dueCount(subject)
        // The group title names the subject and marks how much is due now; it also carries the group's test tag.
        Text(
            reviewGroupLabel(copy, name, due, range.size),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.testTag(ReviewTags.group(subject)),
        )
        // Each entry of the range is a knowledge id and its display name, and each becomes one
        // row.
        for ((generationId, title) in range) ReviewRow(copy, subject, generationId, title, data)
    }
}

@Composable
private fun ReviewRow(
    copy: UiCopy,
    subjectId: String,
    knowledgeId: String,
    knowledgeName: String,
    data: ReviewData,
) {
    // The row shows the next review date only where the schedule has one.
    val schedule: DueKnowledge? = data.scheduleByName[knowledgeId]
    val kind = reviewRowKind(schedule?.lastOutcome)
    val iconLabel = reviewRowLabel(copy, kind)
    Row(
        modifier = Modifier.fillMaxWidth().testTag(ReviewTags.row(subjectId)),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the WRONG kind changes the mark's colour; every other kind shares the secondary
        // container.
        val tint =
            when (kind) {
                ReviewRowKind.WRONG -> MaterialTheme.colorScheme.tertiaryContainer
                else -> MaterialTheme.colorScheme.secondaryContainer
            }
        // A 32dp tonal mark announcing the row's kind, with a small glyph inside; wrong rows use
        // the tertiary container, all others the secondary one.
        Box(
            modifier =
                Modifier
                    .size(32.dp)
                    .background(tint, RoundedCornerShape(10.dp))
                    .testTag(ReviewTags.icon(knowledgeId))
                    .semantics { contentDescription = iconLabel },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = reviewRowIcon(kind),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                knowledgeName,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag(ReviewTags.name(knowledgeId)),
            )
            // The source line is plain text: the task title, or nothing at all.
            val origin = data.origins[knowledgeId]
            // The title is found in two steps, knowledge id to origin task id and task id to
            // conversation title, and a miss at either step passes null to sourceLabel.
            val line = sourceLabel(copy, origin?.let { data.taskTitles[it] })
            if (line != null) {
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag(ReviewTags.source(knowledgeId)),
                )
            }
        }
        // The next-review label is worked out against the snapshot's today, not the clock, so it
        // stays the same until the data is reloaded.
        val next = nextReviewLabel(copy, schedule?.nextReviewAt, data.today)
        if (next != null) {
            ReadOnlyPill(next, modifier = Modifier.testTag(ReviewTags.next(knowledgeId)))
        }
    }
}

// The due card: a surface holding the due content and the generate action.
@Composable
private fun DueCard(copy: UiCopy, data: ReviewData, busy: Boolean, onGenerate: () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().testTag("review-due-card"),
    ) {
        DueCardBody(copy, data, busy, onGenerate)
    }
}

// Body of the due card: the due count, the breakdown line,
// the generate button and the tag pills.
@Composable
internal fun DueCardBody(
  copy: UiCopy,
  data: ReviewData,
  isGenerating: Boolean,
  onReviewAll: () -> Unit,
) {
  Column(
      modifier = Modifier.padding(15.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
      // The big number is the due count across all subjects, whatever subject filter the tab below
      // has chosen.
      Text(
          text = "${data.due.size}",
          style = MaterialTheme.typography.displaySmall,
          color = MaterialTheme.colorScheme.primary,
          modifier = Modifier.testTag("review-due-count"),
      )
      Text(
          text = copy["review.due.count"],
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // The breakdown line is drawn only when the formatted text is non-empty.
    val breakdown = dueBreakdown(copy, data.getDueBreakdown())
    if (breakdown.isNotEmpty()) {
      Text(
          text = breakdown,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // The button stays enabled while any knowledge is in the cross-subject review range, even if
    // nothing is due, because startReviewClick falls back to the first entries of a subject.
    Button(
        onClick = onReviewAll,
        enabled = !isGenerating && !data.reviewRange(null).isEmpty(),
        modifier = Modifier.testTag("review-due-button"),
    ) {
      Text(copy[if (isGenerating) "review.generating" else "review.generate"])
    }
    // Per-set count followed by read-only tag pills.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // perSet comes from the review service when the data loads, not from the number of due
      // items.
      Text(
          text = copy.format("review.tags.perSet", "n" to "${data.perSet}"),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.testTag("review-tag-perset"),
      )
      ReadOnlyPill(copy["review.tags.answersApart"], Modifier.testTag("review-tag-answers"))
      ReadOnlyPill(copy["review.tags.duration"], Modifier.testTag("review-tag-duration"))
    }
  }
}

// Exam setup: subject filter chips, scope rows, question count chips and the generate button.
@Composable
private fun ExamTab(
    copy: UiCopy,
    subjects: Map<String, String>,
    subject: String?,
    scope: ExamScope,
    count: Int,
    allCount: Int,
    unmasteredCount: Int,
    busy: Boolean,
    onSubject: (String) -> Unit,
    onScope: (ExamScope) -> Unit,
    onCount: (Int) -> Unit,
    onGenerate: () -> Unit,
) {
    // The colour scheme is passed to scopeRowColor so the selected scope row gets a different
    // background from the other.
    val semantics = MaterialTheme.colorScheme
    val scroll = rememberScrollState()
    // The exam subject chips offer no all option, because an exam needs one subject and onSubject
    // accepts only a non-null id.
    Row(Modifier.fillMaxWidth().horizontalScroll(scroll).testTag("exam-subject-filter"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        subjects.entries.forEach { (raw, label) ->
            FilterChip(selected = subject == raw, onClick = { onSubject(raw) }, label = { Text(label) }, modifier = Modifier.testTag("exam-subject-$raw"))
        }
    }
    // Two scope rows are built, and each pairs its scope and test tags with the number of eligible
    // knowledge points: all of the subject's knowledge for one, only unmastered knowledge for the
    // other.
    listOf(
        Triple(ExamScope.ALL_KNOWLEDGE, "exam-scope-all", "exam-scope-radio-all") to allCount,
        Triple(ExamScope.UNMASTERED_ONLY, "exam-scope-unmastered", "exam-scope-radio-unmastered") to unmasteredCount,
    ).forEach { (identity, eligible) ->
        val (itemScope, rowTag, radioTag) = identity
        val selected = scope == itemScope
        val scopeLabel = copy.get(if (itemScope == ExamScope.ALL_KNOWLEDGE) "exam.scope.all" else "exam.scope.unmastered")
        // With no subject chosen, the subject name is empty, and scopeRowLabel decides what
        // status, if any, to show.
        val subjectName = subject?.let(subjects::get).orEmpty()
        val status = scopeRowLabel(copy, subjectName, eligible)
        Row(
            Modifier.fillMaxWidth().background(scopeRowColor(semantics, selected), MaterialTheme.shapes.medium)
                .selectable(selected = selected, role = Role.RadioButton, onClick = { onScope(itemScope) })
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag(rowTag),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio and the row both call onScope, so a tap on either selects the scope; the
            // row also exposes the radio role.
            RadioButton(
                selected = selected,
                onClick = { onScope(itemScope) },
                modifier = Modifier.testTag(radioTag).semantics { contentDescription = scopeLabel },
            )
            Column(Modifier.weight(1f)) {
                Text(scopeLabel, style = MaterialTheme.typography.bodyLarge)
                if (status.isNotEmpty()) {
                    Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Count chips are sorted here, so their order does not depend on the order of
        // QUESTION_COUNTS.
        ExamService.QUESTION_COUNTS.sorted().forEach { value ->
            FilterChip(
                selected = count == value,
                onClick = { onCount(value) },
                label = { examCountLabel(copy, value) },
                modifier = Modifier.testTag("exam-count-$value"),
            )
        }
    }
    Column(Modifier.fillMaxWidth()) {
        // Generation is allowed only from the subject, whether the subject has any knowledge at
        // all and the busy flag; the unmastered count plays no part even when that scope is
        // chosen.
        Button(
            onClick = onGenerate,
            enabled = canGenerateExam(subject, allCount > 0, busy),
            modifier = Modifier.fillMaxWidth().testTag("exam-generate-button"),
        ) { Text(if (busy) copy.get("exam.generating") else copy.get("exam.generate")) }
    }
}

private fun invokeWithCount(function: (Int) -> Unit, i: Int) {
    function(i)
}

@Composable
private fun examCountLabel(copy: UiCopy, count: Int) { Text(copy.format("exam.count", "n" to "$count")) }


/**
 * Returns the second dot-separated part of a knowledge id, so an id of the form a.b.c gives b, and
 * an id without a dot gives null.
 */
internal fun subjectOf(knowledgeId: String): String? = knowledgeId.split('.').getOrNull(1)

/**
 * Builds the whole snapshot on the IO dispatcher, because it reads every record of the workspace
 * and the review schedule.
 */
private suspend fun loadReviewData(graph: AppGraph, workspaceId: String, reviews: ReviewService): ReviewData =
  withContext(Dispatchers.IO) {
    val questionOptions = reviews.options()
    val records = graph.records.records(workspaceId, false).toList()
    // Keep only the newest revision of each record
    val latest = records.groupBy { it.ref.kind to it.ref.id }.values.map { it.maxBy { r -> r.ref.revision } }
    // singleOrNull yields null when there are zero or several profile records, and both cases fall
    // back to an empty profile.
    val profile = latest.singleOrNull { it.ref.kind == "profile" }?.payload ?: JsonObject(emptyMap())
    val knowledgeNames = questionOptions.knowledgeNames
    // A stage value that matches no Stage constant is treated as no stage, which leaves the
    // catalog names and the grade empty.
    val profileStage = (profile["stage"] as? JsonPrimitive)?.contentOrNull
      ?.let { runCatching { Stage.valueOf(it) }.getOrNull() }
    // A failing catalog lookup is swallowed, and subject names then fall back to the raw subject
    // ids.
    val subjectNames = profileStage?.let { stage -> runCatching { graph.learningCatalog(stage).subjects.names }.getOrNull() }.orEmpty()
    val questionSubjects = knowledgeNames.keys.mapNotNull(::subjectOf).toSet()
    val zone = ZoneId.systemDefault().id
    // Exam task ids are taken from all records, every revision included, so a review scope tied to
    // any exam task is kept out of the continue buttons.
    val examTasks = examTaskIds(records)
    // The full schedule and the due list each read the clock separately; only knowledge ids
    // present in the question options are kept from either.
    val all = DueReview.schedule(workspaceId, graph.records, zone, OffsetDateTime.now())
    val origins = DueReview.origins(workspaceId, graph.records, zone)
    val conversationTitles = ConversationList(graph.records).all(workspaceId).associate { it.taskId to it.title }
    // A grade is built only when a stage was parsed and the profile's grade is an integer above
    // zero.
    val grade = profileStage?.let {
      (profile["grade"] as? JsonPrimitive)?.intOrNull?.takeIf { g -> g > 0 }?.let { g -> GradeAdvance(it, g) }
    }
    // Catalog subjects keep catalog order but appear only if some knowledge id names them;
    // question subjects missing from the catalog follow.
    val visibleSubjects = subjectNames.keys.filter { it in questionSubjects } + questionSubjects.filter { it !in subjectNames }
    // examRange and unmasteredBySubject group the same knowledge ids by subject, so both maps
    // share keys; each subject's unmastered count is computed by its own ExamService call during
    // this load.
    ReviewData(
      subjects = visibleSubjects.associateWith { subjectNames[it] ?: it },
      names = knowledgeNames,
      due = DueReview.due(workspaceId, graph.records, zone, OffsetDateTime.now()).filter { knowledgeNames.containsKey(it.knowledgeId) },
      continues = latest.filter { it.ref.kind == "review-scope" && it.taskId != null && it.taskId !in examTasks },
      examRange = knowledgeNames.keys.filter { subjectOf(it) != null }.groupBy { subjectOf(it) ?: "" }.mapValues { (_, ids) -> ids.toSet() },
      perSet = reviews.questionsPerSet(),
      scheduleByName = all.filter { it.knowledgeId in knowledgeNames }.associateBy { it.knowledgeId },
      origins = origins.filterKeys { it in knowledgeNames },
      taskTitles = conversationTitles,
      today = LocalDate.now(),
      unmasteredBySubject = knowledgeNames.keys.filter { subjectOf(it) != null }.groupBy { subjectOf(it) ?: "" }
        .mapValues { (subject, knowledgeIds) -> ExamService(graph.records, reviews).unmasteredCount(workspaceId, knowledgeIds.toSet(), subject) },
      grade = grade
    )
  }

/**
 * These setters only assign the given string to the holder, which makes Compose recompose anything
 * reading that state.
 */
internal fun setReviewTab(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewSubject(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewKnowledge(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewScope(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewFilter(state: MutableState<String>, s: String) { state.value = s }

internal fun setReviewQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewData(state: MutableState<ReviewData>, data: ReviewData) { state.value = data }
