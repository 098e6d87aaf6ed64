/*
 * Signs in through the launched service app before each test. One test checks that a learning
 * grade set to 8 reaches both the returned profile and the view model state. The other submits a
 * support ticket, opens it in a dialog and replies, waiting for the busy state to clear before
 * each send. It then compares both the state's message list and the dialog contents.
 */
package cn.pririvo.aitutor.service

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** From the launcher's MainActivity: the mine tab's study records, profile page and tickets. */
class ServiceAccountTest : ServiceAppTest() {
    @Before
    fun signIn() {
        launchServiceApp()
        // @Before runs this once per test, so each test starts already signed in.
        compose.signIn(standIn)
    }

    @Test
    fun theLearningGradeIsSet() {
        val profile = setLearningGrade(8)
        assertEquals(8, profile.grade)
        assertEquals(8, serviceApp().service.viewModel.state.value.currentProfile?.learningGrade)
    }

    @Test
    fun aTicketIsCreatedOpenedAndAnswered() {
        compose.clickText(copy("shell.tab.mine"))
        compose.clickText(copy("service.mine.support"))
        compose.onNodeWithText(copy("service.account.ticketTitle")).performTextInput("Points missing")
        compose.onNodeWithText(copy("service.account.ticketDescription")).performTextInput("My top-up did not arrive.")
        compose.awaitNotBusy()
        compose.clickText(copy("service.account.submitTicket"))
        // The list row pairs the ticket title with the localized label for the "open" state.
        val listed = "Points missing · ${stateLabel(uiCopy, "open")}"
        compose.waitForText(listed)
        compose.clickText(listed)
        // The description is looked up only inside a dialog, so a match in the list row does not
        // count.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("My top-up did not arrive.") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(copy("service.account.ticketReply")).performTextInput("It came an hour later.")
        compose.awaitNotBusy()
        compose.clickText(copy("service.account.ticketSend"))
        val vm = serviceApp().service.viewModel
        // Two messages are expected: the description from creation and then the reply, in that
        // order.
        compose.waitUntil(20_000) { vm.state.value.ticketDetail?.messages?.size == 2 }
        assertEquals(listOf("My top-up did not arrive.", "It came an hour later."), vm.state.value.ticketDetail?.messages)
        compose.onNode(hasText("It came an hour later.") and hasAnyAncestor(isDialog())).assertExists()
    }
}
