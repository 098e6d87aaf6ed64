package cn.pririvo.aitutor.exam

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.pririvo.aitutor.core.review.ReviewScope
import cn.pririvo.aitutor.review.LocalShellTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import cn.pririvo.aitutor.navigation.clickWhenEnabled
import cn.pririvo.aitutor.navigation.waitFor

/**
 * The exam from the REVIEW tab: the exam draft's model round stops on the emptied
 * SubjectCatalog literal, so the paper is frozen under the exam id the tab asked for, as
 * ExamService freezes it; then the same button opens it, it is answered (a solution's photo opens
 * the answer capture), graded by the LLM stand-in, and its wrong knowledge is re-drilled.
 */
class ExamFlowTest : LocalShellTest() {
    @Test fun anExamIsAnsweredGradedAndItsWrongKnowledgeRedrilled() {
        openReviewWithOneDue()
        compose.onNodeWithTag("exam-tab").performClick()
        compose.onNodeWithTag("exam-subject-math").performClick()
        compose.onNodeWithTag("exam-generate-button").performScrollTo().performClick()
        compose.waitFor(hasText(copy["exam.notice.generateIncomplete"], substring = true))

        val scope = ReviewScope(shell.workspace, setOf("math"), setOf("senior.math.functions"), "1000-01-01T00:00:00+00:00", "9999-12-31T00:00:00+00:00")
        val examId = shell.graph.reviews(shell.workspace).examTaskId(scope, 10)
        val task = checkNotNull(shell.graph.records.current(shell.workspace, "task", examId))
        assertEquals(JsonPrimitive("Key  is missing in the map."), task.payload["localIssue"])
        shell.seed("exam", examId, id = examId, payload = buildJsonObject {
            put("subjectId", "math")
            putJsonArray("questions") {
                addJsonObject {
                    put("id", "c1"); put("type", "CHOICE"); put("stem", "f(x)=2x 在 x=1 处的值"); put("points", 50)
                    putJsonArray("options") { add("1"); add("2") }; put("answer", "B"); putJsonArray("knowledgeIds") { add("senior.math.functions") }
                }
                addJsonObject {
                    put("id", "f1"); put("type", "FILL"); put("stem", "f(x)=x+1，f(2)="); put("points", 50)
                    put("answer", "3"); putJsonArray("knowledgeIds") { add("senior.math.functions") }
                }
                addJsonObject {
                    put("id", "s1"); put("type", "SOLUTION"); put("stem", "求 x^2 的最小值"); put("points", 0)
                    put("answer", "0"); putJsonArray("knowledgeIds") { add("senior.math.functions") }
                }
            }
        })

        compose.onNodeWithTag("exam-generate-button").performScrollTo().performClick()
        compose.waitFor(hasTestTag("exam-option-c1-A"))
        // A solution's photo opens the answer capture linked to its question.
        compose.onNodeWithTag("exam-solution-s1").performScrollTo().performClick()
        compose.clickWhenEnabled(copy["practice.submission.capture"])
        compose.waitFor(hasText(copy["capture.linked.label"] + "：求 x^2 的最小值"))
        compose.onNodeWithTag("screen-back").performClick()
        compose.clickWhenEnabled(copy["practice.backToPractice"])
        compose.onNodeWithTag("exam-option-c1-A").performScrollTo().performClick()
        compose.onNodeWithTag("exam-fill-f1").performScrollTo().performTextInput("3")
        compose.onNodeWithTag("exam-answer-submit").performScrollTo().performClick()

        compose.waitFor(hasTestTag("exam-result-score"))
        compose.onNodeWithTag("exam-result-score").assertTextEquals(copy.format("exam.result.score", "n" to "50"))
        // Opened again, the graded paper's answers can no longer be changed.
        compose.onNodeWithTag("screen-back").performClick()
        compose.waitFor(hasTestTag("exam-tab"))
        compose.onNodeWithTag("exam-tab").performClick()
        compose.waitFor(hasTestTag("exam-subject-math"))
        compose.onNodeWithTag("exam-subject-math").performClick()
        compose.onNodeWithTag("exam-generate-button").performScrollTo().performClick()
        compose.waitFor(hasTestTag("exam-answer-result"))
        compose.onNodeWithTag("exam-option-c1-B").assertIsNotEnabled()
        compose.onNodeWithTag("exam-fill-f1").assertIsNotEnabled()
        compose.onNodeWithTag("exam-answer-result").performScrollTo().performClick()
        compose.waitFor(hasTestTag("exam-result-score"))
        compose.onNodeWithTag("exam-redrill").performScrollTo().performClick()
        compose.waitFor(hasText(copy["review.backToScope"]))
        // The re-drill's pack covers the knowledge of the wrong choice; its model round stops as the review pack's does.
        val drill = shell.graph.records.records(shell.workspace).single { it.ref.kind == "review-scope" && it.taskId != examId }
        assertEquals(setOf("senior.math.functions"), Json.decodeFromJsonElement<ReviewScope>(drill.payload.getValue("scope")).knowledgeIds)
    }
}
