/*
 * Renders the service account's Compose screens: a money page for top-up, orders and refunds, an
 * account page with profile, security and support sections, and a read-only closed-account page.
 * Each screen reads everything it shows from ServiceUiState and sends every user action to a
 * ServiceViewModel method. Dialog visibility and typed text live in MutableState holders created
 * by the public screens and passed down to private section functions and click helpers, which read
 * and write them. A section or profile string picks which cards are composed. Top-up, refund and
 * ticket requests each carry a random UUID key that is created once and remembered, so repeated
 * taps reuse it.
 */
package cn.pririvo.aitutor.service

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.copy.UiCopy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Money page: top-up products, orders and refunds, with confirmation dialogs for a top-up
// and for a refund request. The section ("all", "topup" or "orders") selects what is shown.
@Composable
fun ServiceMoneyPage(state: ServiceUiState, vm: ServiceViewModel, onManagement: () -> Unit, section: String = "all", onOrderCreated: (PayOrder) -> Unit = {}) {
    // The three holders below use plain remember, so an open dialog or a shown error is lost when
    // the activity is recreated; a non-null pendingProduct or refundOrder is what makes the
    // matching dialog appear.
    val copy = LocalUiCopy.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingProduct = remember { mutableStateOf<PayProduct?>(null) }
    val payError = remember { mutableStateOf<String?>(null) }
    val refundOrder = remember { mutableStateOf<PayOrder?>(null) }
    ServicePage {
        // The onManagement callback is passed on as the page's verify action, and payError is the
        // message holder that the page shows above its cards.
        serviceMoneyPage(section, state, copy, vm, payError, onManagement, pendingProduct, scope, context, refundOrder)
    }
    // The idempotency key is remembered per product only while this dialog stays in composition.
    pendingProduct.value?.let { product ->
        val idempotencyKey = remember(product.id) { UUID.randomUUID().toString() }
        // Confirming calls createOrder with this key; the dialog closes only in createOrder's
        // callback, which clears pendingProduct before handing the new order to onOrderCreated.
        AlertDialog(
            onDismissRequest = { pendingProduct.value = null },
            confirmButton = { TopUpButton(vm, product, idempotencyKey, onOrderCreated, state, pendingProduct, copy) },
            dismissButton = { TextButton(onClick = { pendingProduct.value = null }) { Text(copy.get("common.cancel")) } },
            title = { Text(copy.get("service.money.confirmTopup")) },
            text = { ConfirmTopupBody(copy, product) },
        )
    }
    // A non-null refundOrder, set by the per-order refund button, opens this dialog; cancelling or
    // a successful submit sets it back to null.
    refundOrder.value?.let { order ->
        val refundPoints = rememberSaveable(order.id) { mutableStateOf("") }
        // The points and reason texts are saveable and keyed on the order id, so they survive
        // recreation but start empty for a different order.
        val reason = rememberSaveable(order.id) { mutableStateOf("") }
        // Plain remember here, unlike the two texts above, resets the final acknowledgement to
        // false when the activity is recreated.
        val final = remember(order.id) { mutableStateOf(false) }
        // The refund key lives as long as this dialog is open for one order.
        val idempotencyKey = remember(order.id) { UUID.randomUUID().toString() }
        // Submit is enabled only when the reason is not blank and the state is not busy; the
        // points text and the acknowledgement are checked only when the request is built.
        AlertDialog(
            onDismissRequest = { refundOrder.value = null },
            confirmButton = { RefundButton(vm, order, refundPoints, reason, idempotencyKey, copy, state, final, refundOrder, payError) },
            dismissButton = { TextButton(onClick = { refundOrder.value = null }) { Text(copy.get("common.cancel")) } },
            title = { Text(copy.get("service.money.requestRefund")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(copy.get("service.money.refundPolicy"), style = MaterialTheme.typography.bodySmall)
                    // The typed points stay free text here and are parsed by pointUnits only when
                    // submit is pressed, for example "1.5" becomes "15000".
                    LabeledField(refundPoints.value, { refundPoints.value = it }, copy.get("service.money.refundPoints"))
                    LabeledField(reason.value, { reason.value = it }, copy.get("service.money.refundReason"), minLines = 2)
                    Acknowledgement(final.value, { final.value = it }, copy.get("service.money.refundFinal"))
                }
            },
        )
    }
}

// Content of the money page: wallet, messages, verification, top-up, orders, refunds and bills.
// The profile ("all", "topup" or "orders") selects which sections are shown.
@Composable
private fun ColumnScope.serviceMoneyPage(
    profile: String,
    state: ServiceUiState,
    copy: UiCopy,
    model: ServiceViewModel,
    messageState: MutableState<String?>,
    onVerify: () -> Unit,
    productState: MutableState<PayProduct?>,
    scope: CoroutineScope,
    context: Context,
    refundState: MutableState<PayOrder?>,
) {
    // The wallet and, at the end, the bill list appear only for the "all" profile, and both are
    // shown whether or not management verification is valid.
    if (profile == "all") ServiceWalletCard(state.wallet)
    // The error text appears on every profile, before the verification check.
    messageState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // A null management or a valid() result other than true shows only the verification card;
    // refresh, top-up, orders and refunds are all inside the else branch.
    if (state.management?.valid() != true) {
        ServiceCard(copy.get("service.money.title")) {
            Text(copy.get("service.money.verificationNote"), style = MaterialTheme.typography.bodySmall)
            Button(onClick = onVerify, modifier = Modifier.fillMaxWidth()) {
                Text(copy.get("service.account.verification"))
            }
        }
    } else {
    // Refresh calls loadMoney and appears for the "all" and "orders" profiles.
    if (profile in setOf("all", "orders")) OutlinedButton(
        onClick = model::loadMoney,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
    ) { Text(copy.get("service.money.refresh")) }
    // The top-up card appears for "all" and "topup", unless any privacy entry has blocksStudy set.
    if (profile in setOf("all", "topup")) {
    // Top-up stays hidden while a privacy request blocks study.
    if (state.privacy.any { it.blocksStudy }) Unit else ServiceCard(copy.get("service.money.selectAmount")) {
        Text(copy.get("service.money.exchangeRate"), style = MaterialTheme.typography.bodySmall)
        // Each product gets a price line and its own button; pressing it stores the product in
        // pendingProduct, which opens the confirmation dialog above.
        state.products.forEach { product -> Text(copy.format("service.money.productPrice", "title" to product.title, "points" to WholePoints.charge(product.points, "10000"), "cash" to MicroPoints.yuan(product.cashCents))); OutlinedButton(onClick = { selectProduct(product, productState) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.topup")) } }
    }
    }
    // The order list appears for "all" and "orders"; an empty list shows the no-orders note.
    if (profile in setOf("all", "orders")) ServiceCard(copy.get("service.money.orders")) {
        if (state.orders.isEmpty()) ServiceEmpty(copy.get("service.money.noOrders"))
        // Per order: amount and state label, then the id; pay and mock-pay buttons only when no
        // privacy entry blocks study and the state is not "PAID"; a payment query button always;
        // and a refund button only for "PAID" orders.
        state.orders.forEach { order -> HorizontalDivider(); Text("¥${MicroPoints.yuan(order.cashCents)} · ${copy.stateLabel(order.state)}"); Text(order.id, style = MaterialTheme.typography.labelSmall); if (!state.privacy.any { it.blocksStudy } && order.state != "PAID") { Button(onClick = { payOrder(model, order, scope, copy, context, refundState, messageState) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.topup")) }; TextButton(onClick = { mockPay(model, order) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { MockPayLabel(copy) } }; OutlinedButton(onClick = { queryOrder(model, order) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.queryPayment")) }; if (order.state == "PAID") TextButton(onClick = { selectOrder(order, refundState) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.requestRefund")) } }
    }
    // Refund requests are listed only; this card has no actions.
    if (profile in setOf("all", "orders")) ServiceCard(copy.get("service.money.refundRequests")) {
        if (state.refunds.isEmpty()) ServiceEmpty(copy.get("service.money.noRefunds"))
        state.refunds.forEach { refund -> HorizontalDivider(); Text("¥${MicroPoints.yuan(refund.cents)} · ${copy.stateLabel(refund.state)}"); Text(refund.reason, style = MaterialTheme.typography.bodySmall); Text(refund.id, style = MaterialTheme.typography.labelSmall) }
    }
    }
    if (profile == "all") ServiceBillList(state.bills)
}

// Click handlers and button content for the money page's product, order and refund sheets.
private fun selectProduct(product: PayProduct, selectedProduct: MutableState<PayProduct?>) {
	// Storing the product opens the top-up dialog in ServiceMoneyPage.
	selectedProduct.value = product
}

/**
 * The selectedOrder passed here is the refund dialog's holder, so a finished payment launch also
 * closes any refund dialog that is open.
 */
private fun payOrder(service: ServiceViewModel, order: PayOrder, scope: CoroutineScope, copy: UiCopy, context: Context, selectedOrder: MutableState<PayOrder?>, message: MutableState<String?>) {
	// The payment launch runs in the page's rememberCoroutineScope only after pay hands back an
	// order string, so it is cancelled if the page leaves composition.
	service.pay(order.id) { orderString ->
		scope.launch {
			launchServiceMoneyPayment(copy, service, order, context, orderString, message)
			// The order is cleared only after the payment launch returns, inside the pay callback's
			// coroutine.
			selectedOrder.value = null
		}
	}
}

/**
 * Each wrapper forwards only the order id to the view model.
 */
private fun queryOrder(service: ServiceViewModel, order: PayOrder) {
	service.queryOrder(order.id)
}

private fun mockPay(service: ServiceViewModel, order: PayOrder) {
	service.mockPay(order.id)
}

@Composable
private fun MockPayLabel(copy: UiCopy) = Text(copy.get("service.money.mockPayment"))

/**
 * Setting the order opens the refund dialog in ServiceMoneyPage.
 */
private fun selectOrder(order: PayOrder, selectedOrder: MutableState<PayOrder?>) {
	selectedOrder.value = order
}

@Composable
private fun TopUpButton(service: ServiceViewModel, product: PayProduct, idempotencyKey: String, onOrderCreated: (PayOrder) -> Unit, state: ServiceUiState, selectedProduct: MutableState<PayProduct?>, copy: UiCopy) {
	// The click lambda is remembered on the view model, product, key and callback, so
	// recomposition keeps the same lambda instance while they are unchanged.
	TextButton(
		onClick = remember(service, product, idempotencyKey, onOrderCreated) {
			{
				// The same key is sent on every tap while the dialog stays open, so repeated
				// confirms for one product reuse one key.
				service.createOrder(product.id, idempotencyKey) { order ->
					selectedProduct.value = null
					onOrderCreated(order)
				}
			}
		},
		enabled = !state.busy
	) { Text(copy.get("service.money.topup")) }
}

/**
 * The dialog body shows the same points and cash values as the product's price line.
 */
@Composable
private fun ConfirmTopupBody(copy: UiCopy, product: PayProduct) = Text(
	copy.format(
		"service.money.confirmTopupBody",
		"points" to WholePoints.charge(product.points, "10000"),
		"cash" to MicroPoints.yuan(product.cashCents)
	)
)

/**
 * The reason must be non-blank to enable submit; the confirmRefund flag is sent with the request
 * without being checked first.
 */
@Composable
private fun RefundButton(service: ServiceViewModel, order: PayOrder, refundPointsText: MutableState<String>, refundReason: MutableState<String>, idempotencyKey: String, copy: UiCopy, state: ServiceUiState, confirmRefund: MutableState<Boolean>, selectedOrder: MutableState<PayOrder?>, message: MutableState<String?>) {
	TextButton(
		onClick = remember(service, order, refundPointsText, refundReason, idempotencyKey, copy) {
			{ submitRefund(service, order, idempotencyKey, copy, refundPointsText, refundReason, confirmRefund, selectedOrder, message) }
		},
		enabled = !state.busy && !refundReason.value.isBlank()
	) { Text(copy.get("service.money.refundSubmit")) }
}

// Points text that cannot be parsed shows the invalid-points message instead of submitting.
private fun submitRefund(service: ServiceViewModel, order: PayOrder, idempotencyKey: String, copy: UiCopy, refundPointsText: MutableState<String>, refundReason: MutableState<String>, confirmRefund: MutableState<Boolean>, selectedOrder: MutableState<PayOrder?>, message: MutableState<String?>) {
	// pointUnits throws on empty text, non-numbers and values with more than four decimal places,
	// since "1.23456" gives 12345.6 and toBigIntegerExact throws; negative text such as "-1"
	// passes as "-10000".
	try {
		// Any exception thrown by requestRefund itself ends in the same catch and shows the
		// invalid-points message too.
		service.requestRefund(order.id, pointUnits(refundPointsText.value), refundReason.value, confirmRefund.value, idempotencyKey)
		// This line runs only when nothing above threw, so a failed parse leaves the dialog open
		// with the typed text kept.
		selectedOrder.value = null
	} catch (e: Exception) {
		// The message goes to payError, which appears on the money page itself.
		message.value = copy.get("service.common.invalidPoints")
	}
}

// Service account screen with the help dialog, the course context dialog
// and the ticket detail dialog.
@Composable
fun ServiceAccountPage(
    state: ServiceUiState,
    vm: ServiceViewModel,
    onManagement: () -> Unit,
    onPrivacy: () -> Unit,
    onLocal: () -> Unit,
    section: String,
) {
    // The page keeps the help, context and ticket dialogs locally, while the ticket detail dialog
    // is driven by state.ticketDetail.
    val copy = LocalUiCopy.current
    val showHelpState = remember { mutableStateOf(false) }
    // The delegated var writes to the same holder that ServiceCardActions sets to true, so both
    // sides open and close one help dialog.
    var showHelp by showHelpState
    val showContextState = remember { mutableStateOf(false) }
    // Read-only delegation: the course context dialog closes by writing showContextState directly.
    val showContext by showContextState
    val ticketSubject = rememberSaveable { mutableStateOf("") }
    val ticketBody = rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the saveable fields around it, makes a new ticket key whenever the
    // activity is recreated, while the typed subject and body are kept.
    val ticketKey = remember { UUID.randomUUID().toString() }
    // The reply text is saveable, so a half-typed reply survives recreation while a ticket is
    // open.
    val replyState = rememberSaveable { mutableStateOf("") }
    var reply by replyState
    ServicePage {
        accountContent(
            section,
            state,
            vm,
            copy,
            showContextState,
            onManagement,
            ticketSubject,
            ticketBody,
            ticketKey,
            onPrivacy,
            onLocal,
            showHelpState,
        )
    }
    // The trailing lambda is the close action, which hides the dialog by resetting the flag.
    if (showContext) CourseContextDialog(
        state,
        vm.api,
    ) { showContextState.value = false }
    if (showHelp) AlertDialog(
        onDismissRequest = { showHelp = false },
        confirmButton = { TextButton(onClick = { showHelp = false }) { Text(copy.get("service.common.gotIt")) } },
        title = { Text(copy.get("service.account.helpTitle")) },
        text = { Text(copy.get("service.account.helpBody")) },
    )
    val ticket = state.ticketDetail
    // The dialog stays open for as long as the view model keeps ticketDetail non-null; both
    // dismiss paths go through closeTicket.
    if (ticket != null) AlertDialog(
        onDismissRequest = { vm.closeTicket() },
        confirmButton = {
            TextButton(
                onClick = { replyToTicket(vm, ticket, replyState) },
                enabled = reply.isNotBlank() && !state.busy,
            ) { Text(copy.get("service.account.ticketSend")) }
        },
        dismissButton = { TextButton(onClick = { vm.closeTicket() }) { Text(copy.get("service.common.close")) } },
        title = { Text(ticket.subject) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each message is followed by a divider, so the last message also has one above
                // the reply field.
                ticket.messages.forEach { message ->
                    Text(message)
                    HorizontalDivider()
                }
                // Send is enabled only for a non-blank reply while not busy.
                LabeledField(reply, { reply = it }, copy.get("service.account.ticketReply"), minLines = 3)
            }
        },
    )
}

// The account page's sections: "profiles" (learning grade and course context), "security"
// (management verification, privacy, local history, help and sign-out) and "help" (tickets).
@Composable
private fun accountContent(
    section: String,
    state: ServiceUiState,
    vm: ServiceViewModel,
    copy: UiCopy,
    showContext: MutableState<Boolean>,
    onManagement: () -> Unit,
    subject: MutableState<String>,
    body: MutableState<String>,
    ticketKey: String,
    onPrivacy: () -> Unit,
    onLocal: () -> Unit,
    showHelp: MutableState<Boolean>,
) {
    // Any section other than these three composes nothing.
    when (section) {
        "profiles" -> {
            ServiceLearningGradeCard(state, vm)
            OutlinedButton(onClick = { showContext.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(copy.get("service.account.courseContext"))
            }
        }
        "security" -> {
            ServiceCard(copy.get("service.account.verification")) {
                // Verified only when management is non-null and valid() returns true.
                ServiceCardVerifyContent(copy, state.management?.valid() == true, onManagement)
            }
            ServiceCard(copy.get("service.account.deviceAndPrivacy")) {
                ServiceCardActions(onPrivacy, onLocal, vm, state, copy, showHelp)
            }
        }
        "help" -> ServiceCard(copy.get("service.account.support")) {
            LabeledField(subject.value, { subject.value = it }, copy.get("service.account.ticketTitle"))
            LabeledField(body.value, { body.value = it }, copy.get("service.account.ticketDescription"), minLines = 3)
            // Both fields must be non-blank; after submit the fields keep their text and the same
            // ticketKey is reused for any further submit.
            Button(
                onClick = { submitTicket(vm, ticketKey, subject, body) },
                modifier = Modifier.fillMaxWidth(),
                enabled = subject.value.isNotBlank() && body.value.isNotBlank() && !state.busy,
            ) { Text(copy.get("service.account.submitTicket")) }
            // Each ticket button asks the view model to open that ticket, which fills ticketDetail
            // and shows the detail dialog.
            state.tickets.forEach { ticket ->
                OutlinedButton(onClick = { openServiceTicket(vm, ticket) }, modifier = Modifier.fillMaxWidth()) {
                    Text("${ticket.subject} · ${stateLabel(copy, ticket.state)}")
                }
            }
        }
    }
}

/**
 * These read and write helpers give the click handlers one place to read or change a holder's
 * value.
 */
private fun ticketSubject(state: MutableState<String>): String = state.value

private fun ticketBody(state: MutableState<String>): String = state.value

private fun replyText(state: MutableState<String>): String = state.value

private fun setReplyText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setShowServiceHelp(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/** Typed points, e.g. "12" or "1.5", as micro-points (10000 = 1 point); unparsable text throws. */
internal fun pointUnits(text: String): String = java.math.BigDecimal(text.trim()).movePointRight(4).toBigIntegerExact().toString()

@Composable
private fun ServiceCardVerifyContent(
    copy: UiCopy,
    verified: Boolean,
    onVerify: () -> Unit
) {
    // When verified, only the verified text is shown and the verify button is left out.
    Text(if (verified) copy.get("service.account.verified") else copy.get("service.verification.description"))
    if (!verified) OutlinedButton(onClick = onVerify, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.verification")) }
}

private fun submitTicket(
    model: ServiceViewModel,
    classLevel: String,
    subject: MutableState<String>,
    body: MutableState<String>
) {
    // classLevel receives the page's ticketKey and is passed as createTicket's third argument
    // after the subject and body.
    model.createTicket(ticketSubject(subject), ticketBody(body), classLevel)
}

@Composable
private fun ServiceCardActions(
    onPrivacyActions: () -> Unit,
    onLocalHistory: () -> Unit,
    model: ServiceViewModel,
    state: ServiceUiState,
    copy: UiCopy,
    showServiceHelp: MutableState<Boolean>
) {
    // Sign-out, last in this list, is the only action disabled while busy.
    TextButton(onClick = { onPrivacyActions() }, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.privacyActions")) }
    TextButton(onClick = onLocalHistory, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.localHistory")) }
    TextButton(onClick = { setShowServiceHelp(showServiceHelp, true) }, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.serviceHelp")) }
    OutlinedButton(onClick = model::logout, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.account.signOut")) }
}

private fun openServiceTicket(
    model: ServiceViewModel,
    ticket: ServiceTicket
) {
    // Only the ticket id is sent; the detail arrives through state.ticketDetail.
    model.openTicket(ticket.id)
}

private fun replyToTicket(
    model: ServiceViewModel,
    ticket: ServiceTicket,
    reply: MutableState<String>
) {
    // The reply is cleared right after replyTicket is called, before any result arrives, so a
    // failed send leaves an empty field.
    model.replyTicket(ticket.id, replyText(reply))
    setReplyText(reply, "")
}

// Closed-account page: lists top-up, refund and invoice results and offers a sign-out button.
@Composable
fun ClosedAccountPage(
    state: ServiceUiState,
    vm: ServiceViewModel,
) {
    val copy = LocalUiCopy.current
    // The closed page offers no verification, payment, refund or ticket actions, only the lists
    // and sign-out.
    ServicePage {
        Text(copy.get("service.closed.title"), style = MaterialTheme.typography.headlineSmall)
        Text(copy.get("service.closed.description"), style = MaterialTheme.typography.bodyMedium)
        ServiceWalletCard(state.wallet)
        ServiceCard(copy.get("service.closed.topupResults")) {
            // Each list shows its empty note and then iterates, so an empty list renders the note
            // alone.
            if (state.orders.isEmpty()) {
                ServiceEmpty(copy.get("service.closed.noOrders"))
            }
            // Orders are followed by a divider each, unlike invoices below, which have none.
            state.orders.forEach { order ->
                Text("¥${MicroPoints.yuan(order.cashCents)} · ${stateLabel(copy, order.state)}")
                Text(order.id, style = MaterialTheme.typography.labelSmall)
                HorizontalDivider()
            }
        }
        ServiceCard(copy.get("service.closed.refundResults")) {
            if (state.refunds.isEmpty()) {
                ServiceEmpty(copy.get("service.closed.noRefunds"))
            }
            state.refunds.forEach { refund ->
                Text("¥${MicroPoints.yuan(refund.cents)} · ${stateLabel(copy, refund.state)}")
                Text(refund.reason, style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
            }
        }
        // Bills are shown between the refund and invoice cards, the same bill list the money page
        // shows for the "all" profile.
        ServiceBillList(state.bills)
        ServiceCard(copy.get("service.closed.invoiceResults")) {
            if (state.invoices.isEmpty()) {
                ServiceEmpty(copy.get("service.closed.noInvoices"))
            }
            state.invoices.forEach { invoice ->
                Text("¥${MicroPoints.yuan(invoice.cents)} · ${stateLabel(copy, invoice.state)}")
                Text(invoice.id, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Disabled while state.busy is true, so repeated taps cannot call logout
        // again until busy is cleared.
        OutlinedButton(
            onClick = vm::logout,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) {
            Text(copy.get("service.closed.signOut"))
        }
    }
}
