/*
 * Turns a list of evidence into a mastery level plus the evidence refs that justify it. Checks run
 * in order: any question whose latest attempt failed, then clean first attempts on two local days,
 * one clean attempt, a correct latest attempt, ungraded evidence, and finally unresolved.
 */
package cn.pririvo.aitutor.core.review

import java.time.ZoneId

object MasteryReducer {
    fun reduce(evidence: List<MasteryEvidence>): MasteryState {
        // A repeated evidenceRef keeps its first occurrence; sorting by instant keeps differing
        // offsets in true order.
        val ordered = evidence.distinctBy { it.evidenceRef }.sortedBy { it.date.toInstant() }
        if (ordered.isEmpty()) return MasteryState(MasteryLevel.UNRESOLVED, emptyList())
        val attempts = ordered.filter { it.attemptId != null && it.correct != null }.distinctBy { it.attemptId }
        val latest = attempts.lastOrNull()
        // Only each question's latest attempt counts, so a correct retry clears an earlier
        // failure; a correct answer with concept errors still fails.
        val currentFailures = attempts.groupBy { it.questionId }.values.map { it.last() }
            .filter { it.correct == false || it.conceptErrors.isNotEmpty() }
        if (currentFailures.isNotEmpty()) return MasteryState(MasteryLevel.UNRESOLVED, currentFailures.map { it.evidenceRef })
        // Only a question's first attempt can be clean, so a later correct retry never earns
        // independence.
        val clean = attempts.groupBy { it.questionId }.values.map { it.first() }
            .filter {
                it.isNewQuestion && it.correct == true && it.hintsUsed == 0 && !it.answerExposed && !it.supportUnknown &&
                    it.conceptErrors.isEmpty()
            }
        // First pair of clean attempts (earlier, later) on different local days in the earlier one's timezone
        val split = clean.withIndex().firstNotNullOfOrNull { (index, first) ->
            clean.drop(index + 1).firstOrNull { second ->
                second.date.atZoneSameInstant(ZoneId.of(first.timezone)).toLocalDate() !=
                    first.date.atZoneSameInstant(ZoneId.of(first.timezone)).toLocalDate()
            }?.let { first to it }
        }
        if (split != null) {
            return MasteryState(MasteryLevel.CONSOLIDATED, listOf(split.first.evidenceRef, split.second.evidenceRef))
        }
        if (clean.isNotEmpty()) return MasteryState(MasteryLevel.INDEPENDENT, listOf(clean.last().evidenceRef))
        // The latest attempt is correct but used hints, exposed the answer, or was not a new
        // question.
        if (latest?.correct == true && !latest.supportUnknown) {
            return MasteryState(MasteryLevel.ASSISTED, listOf(latest.evidenceRef))
        }
        val explained = ordered.lastOrNull { it.correct == null }
        if (explained != null) return MasteryState(MasteryLevel.EXPLAINED, listOf(explained.evidenceRef))
        return MasteryState(MasteryLevel.UNRESOLVED, listOf(ordered.last().evidenceRef))
    }
}
