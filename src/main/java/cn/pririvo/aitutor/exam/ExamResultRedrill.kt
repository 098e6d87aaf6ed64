/*
 * Turns a paper's wrong answers into a review pack. Wrong knowledge ids are kept only if the
 * review tool can use them, and the new pack's task id goes to onOpenReview. Any failure is
 * written to the error state as a message, and busy is set back to false on every exit path.
 */
package cn.pririvo.aitutor.exam

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamPaper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a review pack over the paper's wrongly answered knowledge that the review tool can use, or reports an error. */
suspend fun redrillWrongKnowledge(
    paper: ExamPaper,
    result: ExamResult,
    read: ResultLoaded,
    copy: UiCopy,
    onOpenReview: (String) -> Unit,
    graph: AppGraph,
    workspaceId: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val tally = wrongKnowledgeOf(paper, result, read.knowledge).all.toList()
        val reviewable = withContext(Dispatchers.IO) { reviewableKnowledge(graph, workspaceId) }
        val knowledge = tally.filter(reviewable::contains).toSet()
        // If none of the wrong knowledge is reviewable, the function shows a message and never
        // generates a pack; the finally block still clears busy.
        if (knowledge.isEmpty()) {
            error.value = copy["exam.result.noReviewable"]
            return
        }
        val pack = withContext(Dispatchers.IO) { generateReviewPack(graph, workspaceId, paper, knowledge) }
        onOpenReview(pack.taskId)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        error.value = copy["exam.result.redrillFailed"]
    } finally {
        busy.value = false
    }
}
