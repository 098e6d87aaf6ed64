/*
 * Computes an exam result from a paper, the student's answers and any marks given to solution
 * questions. Objective questions are scored by ExamPapers.score, and solution questions take their
 * mark. The per-question marks then feed the objective and solution subtotals, the wrong-question
 * list and the graded flag.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.ExamPapers
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.exam.QuestionType

object ExamScores {
    fun result(
        paper: ExamPaper,
        answers: Map<String, String>,
        marks: Map<String, ExamMark>,
        submittedAt: String,
    ): ExamResult {
        // An answered solution question without a mark yet is left out until it is marked.
        // Marked points are clamped to what the question allows.
        val scoredQuestions = paper.questions.filterNot {
            it.type == QuestionType.SOLUTION && !answers[it.id].isNullOrBlank() && marks[it.id] == null
        }
        // With no mark for a question, the explanation is an empty string.
        val perQuestion = scoredQuestions.associate { question ->
            question.id to
                ExamMark(
                    questionId = question.id,
                    points = awarded(question, marks[question.id]?.points, answers),
                    explanation = marks[question.id]?.explanation.orEmpty(),
                )
        }
        val objective = paper.questions
            .filter { it.type != QuestionType.SOLUTION }
            .sumOf { perQuestion[it.id]?.points ?: 0 }
        val solution = paper.questions
            .filter { it.type == QuestionType.SOLUTION }
            .sumOf { perQuestion[it.id]?.points ?: 0 }
        // Only answered solution questions need a mark; with none answered, graded is
        // true.
        val markedSolutions = paper.questions.filter {
            it.type == QuestionType.SOLUTION && !answers[it.id].isNullOrBlank()
        }
        // A question counts as wrong when its awarded points are below its full points; a question
        // held back from perQuestion is never listed.
        val wrong = paper.questions
            .filter { perQuestion[it.id]?.let { mark -> mark.points < it.points } == true }
            .map { it.id }

        return ExamResult(
            objectivePoints = objective,
            solutionPoints = solution,
            total = objective + solution,
            marks = perQuestion,
            wrongQuestionIds = wrong,
            answers = answers.filterValues { it.isNotBlank() },
            graded = markedSolutions.all { marks[it.id] != null },
            submittedAt = submittedAt,
        )
    }

    private fun awarded(
        question: ExamQuestion,
        marked: Int?,
        answers: Map<String, String>,
    ): Int = when (question.type) {
        QuestionType.SOLUTION -> awarded(question, marked)
        else -> ExamPapers.score(ExamPaper("", listOf(question)), answers)
    }

    /**
     * A missing mark counts as 0; on a 10-point question, a mark of 12 gives 10 and a mark of -3
     * gives 0.
     */
    private fun awarded(question: ExamQuestion, marked: Int?): Int =
        (marked ?: 0).coerceIn(0, question.points)
}
