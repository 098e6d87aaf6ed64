package cn.pririvo.aitutor.learning

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.Protocol
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionReader
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.keystore.AndroidKeyStoreProvider
import stubs.llm.LlmStandIn

/**
 * The chat tab from MainActivity (the .LocalTutor alias) with a solver model on the LLM
 * stand-in. The first turn asks back without a model; every model round then stops in
 * ContextBuilder.teachingGuidance, where the emptied SubjectCatalog literal makes LearningCatalog fail.
 */
@RunWith(AndroidJUnit4::class)
abstract class ChatTab {
    @get:Rule val compose = appComposeRule()
    protected lateinit var llm: LlmStandIn
    protected lateinit var graph: AppGraph
    protected lateinit var workspace: String
    private var activity: ActivityController<MainActivity>? = null

    @Before fun start() {
        AndroidKeyStoreProvider.install()
        llm = LlmStandIn(apiKey = "sk-chat").start()
        graph = ApplicationProvider.getApplicationContext<TutorApplication>().graph
        workspace = graph.records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))
        graph.profiles.registerImported(workspace)
        graph.profiles.switchWorkspace(workspace)
        val config = ModelConfig("chat", "Chat", llm.baseUrl, "stand-in-tutor", Protocol.CHAT_COMPLETIONS, "chat-key")
        graph.models.save(config, "sk-chat")
        val ticket = graph.models.beginProbe(config.id)
        graph.models.recordProbe(ticket, ModelRole.SOLVER, runBlocking { graph.checkModel(config, ModelRole.SOLVER) })
        graph.models.select(ModelRole.SOLVER, config.id)
    }

    // The activity is closed once its round has ended, so none of it runs on into the next test.
    @After fun stop() {
        activity?.let { idle(); it.pause().stop().destroy() }
        llm.stop()
    }

    protected fun launch() {
        activity = launchLocalApp()
        waitFor(hasTestTag("chat-input"))
    }

    protected fun until(condition: () -> Boolean) = try {
        compose.waitUntil(20_000, condition)
    } catch (timeout: Throwable) {
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString())
        throw timeout
    }

    protected fun waitFor(matcher: SemanticsMatcher) =
        until { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    // Rounds run on the IO dispatcher; the chat takes the next action once the round has ended.
    protected fun idle() = until { !graph.learningModel().state.value.busy }

    // Menu items sit in popups placed outside the small Robolectric window, so they are clicked by their action.
    protected fun tap(matcher: SemanticsMatcher) = compose.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)

    protected fun send(text: String) {
        compose.onNodeWithTag("chat-input").performTextInput(text)
        compose.onNodeWithTag("chat-send").performClick()
    }

    protected fun selectedTask() = graph.chatSessions.selection(workspace).taskId
    protected fun task(id: String? = selectedTask()) = checkNotNull(graph.records.current(workspace, "task", checkNotNull(id)))

    // The question is asked back by the flow, without a model.
    protected fun askQuestion(): String {
        launch()
        send("解方程 2x+3=7")
        waitFor(hasText("先说说你的思路，或者你已经做到哪一步了？"))
        idle()
        return checkNotNull(selectedTask())
    }

    // The mode chip corrects the current task's intent, which moves the chat to a new task.
    protected fun correctIntent(intent: StudyIntent) {
        val before = selectedTask()
        compose.onNodeWithTag("mode-chip").performClick()
        tap(hasTestTag(modeChipOptionTag(intent)))
        // The menu's exit and the dialog's entry settle on the test clock.
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithTag("chat-correct-confirm").performClick()
        until { selectedTask() != before }
    }

    // The model round stops on the emptied literal: the chat shows the failure and its continue control.
    protected fun waitForStoppedRound() {
        waitFor(hasText("Key  is missing in the map."))
        waitFor(hasTestTag("chat-interrupted-continue"))
        idle()
    }

    // A photo of two questions is sent from the chat, recognized, reviewed and both are confirmed into the queue.
    protected fun queuePhotoQuestions(): LearningViewModel {
        launch()
        val model = graph.learningModel()
        // No vision model can be chosen here (the probe's image check rests on the emptied
        // VisionChallenge literals), so the chat's recognition seam gets a reader that answers as
        // one would: two complete questions on the page.
        model.photoRecognition = {
            RecognitionService(graph.records, graph.assets, object : RecognitionReader {
                override suspend fun read(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?) =
                    Json.parseToJsonElement("""{"questions":[${question("q1", "2+3=?")},${question("q2", "5-1=?")}]}""").jsonObject
            })
        }
        // The pages come back from the photo picker through attachPhotos, as the shell hands them on.
        idle()
        val page = graph.assets.importAsset(workspace, byteArrayOf(1, 2, 3).inputStream(), "image/png")
        assertTrue(model.attachPhotos(listOf(PhotoPage(page, page, 0))))
        waitFor(hasTestTag("chat-draft-photo"))
        idle()
        compose.onNodeWithTag("chat-send").performClick()
        waitFor(hasTestTag("inline-photo-review"))
        idle()
        // The review scrolls above the small window, so its buttons are clicked by their action.
        tap(hasText("全选完整的题"))
        tap(hasTestTag("capture-review-confirm"))
        waitFor(hasTestTag("inline-question-queue"))
        idle()
        return model
    }

    protected fun question(id: String, text: String) =
        """{"id":"$id","text":"$text","completeness":"COMPLETE","conditions":{},"regions":[{"id":"r-$id","text":"$text","region":[0.1,0.1,0.5,0.5],"uncertain":false,"reason":null}]}"""
}

class ChatQuestionRetryTest : ChatTab() {
    @Test fun aQuestionsModelRoundStopsOnTheEmptiedCatalogAndIsRetried() {
        askQuestion()
        send("先移项得到 2x=4")
        waitForStoppedRound()
        val stopped = task()
        assertEquals(JsonPrimitive("PAUSED"), stopped.payload["status"])
        compose.onNodeWithTag("chat-interrupted-continue").performClick()
        // The retry runs the round again, which stops at the same place.
        until { task().ref.revision > stopped.ref.revision }
        waitForStoppedRound()
    }
}

class ChatPauseTest : ChatTab() {
    @Test fun aPausedTaskResumesWithTheNextReply() {
        askQuestion()
        // The send button pauses while a round runs; a round without a model ends before a click lands.
        graph.learningModel().pause()
        until { task().payload["status"] == JsonPrimitive("PAUSED") }
        send("我不会")
        until { graph.records.records(workspace).any { it.payload["body"] == JsonPrimitive("我不会") } }
        waitForStoppedRound()
    }
}

internal fun AppGraph.learningModel(): LearningViewModel =
    ViewModelProvider(learningViewModels, object : ViewModelProvider.Factory {})[
        "chat-${profiles.activeWorkspace()}", LearningViewModel::class.java,
    ]
