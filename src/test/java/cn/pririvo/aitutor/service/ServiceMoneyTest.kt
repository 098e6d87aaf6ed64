package cn.pririvo.aitutor.service

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.service.ServiceStandIn
import stubs.service.StandInState

/** From the launcher's MainActivity: step-up verification, wallet and bills, orders and refunds. */
class ServiceMoneyTest : ServiceAppTest() {
    @Test
    fun theMoneyPageAsksForStepUpVerificationAndAWrongCodeIsRefused() {
        launchServiceApp()
        compose.signIn(standIn)
        compose.clickText(copy("service.shell.finance"))
        compose.waitForText(copy("service.money.verificationNote"))
        compose.clickText(copy("service.account.verification"))
        compose.awaitNotBusy()
        compose.clickText(copy("service.verification.requestCode"))
        val vm = serviceApp().service.viewModel
        compose.waitUntil(20_000) { vm.state.value.managementChallengeId.isNotBlank() && !vm.state.value.busy }
        val code = checkNotNull(standIn.lastCode(PHONE))
        compose.onNodeWithText(copy("service.verification.code")).performTextInput(if (code == "000000") "111111" else "000000")
        compose.clickText(copy("service.verification.verify"))
        compose.waitForText(copy("service.error.invalidCode"))
        assertNull(vm.state.value.management)
        compose.clickText(copy("service.common.gotIt"))
        compose.onNodeWithText(copy("service.verification.code")).performTextReplacement(code)
        compose.clickText(copy("service.verification.verify"))
        compose.waitUntil(20_000) { vm.state.value.management?.valid() == true && !vm.state.value.busy }
        compose.waitForText(copy("service.money.noOrders"))
        compose.onNodeWithText(copy("service.money.verificationNote")).assertDoesNotExist()
        assertEquals("management", vm.state.value.management?.scope)
    }

    @Test
    fun theWalletShowsTheAvailablePointsAndTheBillsOfARun() {
        launchServiceApp()
        compose.signIn(standIn)
        standIn.creditPoints(PHONE, 10)
        askAndWait("What is 3 + 4?")
        compose.clickText(copy("shell.tab.mine"))
        val available = synchronized(standIn.state()) { standIn.state().accounts.values.single().available }
        assert(available < 10 * 10_000L)
        compose.waitForText(uiCopy.format("service.wallet.points", "points" to WholePoints.available(available.toString())))
        compose.clickText(copy("service.wallet.usageLink"))
        compose.waitForText(copy("service.mine.billTitle"))
        compose.waitUntil(20_000) { serviceApp().service.viewModel.state.value.bills.isNotEmpty() }
        val bill = serviceApp().service.viewModel.state.value.bills.single()
        compose.waitForText(uiCopy.format("service.bill.debit", "points" to WholePoints.charge(bill.amount, "10000")))
        assertEquals((10 * 10_000L - available).toString(), bill.amount)
    }

    @Test
    fun aTopUpOrderStaysUnpaidAndAPaidOrderTakesARefundRequest() {
        launchServiceApp()
        compose.signIn(standIn)
        compose.clickText(copy("shell.tab.mine"))
        compose.waitForText(copy("service.money.topup"))
        compose.clickText(copy("service.money.topup"))
        compose.clickText(copy("service.account.verification"))
        compose.verifyManagement(standIn)
        compose.waitForText("10 points", substring = true)
        compose.onAllNodes(hasText(copy("service.money.topup")) and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.awaitNotBusy()
        compose.onNode(hasText(copy("service.money.topup")) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // The new order opens the order list; paying hands the order string to the Alipay SDK,
        // which can't pay here, and the order is queried after it.
        compose.waitForText(copy("service.money.queryPayment"))
        compose.awaitNotBusy()
        compose.clickText(copy("service.money.topup"))
        compose.waitForText(uiCopy.format("service.money.orderStatus", "status" to "CREATED"), timeoutMillis = 60_000)
        compose.waitForText("¥6.00 · ${copy("service.order.created")}")
        val order = synchronized(standIn.state()) { standIn.state().orders.single() }
        compose.onNodeWithText(copy("service.money.requestRefund")).assertDoesNotExist()
        // Billing stays unpaid; only this test marks the order failed, then paid, so that a refund can be asked.
        synchronized(standIn.state()) { order.state = "FAILED" }
        compose.awaitNotBusy()
        compose.clickText(copy("service.money.queryPayment"))
        compose.waitForText("¥6.00 · ${copy("service.order.failed")}")
        synchronized(standIn.state()) { order.state = "PAID" }
        compose.awaitNotBusy()
        compose.clickText(copy("service.money.queryPayment"))
        compose.waitForText(copy("service.money.requestRefund"))
        compose.awaitNotBusy()
        compose.clickText(copy("service.money.requestRefund"))
        compose.onNodeWithText(copy("service.money.refundPoints")).performTextInput("10")
        compose.onNodeWithText(copy("service.money.refundReason")).performTextInput("Bought by mistake")
        compose.clickText(copy("service.money.refundSubmit"))
        compose.waitForText("Bought by mistake")
        compose.waitForText("¥6.00 · ${stateLabel(uiCopy, "submitted")}")
    }
}

/** The stand-in's in-memory state, which only tests reach into. */
internal fun ServiceStandIn.state(): StandInState =
    ServiceStandIn::class.java.getDeclaredField("state").apply { isAccessible = true }.get(this) as StandInState

/** The app's copy, for formatted texts. */
internal val uiCopy get() = serviceApp().service.uiCopy

/**
 * Waits for a condition or a node, moving the main looper on by a frame on each check: a dialog's
 * load resumes on the main thread while its progress indicator keeps animating.
 */
internal fun ComposeTestRule.awaitOnMain(condition: () -> Boolean) =
    waitUntil(20_000) { mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); condition() }

internal fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher) = awaitOnMain { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the view model has no action in flight; buttons are disabled while one is. */
internal fun ComposeTestRule.awaitNotBusy() = waitUntil(20_000) { !serviceApp().service.viewModel.state.value.busy }

/** In the open verification dialog: asks for a code and verifies with the one the stand-in logged. */
internal fun ComposeTestRule.verifyManagement(standIn: ServiceStandIn) {
    val vm = serviceApp().service.viewModel
    awaitNotBusy()
    clickText(copy("service.verification.requestCode"))
    waitUntil(20_000) { vm.state.value.managementChallengeId.isNotBlank() && !vm.state.value.busy }
    onNodeWithText(copy("service.verification.code")).performTextInput(checkNotNull(standIn.lastCode(PHONE)))
    clickText(copy("service.verification.verify"))
    waitUntil(20_000) { vm.state.value.management?.valid() == true && !vm.state.value.busy }
}

/** Asks a question, with an attempt when given, through the view model and waits for its run to end. */
internal fun askAndWait(question: String, attempt: String = "") {
    val vm = serviceApp().service.viewModel
    val ready = System.currentTimeMillis() + 20_000
    while (vm.state.value.busy) check(System.currentTimeMillis() < ready) { "still busy" }.also { Thread.sleep(20) }
    vm.edit(question, attempt)
    vm.confirmText(true)
    vm.submitQuestion()
    val end = System.currentTimeMillis() + 30_000
    while (vm.state.value.run?.terminal != true || vm.state.value.busy) {
        check(System.currentTimeMillis() < end) { "the run did not end: ${vm.state.value}" }
        Thread.sleep(20)
    }
}
