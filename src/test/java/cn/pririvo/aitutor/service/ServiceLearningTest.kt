/*
 * Drives the learning tab from sign-in to answer, checking both what is drawn and the view model's
 * state. Each test signs in with 100 points credited, then types a question, ticks the
 * confirmation and submits it through `ask`. One test checks that a chosen activity and teacher
 * reach the state and that the restated question is drawn as native markdown. Another revises an
 * answered question and checks the new revision and answer, and a third follows a formula into the
 * LessonWebView's generated document. `find` walks the view tree, and `shadowRequest` feeds the
 * WebView client a request.
 */
package cn.pririvo.aitutor.service

import android.app.Activity
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import cn.pririvo.aitutor.materials.LessonWebView
import io.noties.markwon.core.spans.StrongEmphasisSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** From the launcher's MainActivity: questions on the learning tab against the stand-in, one with a revised question. */
class ServiceLearningTest : ServiceAppTest() {
    /**
     * A getter, so the view model is looked up anew on each access rather than fixed when the test
     * object is created.
     */
    private val vm get() = serviceApp().service.viewModel

    /**
     * Credits PHONE only after signing in, then returns the activity so callers can search its
     * window for views.
     */
    private fun signInWithPoints(): Activity {
        val activity = launchServiceApp()
        compose.signIn(standIn)
        standIn.creditPoints(PHONE, 100)
        return activity
    }

    /**
     * Waits for nothing after submitting, so each caller waits for the answer or state it needs.
     */
    private fun ask(question: String) {
        compose.typeText(copy("service.learning.question"), question)
        compose.clickText(copy("service.learning.confirmed"))
        compose.clickText(copy("service.learning.submit"))
    }

    @Test
    fun aTextQuestionWithAChosenTeacherAndActivityIsQuotedRunAndItsAnswerShown() {
        val activity = signInWithPoints()
        // The teachers list fills after sign-in; picking one from an empty list would make `first`
        // throw.
        compose.waitUntil(20_000) { vm.state.value.teachers.isNotEmpty() }
        val stage = vm.state.value.currentProfile?.stage
        // Takes the first teacher with no stages or with the current profile's stage; `first`
        // throws if none fits.
        val teacher = vm.state.value.teachers.first { it.stages.isEmpty() || stage in it.stages }
        compose.clickText(copy("service.activity.concept"))
        compose.clickText(teacher.name)
        // The asterisks make "3 + 4" bold markdown, which the later assertions expect drawn
        // without them.
        ask("What is **3 + 4**?")
        // The delivery restates the question; its markdown is drawn natively, bold and without the asterisks.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("native-markdown")).fetchSemanticsNodes().isNotEmpty() }
        // Takes the first TextView found depth-first under the decor view; the cast fails if its
        // text is not Spanned.
        val answer = checkNotNull(find(activity.window.decorView, TextView::class.java)).text as Spanned
        assertEquals("What is 3 + 4?", answer.toString().trim())
        // Bold rendering is shown by at least one StrongEmphasisSpan anywhere in the text.
        assertTrue(answer.getSpans(0, answer.length, StrongEmphasisSpan::class.java).isNotEmpty())
        compose.waitForText(copy("service.learning.teacherReply"))
        // The state is read only once the run is terminal, so the teacher and intent are those the
        // finished run kept.
        compose.waitUntil(20_000) { vm.state.value.run?.terminal == true }
        assertEquals(teacher.id, vm.state.value.teacherId)
        // CONCEPT follows from the concept activity clicked above.
        assertEquals("CONCEPT", vm.state.value.intent)
    }

    @Test
    fun anAnsweredQuestionIsRevisedAndItsNewTextAnswered() {
        signInWithPoints()
        ask("What is 3 + 4?")
        compose.clickText(copy("service.learning.editQuestion"))
        // Finds the editable field by its label text; performTextReplacement replaces the old
        // question instead of appending to it.
        compose.onNode(hasText(copy("service.learning.revisedQuestion")) and hasSetTextAction()).performTextReplacement("What is 3 + 5?")
        compose.clickText(copy("service.learning.reviseConfirm"))
        compose.waitForText(copy("service.learning.revised"))
        // The first question is expected as revision 1, so one confirmed edit gives 2.
        assertEquals(2, vm.state.value.taskRevision)
        // The revised text must be confirmed and submitted again before it is answered.
        compose.clickText(copy("service.learning.confirmed"))
        compose.clickText(copy("service.learning.submit"))
        compose.waitUntil(20_000) { vm.state.value.run?.terminal == true && vm.state.value.result.isNotBlank() }
        // The answer echoes the asked question, so equality shows the revised text was sent.
        assertEquals("What is 3 + 5?", vm.state.value.result)
    }

    @Test
    fun aFormulaGoesToTheLessonRendererAndFallsBackToReadableTextWhenItNeverReports() {
        val activity = signInWithPoints()
        // The escaped dollar signs put a literal $$…$$ display-formula block into the question.
        ask("Solve\n\$\$x^2 = 4\$\$")
        var web: LessonWebView? = null
        // The lambda stores the view as a side effect and reports whether it was found, polling
        // until the formula answer is drawn.
        compose.waitUntil(20_000) { web = find(activity.window.decorView, LessonWebView::class.java); web != null }
        // Calls the client's interceptor directly for the renderer document URL, so the generated
        // page is read without a network; `checkNotNull` fails if that URL is not intercepted.
        val document = checkNotNull(web).webViewClient.shouldInterceptRequest(
            web!!, shadowRequest("https://lesson.local/renderer/document.html"),
        )
        assertTrue(String(checkNotNull(document).data.readBytes()).contains("x^2 = 4"))
        // Robolectric's WebView runs no script, so the page never reports ready: the blocks show as text.
        compose.waitForText("x^2 = 4", substring = true)
    }

    /**
     * Depth-first search: returns the view itself when it has the type, else the first match among
     * children in index order, else null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * A minimal main-frame GET with no headers, enough to call shouldInterceptRequest by hand.
     */
    private fun shadowRequest(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
