/*
 * Exercises the capture screens by setting each composable directly on a MainActivity launched
 * through launchLocalApp. Before the launch, a fresh workspace is created, registered and made
 * active. An LlmStandIn runs for each test and serves as the endpoint of the vision provider saved
 * by visionProvider. Results are read back through the graph: the capture-session record for crop
 * and turn, and saved question and submission records for review and linking. One test supplies
 * its own RecognitionReader with fixed questions, so the review's selection rules are checked
 * without any model.
 */
package cn.pririvo.aitutor.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import cn.pririvo.aitutor.core.recognition.GatewayRecognitionReader
import cn.pririvo.aitutor.navigation.launchLocalApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.Protocol
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.recognition.RecognitionReader
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreProvider
import stubs.llm.LlmStandIn

/**
 * The photo screens in the local app, started through the .LocalTutor alias with a
 * workspace: an album pick cropped and turned, recognized by the vision model of the LLM stand-in
 * and reviewed; the review's selection and edits; a saved capture's versions.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureFlowTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * Started in start() and stopped in stop(), so each test gets its own LlmStandIn.
     */
    private lateinit var llm: LlmStandIn
    private val context = ApplicationProvider.getApplicationContext<TutorApplication>()
    /**
     * A getter, so every use reads the application's current graph rather than one captured when
     * the test object was built.
     */
    private val graph get() = context.graph
    private val copy get() = graph.uiCopy
    private lateinit var workspace: String
    private lateinit var activity: MainActivity

    /**
     * The workspace is created, registered and switched to before launchLocalApp, so it is already
     * the active workspace when the activity starts.
     */
    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        llm = LlmStandIn().start()
        workspace = graph.records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))
        graph.profiles.registerImported(workspace)
        graph.profiles.switchWorkspace(workspace)
        activity = launchLocalApp().get()
    }

    @After
    fun stop() = llm.stop()

    /**
     * setContent replaces the activity's whole UI, so each test drives one screen with its own
     * callbacks instead of navigating to it.
     */
    private fun show(content: @Composable () -> Unit) = activity.setContent(content = content)

    /**
     * Matches by tag when one is given and otherwise by text; calling with neither throws at
     * text!!. Each wait gives up after 60 seconds.
     */
    private fun waitFor(tag: String? = null, text: String? = null) = compose.waitUntil(60_000) {
        compose.onAllNodes(if (tag != null) hasTestTag(tag) else hasText(text!!)).fetchSemanticsNodes().isNotEmpty()
    }

    // A 60×20 picture as the album hands it over.
    private fun pickedImage(): Uri {
        // The picture is solid red, so any crop keeps the same colour and only the size shows the
        // turn.
        val bitmap = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Each call overwrites the same cache file and returns the same file URI.
        val file = File(context.cacheDir, "picked.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * The config is saved in graph.models together with a key before it is returned.
     */
    private fun visionProvider(): ModelConfig {
        val config = ModelConfig("vision", "Vision", llm.baseUrl, "stand-in-vision", Protocol.CHAT_COMPLETIONS, "vision-key")
        graph.models.save(config, "sk-vision")
        return config
    }

    @Test
    fun albumPickIsCroppedAndTurnedButRecognitionStopsWithoutACheckedVisionModel() {
        // The vision check's colour picture is among the emptied literals, and the stand-in reads
        // no image: the provider cannot pass as a vision model, so none can be chosen.
        val config = visionProvider()
        // beginProbe comes before the check, and recordProbe stores the report under the ticket
        // that beginProbe returned.
        val ticket = graph.models.beginProbe(config.id)
        val report = runBlocking { graph.checkModel(config, ModelRole.VISION) }
        graph.models.recordProbe(ticket, ModelRole.VISION, report)
        assertFalse(report.usable)
        // Selecting a provider whose recorded vision probe failed is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { graph.models.select(ModelRole.VISION, config.id) }

        show { CaptureScreen(graph, workspace, CapturePurpose.QUESTION, onSaved = {}, onBack = {}) }
        compose.onNodeWithTag("capture-album").performClick()
        // The system picker answers with the picked file.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers the album intent the screen has just started, with the picked file as its data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(pickedImage()))
        waitFor(text = copy.get("capture.page.crop"))
        compose.onNodeWithText(copy.get("capture.page.crop")).performClick()
        waitFor(tag = "crop-frame")
        compose.onNodeWithTag("crop-rotate-save").performClick()
        waitFor(tag = "capture-album")
        // Saving the crop screen replaces the page's selected asset in the capture-session record;
        // the wait ends once selected and original differ.
        compose.waitUntil(60_000) { session().selected != session().original }
        val page = session()
        val turned = graph.assets.open(workspace, page.selected.id).use { BitmapFactory.decodeStream(it) }
        // The 60×20 picture, turned a quarter, comes back 20 wide and 60 high.
        assertEquals(20 to 60, turned.width to turned.height)

        // The page stays busy, its buttons disabled, until the turn's save has finished.
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("capture-recognize") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("capture-recognize").performScrollTo().performClick()
        // With no usable vision model selected, recognition ends on the failure message instead of
        // a review.
        waitFor(text = copy.get("capture.recognizeFailed"))
    }

    @Test
    fun aPageIsRecognizedByTheStandInThenEditedAndConfirmed() {
        // The app's reader, handed the provider the way the photo recognition screen takes a service.
        val config = visionProvider()
        // The reader's lambda always returns this config, so recognition uses the provider even
        // though it was never checked or selected.
        val service = RecognitionService(graph.records, graph.assets, GatewayRecognitionReader(graph.modelGateway, { config }))
        // The imported asset serves as both the original and the selected page below.
        val asset = graph.photos.import(workspace, pickedImage())
        var saved: RecordRef? = null
        show {
            ChatPhotoRecognition(graph, workspace, listOf(PhotoPage(asset, asset, 0)), CapturePurpose.QUESTION, null, service,
                onConfirmed = { saved = it }, onCancel = {})
        }
        // The stand-in reads no image: it reports the page it received and leaves the text to the student.
        waitFor(tag = "capture-review-span-page-1")
        // The missing-question notice is shown, and confirm stays disabled until question text is
        // entered.
        compose.onNodeWithText(copy.get("capture.review.missingQuestion")).assertExists()
        compose.onNodeWithTag("capture-review-confirm").assertIsNotEnabled()
        // The question field is found by its label and the span field by its ancestor tag, each
        // through its set-text action.
        compose.onNode(hasSetTextAction() and hasText(copy.get("capture.review.questionLabel"))).performTextReplacement("求 2+3 的值")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("capture-review-span-page-1"))).performScrollTo().performTextReplacement("2+3=5")
        compose.onNodeWithTag("capture-review-confirm").performScrollTo().assertIsEnabled().performClick()
        val failed = hasText(copy.get("capture.notice.saveFailed"))
        // Either outcome ends the wait, so a failed save does not use up the full 60 seconds;
        // checkNotNull then fails with the printed semantics tree as its message.
        compose.waitUntil(60_000) { saved != null || compose.onAllNodes(failed).fetchSemanticsNodes().isNotEmpty() }
        val question = graph.records.read(workspace, checkNotNull(saved) { compose.onRoot().printToString() }).payload
        assertEquals("求 2+3 的值", question.getValue("questionText").jsonPrimitive.content)
        assertEquals(JsonPrimitive(true), question["confirmed"])
    }

    /**
     * Reads the pages of the first capture-session record; single throws unless exactly one page
     * is stored.
     */
    private fun session() = Json.decodeFromJsonElement<List<PhotoPage>>(
        graph.records.records(workspace).first { it.ref.kind == "capture-session" }.payload.getValue("pages"),
    ).single()

    /**
     * Uncertain spans carry a reason and the others a JSON null; every span gets the same four
     * region numbers.
     */
    private fun span(id: String, text: String, uncertain: Boolean) = buildJsonObject {
        put("id", id); put("text", text); put("uncertain", uncertain); put("reason", if (uncertain) "看不清" else null)
        putJsonArray("region") { add(JsonPrimitive(0.1)); add(JsonPrimitive(0.1)); add(JsonPrimitive(0.5)); add(JsonPrimitive(0.5)) }
    }

    /**
     * runBlocking lets plain test code call the suspending recognize.
     */
    private fun recognized(service: RecognitionService, asset: PhotoPage): RecognitionDraft = runBlocking {
        service.recognize(workspace, listOf(asset), CapturePurpose.QUESTION)
    }

    @Test
    fun theReviewConfirmsSelectedQuestionsOnceTheirUnclearMarksAreResolved() {
        val asset = graph.photos.import(workspace, pickedImage())
        // The reader ignores its inputs and returns three questions: q1 complete and clear, q2
        // needing review with one uncertain span, and q3 incomplete with empty text.
        val service = RecognitionService(graph.records, graph.assets, object : RecognitionReader {
            override suspend fun read(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?) = buildJsonObject {
                putJsonArray("questions") {
                    addJsonObject { put("id", "q1"); put("text", "2+3=?"); put("completeness", "COMPLETE"); putJsonArray("options") {}; put("conditions", buildJsonObject {}); putJsonArray("regions") { add(span("r1", "2+3=?", false)) } }
                    addJsonObject { put("id", "q2"); put("text", "x□=4"); put("completeness", "NEEDS_REVIEW"); put("reason", "污迹"); putJsonArray("options") {}; put("conditions", buildJsonObject {}); putJsonArray("regions") { add(span("r2", "x□", true)) } }
                    addJsonObject { put("id", "q3"); put("text", ""); put("completeness", "INCOMPLETE"); put("reason", "被裁掉"); putJsonArray("options") {}; put("conditions", buildJsonObject {}); putJsonArray("regions") { add(span("r3", "", false)) } }
                }
            }
        })
        val draft = recognized(service, PhotoPage(asset, asset, 0))
        val saved = mutableListOf<RecordRef>()
        var rephoto = false
        show {
            // The scrolling column lets performScrollTo reach the lower questions.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each confirmation appends the refs that confirmSelected returns, so saved keeps
                // the order of confirmation.
                RecognitionReviewScreen(draft, graph.photos, copy, onConfirm = {}, onBack = {},
                    onConfirmSelected = { saved += service.confirmSelected(draft, it) }, onRephoto = { rephoto = true })
            }
        }
        waitFor(tag = "capture-review-question-q2")
        // With nothing selected, confirm is disabled.
        compose.onNodeWithTag("capture-review-confirm").assertIsNotEnabled()
        compose.onNodeWithTag("capture-review-select-q1").performClick()
        compose.onNodeWithTag("capture-review-confirm").assertIsEnabled()
        // The second question still holds an unreadable mark.
        compose.onNodeWithTag("capture-review-select-q2").performScrollTo().performClick()
        compose.onNodeWithTag("capture-review-confirm").assertIsNotEnabled()
        // Editing the uncertain span clears its mark, and the edit also reaches the question text,
        // which the last assertion expects to be x2=4.
        compose.onNodeWithTag("capture-review-span-q2-r2").performScrollTo().performTextReplacement("x2")
        compose.onNodeWithTag("capture-review-confirm").performScrollTo().assertIsEnabled().performClick()
        // An incomplete question cannot be chosen; it asks for a new photo.
        compose.onNodeWithTag("capture-review-rephoto-q3").performScrollTo().performClick()
        // Lets the rephoto callback run before the flag is read.
        compose.waitForIdle()
        assertTrue(rephoto)
        // Only q1 and q2 were saved, in that order; q3 produced no record.
        assertEquals(listOf("2+3=?", "x2=4"), saved.map { graph.records.read(workspace, it).payload.getValue("questionText").jsonPrimitive.content })
    }

    @Test
    fun aSavedAnswerShowsEachVersionAndGainsOneWhenLinked() {
        val asset = graph.photos.import(workspace, pickedImage())
        // The question belongs to task-1, while the answer below starts with no task.
        val question = RecordEnvelope(RecordRef("question", "question-1", 1), workspace, "task-1", "2026-01-01T08:00:00Z", buildJsonObject {
            put("confirmed", true); put("missingQuestion", false); put("questionText", "求 2+3")
        })
        val answer = RecordEnvelope(RecordRef("submission", "answer-1", 1), workspace, null, "2026-01-01T08:05:00Z", buildJsonObject {
            put("confirmed", true)
            put("pages", Json.encodeToJsonElement(listOf(PhotoPage(asset, asset, 0))))
            // A single clear step, whose text the saved screen is expected to show.
            putJsonArray("steps") { add(span("s1", "2+3=5", false)) }
        })
        graph.records.appendBatch(workspace, listOf(question, answer), "seed")
        show { SavedCaptureScreen(graph, answer.ref, onBack = {}, onNewQuestion = {}) }
        waitFor(tag = "saved-version-1")
        compose.onNodeWithText("2+3=5").assertExists()
        // The answer is not gradable while it has no task.
        compose.onNodeWithText(copy.get("capture.saved.notGradable")).assertExists()
        // The link button's text is the linkAction copy, a full-width colon and the question text.
        compose.onNodeWithText(copy.get("capture.saved.linkAction") + "：求 2+3").performScrollTo().performClick()
        // Linking writes a second revision of the answer.
        waitFor(tag = "saved-version-2")
        compose.onNodeWithText(copy.get("capture.saved.readyToGrade")).assertExists()
        val linked = graph.records.read(workspace, answer.ref.copy(revision = 2))
        assertEquals("task-1", linked.taskId)
        // currentOnly = false returns every revision, so answer-1 has exactly two.
        assertTrue(graph.records.records(workspace, currentOnly = false).count { it.ref.id == "answer-1" } == 2)
        assertNotEquals(answer.payload, linked.payload)
    }
}
