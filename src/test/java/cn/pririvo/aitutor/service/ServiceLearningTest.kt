package cn.pririvo.aitutor.service

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.materials.LessonWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** S4 and S6 from the launcher's MainActivity: questions on the learning tab against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ServiceLearningTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val standIn = startServiceStandIn()
    private val vm get() = serviceApp().service.viewModel

    @After
    fun stop() = stopServiceStandIn(standIn)

    private fun signInWithPoints(): Activity {
        val activity = launchServiceApp()
        compose.signIn(standIn)
        standIn.creditPoints(PHONE, 100)
        return activity
    }

    private fun ask(question: String) {
        compose.typeText(copy("service.learning.question"), question)
        compose.clickText(copy("service.learning.confirmed"))
        compose.clickText(copy("service.learning.submit"))
    }

    @Test
    fun aTextQuestionWithAChosenTeacherAndActivityIsQuotedRunAndItsAnswerShown() {
        signInWithPoints()
        compose.waitUntil(20_000) { vm.state.value.teachers.isNotEmpty() }
        val stage = vm.state.value.currentProfile?.stage
        val teacher = vm.state.value.teachers.first { it.stages.isEmpty() || stage in it.stages }
        compose.clickText(copy("service.activity.concept"))
        compose.clickText(teacher.name)
        ask("What is **3 + 4**?")
        // The delivery restates the question; its markdown is drawn natively, without the asterisks.
        compose.waitForText("What is 3 + 4?")
        compose.waitForText(copy("service.learning.teacherReply"))
        compose.waitUntil(20_000) { vm.state.value.run?.terminal == true }
        assertEquals(teacher.id, vm.state.value.teacherId)
        assertEquals("CONCEPT", vm.state.value.intent)
    }

    @Test
    fun aFormulaGoesToTheLessonRendererAndFallsBackToReadableTextWhenItNeverReports() {
        val activity = signInWithPoints()
        ask("Solve\n\$\$x^2 = 4\$\$")
        var web: LessonWebView? = null
        compose.waitUntil(20_000) { web = find(activity.window.decorView); web != null }
        val document = checkNotNull(web).webViewClient.shouldInterceptRequest(
            web!!, shadowRequest("https://lesson.local/renderer/document.html"),
        )
        assertTrue(String(checkNotNull(document).data.readBytes()).contains("x^2 = 4"))
        // Robolectric's WebView runs no script, so the page never reports ready: the blocks show as text.
        compose.waitForText("x^2 = 4", substring = true)
    }

    private fun find(view: View): LessonWebView? = when (view) {
        is LessonWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun shadowRequest(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
