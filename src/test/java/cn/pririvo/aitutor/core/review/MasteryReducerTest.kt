package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordRef
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class MasteryReducerTest {
    private fun attempt(question: String, at: String, correct: Boolean?, hints: Int = 0, attemptId: String? = "$question@$at") =
        MasteryEvidence(question, attemptId, OffsetDateTime.parse(at), correct, hints, false, emptySet(), RecordRef("assessment", "$question@$at", 1))

    @Test fun theLatestAttemptOfEachQuestionDecidesAFailure() {
        val miss = attempt("q1", "2026-03-01T09:00:00+08:00", false)
        assertEquals(MasteryLevel.UNRESOLVED, MasteryReducer.reduce(listOf(miss)).level)
        // A later correct answer clears the miss, but only a question's first attempt can be clean.
        val fixed = attempt("q1", "2026-03-02T09:00:00+08:00", true)
        assertEquals(MasteryState(MasteryLevel.ASSISTED, listOf(fixed.evidenceRef)), MasteryReducer.reduce(listOf(fixed, miss)))
    }

    @Test fun cleanFirstAttemptsOnTwoLocalDaysConsolidate() {
        // 23:30 and 00:30 in the evidence's own zone are two days, though only an hour apart.
        val late = attempt("q1", "2026-03-01T23:30:00+08:00", true)
        val early = attempt("q2", "2026-03-02T00:30:00+08:00", true)
        assertEquals(MasteryState(MasteryLevel.CONSOLIDATED, listOf(late.evidenceRef, early.evidenceRef)), MasteryReducer.reduce(listOf(early, late)))
        assertEquals(MasteryLevel.INDEPENDENT, MasteryReducer.reduce(listOf(late, attempt("q2", "2026-03-01T23:45:00+08:00", true))).level)
        // A hint keeps an attempt from being clean; ungraded lesson evidence only counts as explained.
        assertEquals(MasteryLevel.ASSISTED, MasteryReducer.reduce(listOf(attempt("q3", "2026-03-01T10:00:00+08:00", true, hints = 1))).level)
        assertEquals(MasteryLevel.EXPLAINED, MasteryReducer.reduce(listOf(attempt("lesson", "2026-03-01T10:00:00+08:00", null, attemptId = null))).level)
    }
}
