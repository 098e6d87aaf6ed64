package cn.pririvo.aitutor.learning

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.time.OffsetDateTime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat view model's own rules: one action at a time, the saved composer, the pruned selection. */
@RunWith(RobolectricTestRunner::class)
class LearningViewModelTest {
    private lateinit var graph: AppGraph
    private lateinit var workspace: String

    @Before fun setUp() {
        graph = AppGraph(ApplicationProvider.getApplicationContext())
        // Registered on the device, as an imported workspace is.
        workspace = graph.records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))
        graph.profiles.registerImported(workspace)
    }

    // No solver model is chosen, so no round reaches a model.
    private fun model() = LearningViewModel(graph, workspace, solverReady = { false }).also(::settle)

    // Action bodies run on the IO dispatcher and end their round on the main looper.
    private fun settle(model: LearningViewModel) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.state.value.busy) return
            Thread.sleep(10)
        }
        error("the action never ended")
    }

    @Test fun anActionIsBusyUntilItsRoundEndsAlsoWhenItFails() {
        val model = model()
        // The record store's lock is held, so the round's read on the IO dispatcher waits and the
        // round cannot end before it is checked.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        StoreIO(context.noBackupFilesDir.toPath().toRealPath().resolve("learning")).locked {
            assertTrue(model.refresh())
            assertTrue(model.state.value.busy)
            // A second action is refused while one runs.
            assertFalse(model.refresh())
        }
        settle(model)
        assertFalse(model.state.value.turnActive)
        assertNull(model.state.value.error)
        // A failing body reports the generic error and still resets busy.
        assertTrue(model.retryExport("no-such-snapshot"))
        settle(model)
        assertEquals(graph.uiCopy["chat.error.generic"], model.state.value.error)
        assertTrue(model.refresh())
    }

    @Test fun theComposerIsSavedForTheNextModelAndRestoredWhenASendFails() {
        model().saveComposer("你好", emptyList())
        val model = model()
        assertEquals("你好", model.composerState.value.text)
        // No capture holds this asset, so the send fails after clearing the composer.
        model.saveComposer("看图", listOf("missing-asset"))
        assertTrue(model.submit("看图", StudyIntent.PROBLEM, listOf("missing-asset")))
        assertEquals(ChatComposerState(), model.composerState.value)
        settle(model)
        assertEquals(ChatComposerState("看图", listOf("missing-asset")), model.composerState.value)
    }

    @Test fun aSavedSelectionSurvivesOnlyWhileItsRecordsExist() {
        graph.chatSessions.select(workspace, "gone-task", "gone-parent", "MESSAGE")
        model()
        assertNull(graph.chatSessions.selection(workspace).taskId)
        assertNull(graph.chatSessions.selection(workspace).parentTaskId)
        // A confirmed question keeps its task selected even before the task record exists.
        val question = RecordEnvelope(
            RecordRef("question", "q1", 1), workspace, "t1", OffsetDateTime.now().toString(),
            buildJsonObject { put("confirmed", true) },
        )
        graph.records.appendBatch(workspace, listOf(question), "question-q1")
        graph.chatSessions.select(workspace, "t1", null, "MESSAGE")
        assertEquals("task:t1", model().photoScope())
        assertEquals("t1", graph.chatSessions.selection(workspace).taskId)
    }
}
