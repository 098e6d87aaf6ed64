package cn.pririvo.aitutor.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.review.LearningRecommendations
import cn.pririvo.aitutor.core.review.ReviewService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The order of this list sets the order of the buttons.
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

private val KnowledgePage = ReviewPage("review.tab.knowledge", "review-tab-knowledge")

private val ExamPage = ReviewPage("exam.title", "exam-tab")

@Composable
private fun RowScope.continueLabel(copy: UiCopy, record: RecordEnvelope) {
    Text(copy.format("review.continue", "time" to record.createdAt))
}

private fun startReviewClick(
    detail: ReviewData,
    copy: UiCopy,
    scope: CoroutineScope,
    selectedSubject: MutableState<String?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    reviewService: ReviewService,
    learnerId: String,
    reviewItems: MutableState<List<ReviewItem>>,
    dueByKnowledge: MutableState<Map<String, Long?>>,
) {
    val due = LearningRecommendations.choose(detail.due, readReviewSubject(selectedSubject))
    val ids = due.map { it.knowledgeId }.toSet()
    val range = detail.reviewRange(readReviewSubject(selectedSubject))
    // With no subject selected, the subject of the first key in the range is used, so the result
    // depends on the range's iteration order.
    val subject = readReviewSubject(selectedSubject) ?: range.keys.firstOrNull()?.let(::subjectOf)
    // Without recommendations, fall back to the first three knowledge points of the subject.
    val pages = when {
        // When there are recommendations, only the due knowledge points are reviewed, and the
        // subject fallback is not used.
        ids.isNotEmpty() -> range.filterKeys { it in ids }
        else -> range
            .filterKeys { subjectOf(it) == subject }
            .entries
            .take(3)
            .associate { it.key to it.value }
    }
    // Keys whose subject cannot be derived are left out, so a non-empty page map can still give no
    // subjects.
    val subjects = pages.keys.mapNotNull(::subjectOf).toSet()
    // Both early returns leave loading unchanged and start no job.
    if (pages.isEmpty() || subjects.isEmpty()) {
        setMessage(message, copy["review.empty"])
        return
    }
    // Loading is set and the old message cleared before the coroutine starts, so the busy state
    // shows at once.
    setLoading(loading, true)
    setMessage(message, null)
    scope.launch {
        reviewJob(
            copy = copy,
            reviewService = reviewService,
            learnerId = learnerId,
            subjects = subjects,
            selectedPages = pages,
            reviewItems = reviewItems,
            dueByKnowledge = dueByKnowledge,
            message = message,
            loading = loading,
        )
    }
}

private fun submitExamClick(
    copy: UiCopy,
    scope: CoroutineScope,
    selectedSubject: MutableState<String?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    onMessage: (String?) -> Unit,
    examService: ExamService,
    learnerId: String,
    examMode: MutableState<String>,
    examItems: MutableState<List<ExamItem>>,
    graph: AppGraph,
    detail: ReviewData,
    detailFallback: MutableState<ReviewData>,
) {
    val subject = readExamSubject(selectedSubject)
    // Unlike review, an exam never falls back to a subject and needs an explicit selection.
    if (subject == null) {
        setMessage(message, copy["exam.notice.subjectRequired"])
        return
    }
    setLoading(loading, true)
    setMessage(message, null)
    scope.launch {
        examSubmitJob(
            copy = copy,
            setMessage = onMessage,
            examService = examService,
            learnerId = learnerId,
            subject = subject,
            examMode = examMode,
            examItems = examItems,
            graph = graph,
            detail = detail,
            detailFallback = detailFallback,
            message = message,
            loading = loading,
        )
    }
}
