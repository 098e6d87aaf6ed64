package cn.pririvo.aitutor.review

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import cn.pririvo.aitutor.navigation.clickUntilGone
import cn.pririvo.aitutor.navigation.openMineRow
import cn.pririvo.aitutor.navigation.waitFor

/**
 * The REVIEW tab of the local shell: the due prompt, and a review pack generated from the
 * due card. The pack's model round stops in ContextBuilder.teachingGuidance on the emptied
 * SubjectCatalog literal, so the result opens on a paused task.
 */
class ReviewPackTest : LocalShellTest() {
    @Test fun theDuePromptNamesTheWrongKnowledgeAndOpensTheReviewTab() {
        shell.seedEvidence("senior.math.functions", "ERROR", 5)
        shell.openLocalTutor()
        compose.waitFor(hasText(copy.format("shell.dueToast.merged", "n" to "1")))
        compose.onNodeWithText("函数").assertExists()
        // The toast's button reaches the review tab from the profile editor too.
        compose.openMineRow("mine-stage-grade")
        compose.onNodeWithText(copy["shell.dueToast.review"]).performClick()
        compose.waitFor(hasTestTag("review-due-count") and hasText("1"))
        compose.onNodeWithTag("knowledge-next-senior.math.functions").assertExists()
    }

    @Test fun generatingAReviewPackOpensItsResultWhereTheModelRoundStops() {
        openReviewWithOneDue()
        compose.onNodeWithTag("review-due-button").performScrollTo().performClick()
        compose.waitFor(hasText(copy["review.backToScope"]))

        val records = shell.graph.records.records(shell.workspace).toList()
        val scope = records.single { it.ref.kind == "review-scope" }
        // GenerateReviewPack asks for three sets.
        assertEquals(JsonPrimitive(3), scope.payload["setCount"])
        val task = checkNotNull(shell.graph.records.current(shell.workspace, "task", checkNotNull(scope.taskId)))
        assertEquals(JsonPrimitive("PAUSED"), task.payload["status"])
        assertEquals(JsonPrimitive("Key  is missing in the map."), task.payload["localIssue"])

        // Back on the scope, the review can be continued, under the time it was started.
        compose.clickUntilGone(copy["review.backToScope"])
        compose.waitFor(hasTestTag("review-continue-${scope.taskId}") and hasText(copy.format("review.continue", "time" to scope.createdAt)))
    }
}
