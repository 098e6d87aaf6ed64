package cn.pririvo.aitutor.history

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.now
import cn.pririvo.aitutor.review.LocalShellTest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import cn.pririvo.aitutor.navigation.waitFor

/** The HISTORY page opened from the chat's menu in the local shell. */
class HistoryPageTest : LocalShellTest() {
    // A chat question's first turn: the coordinator asks before any model round.
    private fun ask(taskId: String, body: String) = runBlocking {
        val coordinator = shell.graph.teaching(shell.workspace)
        val message = RecordEnvelope(RecordRef("message", UUID.randomUUID().toString(), 1), shell.workspace, taskId, now(), buildJsonObject {
            put("role", "student"); put("displayed", true); put("body", body); put("response", "MESSAGE")
        })
        coordinator.start(shell.workspace, StudyIntent.PROBLEM, message)
        coordinator.advance(taskId, message)
    }

    @Test fun historyIsSearchedAndFilteredWhileTheSubjectFixHasNoSubjects() {
        ask("t1", "解方程 2x+3=7")
        ask("t2", "什么是函数的单调性？")
        shell.openLocalTutor()
        compose.waitFor(hasTestTag("chat-more"))
        compose.onNodeWithTag("chat-more").performClick()
        compose.waitFor(hasTestTag("history-entry") and isEnabled())
        compose.onNodeWithTag("history-entry").performClick()
        compose.waitFor(hasTestTag("history-item-t1"))

        compose.onNodeWithTag("history-search").performTextInput("单调")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("history-item-t1")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasTestTag("history-item-t2")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("history-search").performTextClearance()
        compose.waitFor(hasTestTag("history-item-t1"))

        // HistoryNames.load rests on LearningCatalog, which the emptied SubjectCatalog literals break:
        // no conversation has a subject name, so the filter offers all and unclassified alone ...
        compose.onNodeWithTag("history-filter", useUnmergedTree = true).performClick()
        compose.onNodeWithTag("history-filter-unclassified").performClick()
        compose.onNodeWithTag("history-item-t2").assertExists()
        // ... and the subject fix menu lists no subject, so neither a fix nor a teacher choice can start.
        compose.onNodeWithTag("history-subject-fix-t1").performClick()
        val option = SemanticsMatcher("a subject option") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("history-subject-option-") == true }
        compose.onAllNodes(option).assertCountEquals(0)
    }
}
