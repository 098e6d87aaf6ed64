package cn.pririvo.aitutor.practice

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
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
import androidx.compose.ui.test.performTextReplacement
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.capture.CaptureController
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.GatewayRecognitionReader
import cn.pririvo.aitutor.core.recognition.RecognitionService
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
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import cn.pririvo.aitutor.navigation.answerPicker
import cn.pririvo.aitutor.navigation.clickUntilGone
import cn.pririvo.aitutor.navigation.waitFor

/**
 * Practice from a review pack's result: the pack's own model round stops, so its practice
 * is saved through PracticeService; the item is answered on the submission screen and sent to be
 * assessed, or answered by photo.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PracticeAssessmentTest : LocalShellTest() {
    private lateinit var taskId: String

    /** The submission screen of a review pack's practice item p1, from the REVIEW tab. */
    private fun openPracticeItem(): MainActivity {
        val activity = openReviewWithOneDue()
        compose.onNodeWithTag("review-due-button").performScrollTo().performClick()
        compose.clickUntilGone(copy["review.backToScope"])
        taskId = checkNotNull(shell.graph.records.records(shell.workspace).single { it.ref.kind == "review-scope" }.taskId)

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
        openItem()
        return activity
    }

    private fun openItem() {
        compose.waitFor(hasTestTag("review-continue-$taskId"))
        compose.onNodeWithTag("review-continue-$taskId").performScrollTo().performClick()
        compose.clickUntilGone(copy["review.result.papers"])
        compose.waitFor(hasText(copy["review.result.action"]))
        compose.onNodeWithText(copy["review.result.action"]).performScrollTo().performClick()
        compose.waitFor(hasText(copy["practice.submission.confirm"]))
    }

    @Test fun aPracticeItemOfAReviewPackIsAnsweredAndAssessed() {
        openPracticeItem()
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

    @Test fun aPracticeItemAnsweredByPhotoShowsTheSavedAnswersVersions() {
        val activity = openPracticeItem()
        fun photo() = compose.onNodeWithText(copy["practice.submission.capture"]).performScrollTo().performClick()
        photo()
        // The answer capture opens linked to the item, and takes a page from the album.
        compose.waitFor(hasText(copy["capture.linked.label"] + "：p1"))
        val picked = File(activity.cacheDir, "answer.png")
        picked.outputStream().use { Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithTag("capture-album").performClick()
        answerPicker(activity, Uri.fromFile(picked))
        compose.waitFor(hasText(copy["capture.page.crop"]))
        // No vision model can be checked here: the page is read by the stand-in as the app's reader
        // reads it with a provider, and the capture shows that draft when it is opened again.
        val capture = CaptureController(shell.workspace, CapturePurpose.ANSWER, shell.graph.records, shell.graph.photos)
        val reader = RecognitionService(shell.graph.records, shell.graph.assets, GatewayRecognitionReader(shell.graph.modelGateway, { checkNotNull(shell.graph.models.selected(ModelRole.SOLVER)) }))
        capture.recognized(runBlocking { reader.recognize(shell.workspace, capture.pages(), CapturePurpose.ANSWER, capture.linkedTask()) }.ref)
        compose.onNodeWithTag("screen-back").performClick()
        openItem()
        photo()
        compose.waitFor(hasTestTag("capture-review-span-page-1"))
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("capture-review-span-page-1"))).performScrollTo().performTextReplacement("(x)^2+1 ≥ 1")
        compose.onNodeWithTag("capture-review-confirm").performScrollTo().performClick()
        compose.waitFor(hasTestTag("saved-version-2"))
        compose.onNodeWithTag("saved-version-1").assertExists()
    }
}
