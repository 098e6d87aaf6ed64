/*
 * Builds an ExamRequest from the scope text and question count held in Compose state, and returns
 * the RecordRef that ExamService produces for it.
 */
package cn.pririvo.aitutor.review

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.core.exam.ExamRequest
import cn.pririvo.aitutor.core.exam.ExamScope
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.records.RecordRef

internal suspend fun generateExam(
  exams: ExamService,
  workspaceId: String,
  subject: String,
  examScope: MutableState<String>,
  examCount: MutableState<Int>,
): RecordRef {
  // Both state values are read only at this moment.
  return exams.generate(
    ExamRequest(
      workspaceId = workspaceId,
      subjectId = subject,
      scope = ExamScope.valueOf(examScope.value),
      questionCount = examCount.value,
    )
  )
}
