/*
 * Turns mastery evidence into a LearningMetricReport in three passes: merge the entries of one
 * attempt, keep each question's earliest attempt, then classify and count.
 */
package cn.pririvo.aitutor.core.review

object LearningMetrics {
    fun summarize(evidence: List<MasteryEvidence>): LearningMetricReport {
        // Collapse all evidence of one attempt into a single record based on its earliest entry
        val attemptGroups = evidence
            .filter { it.attemptId != null && it.correct != null }
            .groupBy { it.questionId to it.attemptId }
            .values
            .map { group ->
                val first = group.minBy { it.date.toInstant() }
                // A merged attempt is correct only if every entry is correct with no concept
                // errors; hints take the maximum, exposure and support-unknown flags combine with
                // OR, and it stays new only if every entry is new.
                first.copy(
                    correct = group.all { it.correct == true && it.conceptErrors.isEmpty() },
                    hintsUsed = group.maxOf { it.hintsUsed },
                    answerExposed = group.any { it.answerExposed },
                    supportUnknown = group.any { it.supportUnknown },
                    isNewQuestion = group.none { !it.isNewQuestion }
                )
            }
        // Only the earliest attempt per question counts
        val questions = attemptGroups.groupBy { it.questionId }
            .values.map { group -> group.minBy { it.date.toInstant() } }

        // An attempt with even one hint or an exposed answer is not independent.
        val independent = questions.filter {
            it.isNewQuestion &&
                it.hintsUsed == 0 &&
                !it.answerExposed &&
                !it.supportUnknown
        }

        // evidenceRefs also keeps entries that the filter dropped.
        return LearningMetricReport(
            independentQuestions = independent.size,
            independentCorrect = independent.count { it.correct == true },
            assistedQuestions = questions.count {
                // A support-unknown question is never counted as assisted, even with hints.
                !it.supportUnknown && (it.hintsUsed > 0 || it.answerExposed)
            },
            supportUnknownQuestions = questions.count { it.supportUnknown },
            evidenceRefs = evidence.map { it.evidenceRef }.distinct()
        )
    }
}
