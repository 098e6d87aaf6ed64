/*
 * One submission's scoring: point totals, per-question marks, wrong question ids, an answer
 * snapshot and a grading-finished flag.
 */
package cn.pririvo.aitutor.exam

data class ExamResult(
  val objectivePoints: Int,
  val solutionPoints: Int,
  val total: Int,
  val marks: Map<String, ExamMark>,
  val wrongQuestionIds: List<String>,
  /** 整卷作答快照（qId→答案）。 */
  val answers: Map<String, String>,
  /** 是否已完成批改；false 时未批的已作答解答题不产生知识证据。 */
  val graded: Boolean,
  val submittedAt: String,
)
