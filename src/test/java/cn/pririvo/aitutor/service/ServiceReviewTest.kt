/*
 * Both tests start from `askedAQuestion`, which signs in, credits points, asks one question and
 * waits until its run is terminal and the view model idle. The first test goes to the review tab,
 * choosing grade 8 when asked, and generates an exam for the subject whose plan lists the
 * question. It then reopens that paper from history, answers "7" and submits it through the
 * confirmation dialog. The second opens the question's history entry and shares its image. Labels
 * come from either uiCopy keys or Android string resources formatted by `string`.
 */
package cn.pririvo.aitutor.service

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import cn.pririvo.aitutor.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From the launcher's MainActivity: the review and history tabs over a question asked first. */
class ServiceReviewTest : ServiceAppTest() {
    private val vm get() = serviceApp().service.viewModel
    /**
     * Reads the same service property as the top-level uiCopy, which it shadows in this class.
     */
    private val uiCopy get() = serviceApp().service.uiCopy
    private val question = "What is 3 + 4?"

    /**
     * Formats an Android string resource, spreading the arguments into getString's varargs.
     */
    private fun string(id: Int, vararg args: Any) = serviceApp().getString(id, *args)

    /** Signs in, asks [question] on the learning tab and waits for its answer. */
    private fun askedAQuestion() = launchServiceApp().also {
        compose.signIn(standIn)
        standIn.creditPoints(PHONE, 100)
        compose.typeText(copy("service.learning.question"), question)
        compose.clickText(copy("service.learning.confirmed"))
        compose.clickText(copy("service.learning.submit"))
        // Waits for the view model to be idle as well, so later clicks find enabled buttons.
        compose.waitUntil(20_000) { vm.state.value.run?.terminal == true && !vm.state.value.busy }
    }

    @Test
    fun theReviewPlanListsTheStudiedQuestionAndAnExamGeneratedThereIsContinuedFromHistoryAndSubmitted() {
        askedAQuestion()
        compose.clickText(copy("shell.tab.review"))
        // Without a learning grade the review tab asks for one first.
        compose.clickText(learningGradeLabel(uiCopy, 8))
        compose.clickText(copy("service.account.learningGradeContinue"))
        compose.waitForText(question)
        compose.clickText(string(R.string.service_review_exam))
        // Reads the review plan straight from the api for the current profile and takes the
        // subject whose points include the question; `first` throws if none does.
        val subject = serviceApp().service.api.reviewPlan(checkNotNull(vm.state.value.currentProfile).id)
            .first { it.points.any { point -> point.title == question } }
        compose.clickText(subject.name)
        compose.clickText(string(R.string.service_review_exam_generate))
        // The first answer field's label appears once the paper is generated.
        compose.waitForText(string(R.string.service_exam_answer, 1))
        // The open paper is continued from its history entry.
        compose.clickText(copy("service.shell.history"))
        // The history entry is found by the exam prompt built from the subject name, the all-scope
        // label and 10.
        compose.clickText(string(R.string.service_review_exam_prompt, subject.name, string(R.string.service_review_scope_all), 10))
        compose.clickText(string(R.string.service_exam_continue))
        compose.typeText(string(R.string.service_exam_answer, 1), "7")
        compose.clickText(string(R.string.service_exam_submit))
        // The first submit opens a dialog; this click targets the submit button inside it.
        compose.onNode(hasText(string(R.string.service_exam_submit)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText(string(R.string.service_review_exam_result))
        // Answering 7 to the single question is expected to read 1 / 1.
        compose.waitForText("1 / 1")
        assertEquals("EXAM", vm.state.value.intent)
    }

    @Test
    fun aHistoryTaskOpensWithItsDeliveryAndItsImageIsShared() {
        val activity = askedAQuestion()
        compose.clickText(copy("service.shell.history"))
        compose.waitForText(question)
        compose.clickText(question)
        compose.waitForText(copy("service.history.savedProcess"))
        compose.waitForText(copy("service.content.knowledge"))
        compose.waitForText(uiCopy.format("service.history.imageStatus", "status" to copy("service.history.imageReady")))
        compose.clickText(copy("service.history.imageDownload"))
        // The share comes as the next started activity, whose EXTRA_INTENT holds the send intent.
        compose.waitUntil(20_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals("image/png", send?.type)
    }

}
