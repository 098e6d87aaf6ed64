/*
 * Generates an exam for one subject on the IO dispatcher and writes its record, then bumps
 * revision, posts a success notice and passes the exam id to onExam.
 */
package cn.pririvo.aitutor.review

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateReviewExam(
  busy: MutableState<Boolean>,
  notice: MutableState<String?>,
  graph: AppGraph,
  data: ReviewData,
  workspaceId: String,
  subject: String,
  examScope: MutableState<String>,
  examCount: MutableState<Int>,
  exams: ExamService,
  revision: MutableState<Int>,
  copy: UiCopy,
  onExam: (String) -> Unit,
) {
  try {
    val exam = withContext(Dispatchers.IO) {
      generateExam(exams, workspaceId, subject, examScope, examCount)
    }
    // This runs only after generation succeeds. If it throws, the exam already exists, but
    // revision, onExam and the success notice are all skipped.
    withContext(Dispatchers.IO) {
      writeExamRecord(graph, workspaceId, exam, data, subject, copy, examCount)
    }
    revision.value += 1
    notice.value = copy.format("exam.notice.generated", "n" to examCount.value.toString(), "m" to "100")
    onExam(exam.id)
  } catch (cancelled: CancellationException) {
    // Rethrown so that the Exception catch below does not swallow coroutine cancellation.
    throw cancelled
  } catch (_: Exception) {
    notice.value = copy.get("exam.notice.generateIncomplete") + "\n" + copy.get("exam.notice.retryHint")
  } finally {
    busy.value = false
  }
}
