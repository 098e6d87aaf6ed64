/*
 * Stores a generated exam through writeExamEntry in the app graph's records, under the exam id and
 * the chosen question count.
 */
package cn.pririvo.aitutor.review

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.exam.writeExamEntry

internal suspend fun writeExamRecord(
  graph: AppGraph,
  workspaceId: String,
  exam: RecordRef,
  data: ReviewData,
  subject: String,
  copy: UiCopy,
  examCount: MutableState<Int>,
): RecordRef {
  // The subject name falls back to the subject id when data.subjects has no entry for it.
  return writeExamEntry(
    graph.records,
    workspaceId,
    exam.id,
    data.subjects[subject] ?: subject,
    examCount.value,
    copy,
  )
}
