/*
 * Two overloads generate a review pack. The first maps a workspace, a set of subjects and a
 * knowledge map onto a ReviewScope and calls ReviewService. The second runs that call on the IO
 * dispatcher and writes the outcome into Compose state.
 */
package cn.pririvo.aitutor.review

import cn.pririvo.aitutor.core.review.ReviewPack
import cn.pririvo.aitutor.core.review.ReviewScope
import cn.pririvo.aitutor.core.review.ReviewService
import java.time.ZoneId
import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateReviewPack(
  reviews: ReviewService,
  workspaceId: String,
  subjects: Set<String>,
  knowledge: Map<String, String>,
): ReviewPack {
  // The fixed far-past and far-future bounds make the window cover every record. Only the
  // knowledge map's keys are used as ids, and its values are ignored here.
  return reviews.generate(
    ReviewScope(
      workspaceId = workspaceId,
      subjectIds = subjects,
      knowledgeIds = knowledge.keys,
      fromInclusive = "1000-01-01T00:00:00+00:00",
      toExclusive = "9999-12-31T00:00:00+00:00",
      timezone = ZoneId.systemDefault().id,
    ),
    setCount = REVIEW_SETS,
  )
}

/**
 * 生成复习卷：在 IO 线程里生成，成功后记下 taskId，失败给出提示。
 * busy/revision 无论成败都要收，故 finally。
 */
internal suspend fun generateReviewPack(
    copy: UiCopy,
    reviews: ReviewService,
    workspaceId: String,
    subjects: Set<String>,
    knowledge: Map<String, String>,
    task: MutableState<String?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    revision: MutableState<Int>,
) {
    try {
        val pack = withContext(Dispatchers.IO) {
            generateReviewPack(reviews, workspaceId, subjects, knowledge)
        }
        task.value = pack.taskId
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported as a failure notice.
        throw e
    } catch (_: Exception) {
        notice.value = copy["review.notice.generateFailed"]
    } finally {
        busy.value = false
        revision.value = revision.value + 1
    }
}
