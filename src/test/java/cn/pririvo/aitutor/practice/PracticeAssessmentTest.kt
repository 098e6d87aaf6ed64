package cn.pririvo.aitutor.practice

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.pririvo.aitutor.core.practice.PracticeDraft
import cn.pririvo.aitutor.core.practice.PracticeService
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.review.LocalShellTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import cn.pririvo.aitutor.navigation.clickUntilGone
import cn.pririvo.aitutor.navigation.waitFor

/**
 * Issue 11, practice from a review pack's result: the pack's own model round stops, so its practice
 * is saved through PracticeService; the item is answered on the submission screen and sent to be
 * assessed.
 */
class PracticeAssessmentTest : LocalShellTest() {
    @Test fun aPracticeItemOfAReviewPackIsAnsweredAndAssessed() {
        openReviewWithOneDue()
        compose.onNodeWithTag("review-due-button").performScrollTo().performClick()
        compose.clickUntilGone(copy["review.backToScope"])
        val taskId = checkNotNull(shell.graph.records.records(shell.workspace).single { it.ref.kind == "review-scope" }.taskId)

        // The pack's model round stopped; its practice is put in the store as the review tool saves it.
        PracticeService(shell.graph.records).create(shell.workspace, taskId, listOf(PracticeDraft(
            "p1", listOf(ContentBlock.Text("求 f(x)=x^2+1 的最小值")), listOf("senior.math.functions"),
            listOf(ContentBlock.Text("最小值为 1")), buildJsonObject { put("answer", "1") },
        )), "practice-p1")
        val item = RecordRef("practice-item", "p1", 1)
        val set = shell.seed("practice-set", taskId, buildJsonObject { putJsonArray("items") { add(Json.encodeToJsonElement(item)) } })
        shell.seed("review-pack", taskId, buildJsonObject {
            putJsonArray("practiceSetRefs") { add(Json.encodeToJsonElement(set)) }
            putJsonArray("coverage") { addJsonObject { put("setIndex", 0); putJsonArray("knowledgeIds") { add("senior.math.functions") }; put("estimatedMinutes", 10); put("variation", "换数") } }
        })

        compose.waitFor(hasTestTag("review-continue-$taskId"))
        compose.onNodeWithTag("review-continue-$taskId").performScrollTo().performClick()
        compose.clickUntilGone(copy["review.result.papers"])
        compose.waitFor(hasText(copy["review.result.action"]))
        compose.onNodeWithText(copy["review.result.action"]).performScrollTo().performClick()
        compose.waitFor(hasText(copy["practice.submission.confirm"]))
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("配方得 (x)^2+1，最小值为 1")
        compose.onNodeWithText(copy["practice.submission.confirm"]).performScrollTo().performClick()
        compose.waitFor(hasText(copy["practice.submission.assess"]) and isEnabled())
        compose.onNodeWithText(copy["practice.submission.assess"]).performScrollTo().performClick()
        // The assessment screen opens on the ASSESS task, whose model round stops in
        // ContextBuilder.teachingGuidance on the emptied SubjectCatalog literal.
        compose.waitFor(hasTestTag("assessment-view-toggle"))
        fun assess() = shell.graph.records.records(shell.workspace).filter { it.ref.kind == "task" && it.payload["intent"] == JsonPrimitive("ASSESS") }.maxByOrNull { it.ref.revision }
        compose.waitUntil(30_000) { assess()?.payload?.get("localIssue") != null }
        assertEquals(JsonPrimitive("Key  is missing in the map."), assess()?.payload?.get("localIssue"))
    }
}
