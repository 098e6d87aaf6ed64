/*
 * Seeds the app's local record store before launch with one confirmed question in a new workspace.
 * It then walks from the mine tab through security to the local history, selects that record,
 * consents and imports it. Finally it checks the single record that reached `standIn`.
 */
package cn.pririvo.aitutor.service

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** From the launcher's MainActivity: the legacy import. */
class ServiceLegacyImportTest : ServiceAppTest() {
    @Test
    fun aLocalRecordIsImportedFromTheLegacyHistory() {
        // The record is written before the app is launched and signed in.
        val records = serviceApp().graph.records
        val workspace = records.createWorkspace(LearnerContext(Stage.JUNIOR, 8, "math", emptySet()))
        // One envelope at revision 1 of question q1, carrying confirmed text and subject.
        records.appendBatch(workspace, listOf(RecordEnvelope(RecordRef("question", "q1", 1), workspace, "t1", "2026-01-01T08:00:00Z",
            buildJsonObject { put("confirmed", true); put("text", "What is 3 + 4?"); put("subject", "math") })), "question-q1")
        launchServiceApp()
        compose.signIn(standIn)
        compose.clickText(copy("shell.tab.mine"))
        compose.clickText(copy("service.mine.security"))
        compose.clickText(copy("service.account.localHistory"))
        compose.waitForText("What is 3 + 4?")
        // Selects the first toggleable node, scrolled into view so the click reaches it.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.clickText(copy("service.legacy.importConsent"))
        compose.awaitNotBusy()
        // The import button's label carries the selected count, so it reads 1 only after the
        // selection above.
        compose.clickText(uiCopy.format("service.legacy.importSelected", "total" to "1"))
        compose.waitForText(copy("service.legacy.imported"))
        // Locks on the state object while reading it; `single()` fails unless exactly one record
        // arrived.
        val imported = synchronized(standIn.state()) { standIn.state().records.values.single() }
        // The import becomes an imported_note that keeps the math subject.
        assertEquals("imported_note" to "math", imported.kind to imported.subject)
        assertTrue("What is 3 + 4?" in imported.revisions.single())
    }
}
