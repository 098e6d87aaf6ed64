package cn.pririvo.aitutor.service

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** From the launcher's MainActivity: a study record listed and opened, the course context saved and read back. */
class ServiceStudyDialogsTest : ServiceAppTest() {
    @Before
    fun signIn() {
        launchServiceApp()
        compose.signIn(standIn)
    }

    @Test
    fun aStudyRecordOfAnAnsweredQuestionIsListedAndOpened() {
        standIn.creditPoints(PHONE, 10)
        askAndWait("What is 3 + 4?", "7")
        assertEquals("correction", synchronized(standIn.state()) { standIn.state().records.values.single().kind })
        // An exam on that question leaves a record of its paper too.
        serviceApp().service.viewModel.startReview("math", "EXAM", "all", "Exam paper")
        compose.waitUntil(30_000) { synchronized(standIn.state()) { standIn.state().records.size == 2 } }
        compose.clickText(copy("shell.tab.mine"))
        heldAnswers { compose.clickText(copy("service.mine.reviewRecords")) }
        compose.waitForNode(hasText(copy("service.records.correction"), substring = true))
        heldAnswers { compose.clickText(copy("service.records.correction"), substring = true) }
        compose.waitForNode(hasText(uiCopy.format("service.records.evidence", "value" to "verified")))
        heldAnswers { compose.clickText(copy("service.records.exam"), substring = true) }
        // The exam record's paper is read (an unread record shows the generic label) and answered below it.
        compose.waitForNode(hasText(copy("service.records.submit")))
        compose.onNodeWithText(copy("service.records.structuredRecord")).assertDoesNotExist()
    }

    @Test
    fun theCourseContextIsSavedAndReadBack() {
        val profile = setLearningGrade(8)
        openCourseContext()
        val save = hasText(copy("service.common.save")) and hasClickAction() and hasAnyAncestor(isDialog())
        // The dialog reads the saved context first and takes input once that is done.
        compose.waitForNode(save and isEnabled())
        compose.onNodeWithText(copy("service.course.progress")).performTextInput("Unit 3: fractions")
        compose.onNode(save).performClick()
        compose.awaitOnMain { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        assertEquals("Unit 3: fractions", synchronized(standIn.state()) { standIn.state().courseContext["${profile.id}|junior|math"] })
        openCourseContext()
        compose.waitForNode(hasText("Unit 3: fractions"))
    }

    /** Opens the course context once the teachers are loaded: the dialog's subject defaults to the first teacher's, and a profile change reloads them. */
    private fun openCourseContext() {
        compose.waitUntil(20_000) { serviceApp().service.viewModel.state.value.teachers.isNotEmpty() }
        heldAnswers { compose.clickText(copy("service.account.courseContext")) }
    }

    /**
     * Runs [action] while the stand-in holds its answers, until a few frames have passed: under the
     * Compose test rule, a dialog's read that is answered while the dialog is still composing its
     * loading state leaves that state showing.
     */
    private fun heldAnswers(action: () -> Unit) = synchronized(standIn.state()) {
        action()
        var frames = 0
        compose.awaitOnMain { ++frames > 5 }
    }
}
