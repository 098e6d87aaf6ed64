/*
 * Checks the exam scoring and validation helpers directly, with no storage or UI.
 * ExamScores.result turns a paper, an answer map and a map of grader marks into point totals,
 * wrong question ids and the marks it keeps. ExamPapers.validate checks that a paper's points add
 * up, and examGraderSystemPrompt builds the grader's prompt from a teaching bundle. The shared
 * paper has one choice, one fill and one solution question worth 40, 30 and 30 points, so a fully
 * right paper totals 100.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.ExamPapers
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.exam.QuestionType
import cn.pririvo.aitutor.skill.flows.FlowDefinition
import cn.pririvo.aitutor.skill.flows.FlowNode
import cn.pririvo.aitutor.skill.flows.Operation
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import cn.pririvo.aitutor.skill.packages.TeachingPolicy
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExamScoresTest {
    /**
     * Choice c1 keys option B and fill f1 keys the literal 3/4. The three point values add up to
     * exactly 100, which the validation test relies on.
     */
    private val paper = ExamPaper(
        "math",
        listOf(
            ExamQuestion("c1", QuestionType.CHOICE, "stem", 40, listOf("1", "2", "3", "4"), "B"),
            ExamQuestion("f1", QuestionType.FILL, "stem", 30, answer = "3/4"),
            ExamQuestion("s1", QuestionType.SOLUTION, "stem", 30, answer = "x = 2"),
        ),
    )

    @Test
    fun objectiveAnswersScoreAgainstTheKeyAndSolutionMarksAreClamped() {
        val result = ExamScores.result(
            paper,
            mapOf("c1" to "b", "f1" to "3/4", "s1" to "steps"),
            mapOf("s1" to ExamMark("s1", 45, "all steps"), "c1" to ExamMark("c1", 0, "why")),
            "2026-01-01T10:00:00+08:00",
        )
        // Lowercase b still scores c1, so its 40 plus the fill's 30 gives 70 objective points.
        assertEquals(70, result.objectivePoints)
        // The grader's 45 for s1 is cut down to the question's 30 points.
        assertEquals(30, result.solutionPoints)
        assertEquals(100, result.total)
        assertTrue(result.graded)
        assertEquals(emptyList<String>(), result.wrongQuestionIds)
        // The grader's explanation rides along, but an objective question's points come from the key.
        assertEquals(ExamMark("c1", 40, "why"), result.marks["c1"])
    }

    @Test
    fun anAnsweredSolutionWithoutAMarkStaysUngradedAndIsNotCountedWrong() {
        // Both objective answers miss: A is not B, and a blank fill counts as wrong.
        val result = ExamScores.result(paper, mapOf("c1" to "A", "f1" to " ", "s1" to "steps"), emptyMap(), "2026-01-01T10:00:00+08:00")
        assertEquals(0, result.total)
        assertFalse(result.graded)
        assertEquals(listOf("c1", "f1"), result.wrongQuestionIds)
        assertFalse("s1" in result.marks)
        // The whitespace-only fill answer is dropped from the kept answers, while the unmarked
        // solution text stays.
        assertEquals(mapOf("c1" to "A", "s1" to "steps"), result.answers)
    }

    @Test
    fun aPaperMustTotalExactlyOneHundredPoints() {
        assertEquals(emptyList<String>(), ExamPapers.validate(paper))
        val short = paper.copy(questions = paper.questions.map { if (it.id == "s1") it.copy(points = 20) else it })
        // With s1 cut to 20 points the paper adds up to 90, which gives exactly one message, and
        // that message names the required 100.
        assertEquals(1, ExamPapers.validate(short).size)
        assertTrue(ExamPapers.validate(short).single().contains("100"))
    }

    @Test
    fun gradingPromptTakesTheGradeAndExplainPromptsOfTheExamFlow() {
        // Builds an exam flow whose nodes n0, n1 and so on each generate with one prompt id, over
        // templates that hold three prompt texts.
        fun bundle(vararg promptIds: String) = TeachingBundle(
            flows = mapOf("exam" to FlowDefinition("exam", "n0", promptIds.withIndex().associate { (i, id) -> "n$i" to FlowNode("n$i", Operation.GENERATE, null, emptyList(), promptId = id) })),
            scopes = emptyMap(),
            templates = buildJsonObject { put("prompts", buildJsonObject { put("exam.prepare", "PREPARE"); put("exam.grade", "GRADE"); put("exam.explain", "EXPLAIN") }) },
            subjectIds = setOf("math"),
            policy = TeachingPolicy(),
        )
        val prompt = examGraderSystemPrompt(bundle("exam.prepare", "exam.grade", "exam.explain"))
        assertTrue(prompt.startsWith("GRADE\nEXPLAIN\n"))
        assertFalse(prompt.contains("PREPARE"))
        // Without the exam.explain node the prompt cannot be built, and an
        // IllegalArgumentException is thrown.
        assertTrue(runCatching { examGraderSystemPrompt(bundle("exam.prepare", "exam.grade")) }.exceptionOrNull() is IllegalArgumentException)
    }
}
