/*
 * A suspending port that marks a whole paper's answers, keyed by question id, into per-question
 * marks.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper

/** 批改端口：为整卷作答逐题给出 ExamMark。 */
interface ExamGrader {
  suspend fun mark(
    workspaceId: String,
    examId: String,
    paper: ExamPaper,
    answers: Map<String, String>,
  ): List<ExamMark>
}
