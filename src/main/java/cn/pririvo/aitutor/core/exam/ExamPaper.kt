/*
 * Holds a subject's questions and recomputes point sums on every read; because each question has
 * exactly one of the three types, choice, fill and solution points add up to totalPoints.
 */
package cn.pririvo.aitutor.core.exam

/**
 * 一份试卷：所属学科与题目列表，以及按题型汇总的分值。
 */
data class ExamPaper(
    val subjectId: String,
    val questions: List<ExamQuestion>,
) {
    val totalPoints: Int get() = questions.sumOf { it.points }
    val choicePoints: Int get() = pointsOf(QuestionType.CHOICE)
    val fillPoints: Int get() = pointsOf(QuestionType.FILL)
    val solutionPoints: Int get() = pointsOf(QuestionType.SOLUTION)
    private fun pointsOf(type: QuestionType): Int =
        questions.filter { it.type == type }.sumOf { it.points }
}
