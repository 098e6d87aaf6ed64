/*
 * Builds two Compose screens for the service area, an account page and a money page, each choosing
 * what to show from a section string. The account page shows login choices when the state has no
 * profile; otherwise it shows a profile and entitlement card, section-specific cards, and
 * edit-profile, course-context and device-merge dialogs driven by local flags. The money page
 * lists the balance, top-up products, orders and refunds, and routes top-up and refund
 * confirmation through dialogs keyed on a nullable selected product or order. Both pages read
 * ServiceUiState and pass user actions to the view model rather than changing state themselves.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

/**
 * Renders the account screen; every branch below the title depends on whether state.profile is
 * null, and the lower cards also depend on section.
 */
@Composable
fun ServiceAccountPage(
    state: ServiceUiState,
    model: ServiceViewModel,
    copy: UiCopy,
    section: String,
    requestMediaPermission: () -> Unit,
    openNotificationSettings: () -> Unit,
) {
    var deviceImportOpen by rememberSaveable { mutableStateOf(false) }
    // Keyed on the profile id, so the merge token and password entered here are dropped and
    // restarted empty whenever a different profile (or none) is loaded; plain remember also means
    // they are not saved across activity recreation, unlike the ticket fields.
    var rootToken by remember(state.profile?.id) { mutableStateOf("") }
    var accountPassword by remember(state.profile?.id) { mutableStateOf("") }
    var ticketTitle by rememberSaveable { mutableStateOf("") }
    var ticketDescription by rememberSaveable { mutableStateOf("") }
    var editProfileOpen by rememberSaveable { mutableStateOf(false) }
    var courseContextOpen by rememberSaveable { mutableStateOf(false) }
    // Derived from section on every composition rather than stored, so the merge dialog shows
    // whenever section is "device" and a profile exists.
    val deviceMergeOpen = section == "device"
    val profile = state.profile
    // Read once per composition; the ticket submit action uses this captured value.
    val anonymousDeviceKey = state.services?.device?.anonymousKey ?: ""
    Text(copy.get("service.account.title"), style = MaterialTheme.typography.headlineSmall)
    // With no profile, only the login card is shown; each button passes its method name ("email",
    // "sms", "oauth" or "device") to startLogin.
    if (profile == null) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(copy.get("service.account.login"), fontWeight = FontWeight.SemiBold)
                Button(
                    onClick = { model.startLogin("email") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueEmail")) }
                OutlinedButton(
                    onClick = { model.startLogin("sms") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueSms")) }
                OutlinedButton(
                    onClick = { model.startLogin("oauth") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueOauth")) }
                Button(
                    onClick = { model.startLogin("device") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueQr")) }
                Text(copy.get("auth.deviceFallback"), style = MaterialTheme.typography.bodySmall)
            }
        }
    } else {
        // Plan and status go through planLabel and stateLabel before being placed into the
        // entitlementValue template under the keys "plan" and "status".
        val entitlement = state.entitlement
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(profile.displayName, fontWeight = FontWeight.SemiBold)
                Text(
                    copy.format(
                        "service.account.entitlementValue",
                        mapOf(
                            "plan" to planLabel(copy, entitlement.planCode),
                            "status" to stateLabel(copy, entitlement.status),
                        ),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { editProfileOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("service.account.editProfile")) }
            }
        }
        // Only the "profiles" section adds the grade card and the button that opens the course
        // context dialog; other sections add nothing here.
        when (section) {
            "profiles" -> {
                ServiceLearningGradeCard(state, model)
                OutlinedButton(
                    onClick = { courseContextOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("service.account.courseContext")) }
            }
        }
        if (section == "security") {
            val management = state.management
            // True only when management is present and its valid() returns true; a null management
            // gives false.
            val canWrite = management?.valid() == true
            ServiceCard(copy.get("service.account.verification")) {
                // The card's own scope is passed as the last argument so the helper can add
                // content inside this card.
                securityCardContent(copy, canWrite, openNotificationSettings, this)
            }
        }

        if (section == "help") {
            ServiceCard(copy.get("service.account.support")) {
                LabeledField(ticketTitle, { ticketTitle = it }, copy.get("service.account.ticketTitle"))
                LabeledField(ticketDescription, { ticketDescription = it }, copy.get("service.account.ticketDescription"), minLines = 3)
                // Enabled only when both fields contain non-whitespace text and the state is not
                // busy; a title of only spaces keeps it disabled. The fields are cleared right
                // after submitHelpTicket returns, without waiting on any result from it.
                Button(
                    onClick = {
                        model.submitHelpTicket(
                            articleId = "manual",
                            anonymousDeviceKey = anonymousDeviceKey,
                            title = ticketTitle,
                            description = ticketDescription,
                        )
                        ticketTitle = ""
                        ticketDescription = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ticketTitle.isNotBlank() && ticketDescription.isNotBlank() && !state.busy,
                ) { Text(copy.get("service.account.submitTicket")) }
                // Each existing ticket gets its own button that opens that ticket's status by its
                // ticketToken; the label joins the subject and the translated state.
                state.tickets.forEach { ticket ->
                    OutlinedButton(
                        onClick = { model.openTicketStatus(ticket.ticketToken) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("${ticket.subject} · ${stateLabel(copy, ticket.state)}") }
                }
            }
        }

        // The device and privacy card appears in both the "security" and "help" sections.
        if (section == "security" || section == "help") {
        ServiceCard(copy.get("service.account.deviceAndPrivacy")) {
            deviceAndPrivacyCardContent(requestMediaPermission, openNotificationSettings, model, state, copy, deviceImportOpen, this)
        }
        }
    }
    // The dialogs sit outside the profile branch, so each also checks profile != null itself; they
    // stay hidden when logged out even if their flag is set.
    if (editProfileOpen && profile != null) {
        EditProfileDialog(
            profile = profile,
            copy = copy,
            busy = state.busy,
            onDismiss = { editProfileOpen = false },
            onSave = { nickname, gradeBand, subjects, focus, note, clear ->
                model.updateGrowthContext(nickname, gradeBand, subjects, focus, note, localSetupCompleted = true, clear = clear)
                editProfileOpen = false
            },
        )
    }
    if (courseContextOpen && profile != null) {
        CourseContextDialog(
            profile = state.courseContext,
            copy = copy,
            busy = state.busy,
            onDismiss = { courseContextOpen = false },
            onSave = { book, chapter, goal, note, clear ->
                model.updateCourseContext(book, chapter, goal, note, clear)
                courseContextOpen = false
            },
        )
    }
    if (deviceMergeOpen && profile != null) {
        // The merge actions read the root service's baseUrl when clicked, and pass an empty string
        // if the state has no root service. Dismissing resets deviceImportOpen and asks the model
        // to clear merge state; it does not change section.
        DeviceMergeDialog(
            rootToken = rootToken,
            accountPassword = accountPassword,
            copy = copy,
            busy = state.busy,
            onRootTokenChange = { rootToken = it },
            onPasswordChange = { accountPassword = it },
            status = state.deviceMergeStatus,
            token = state.deviceMergeToken,
            onDismiss = { deviceImportOpen = false; model.clearDeviceMergeState() },
            onStart = {
                model.startDeviceMerge(
                    rootService(state)?.baseUrl.orEmpty(),
                    rootToken,
                    accountPassword,
                )
            },
            onAccept = { model.acceptDeviceMerge(rootService(state)?.baseUrl.orEmpty(), it) },
            onCheckStatus = { model.checkDeviceMergeStatus(rootService(state)?.baseUrl.orEmpty()) },
        )
    }
}

/**
 * Wraps LocalRuntimeBoundaryCardContent in a titled ServiceCard, passing the card's scope as the
 * last argument.
 */
@Composable
private fun LocalRuntimeBoundary(
    state: ServiceUiState,
    model: ServiceViewModel,
    copy: UiCopy,
) {
    ServiceCard(copy.get("service.local.title")) {
        LocalRuntimeBoundaryCardContent(state, model, copy, this)
    }
}

/**
 * Returns null when the state has no services at all, so callers must handle null.
 */
private fun rootService(state: ServiceUiState): ServiceInfo? =
    state.services?.rootService

// Money page: top-up products, orders and refunds, with confirmation dialogs for a top-up
// and for a refund request.
@Composable
fun ServiceMoneyPage(state: ServiceUiState, vm: ServiceViewModel, onManagement: () -> Unit, section: String = "all", onOrderCreated: (PayOrder) -> Unit = {}) {
    val copy = LocalUiCopy.current
    // The Android context is needed to open invoice links in an external handler.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states use plain remember, so an open dialog or shown error is lost on activity
    // recreation.
    var pendingProduct by remember { mutableStateOf<PayProduct?>(null) }
    var payError by remember { mutableStateOf<String?>(null) }
    var refundOrder by remember { mutableStateOf<PayOrder?>(null) }
    ServicePage {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SectionTitle(title(section, copy))
        }
        // Falls back to a formatted zero when the billing account is missing, so the balance line
        // always has a value.
        val money = state.billing.account?.pocketBalanceLabel ?: MicroPoints.format(0L)
        // Section "all" shows everything; "money" shows only the overview and products; "activity"
        // shows only the error, orders and refunds.
        if (section == "all" || section == "money") {
            MoneyOverviewPanel(
                title = copy.get("service.money.title"),
                subtitle = copy.get("service.money.subtitle"),
                balance = copy.get("service.library.currentBalance", money),
                onManagement = onManagement
            )
        }
        // The refund error is only visible in the "all" and "activity" sections, even though it is
        // set from the refund dialog.
        if ((section == "all" || section == "activity") && payError != null) {
            Notice(payError!!)
        }
        if (section == "all" || section == "money") {
            state.payment.products.forEach { product ->
                ElevatedCard(shape = RoundedCornerShape(12.dp)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(product.title, fontWeight = FontWeight.Bold)
                            Text(
                                copy.get("service.money.productPoints", MicroPoints.format(product.points)),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Picking a product only stores it; payment starts after confirming in the
                        // dialog below.
                        Button(onClick = { pendingProduct = product }) {
                            Text(copy.get("service.money.pay", product.priceLabel))
                        }
                    }
                }
            }
        }
        if (section == "all" || section == "activity") state.payment.orders.forEach { order ->
            ElevatedCard(shape = RoundedCornerShape(12.dp)) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(copy.get("service.money.orderTitle", order.id), fontWeight = FontWeight.Bold)
                        Text(order.statusLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text(copy.get("service.money.orderPoints", MicroPoints.format(order.points)))
                    // Each status has its own branch. PENDING shows a manual status check, and
                    // FAILED or EXPIRED show a retry, but only when the order has no invoice URL;
                    // with one, the invoice button below appears instead.
                    when (order.status) {
                        PayStatus.SUCCEEDED -> Notice(copy.get("service.money.orderCredited"))
                        PayStatus.PARTIALLY_REFUNDED, PayStatus.REFUNDED -> Notice(copy.get("service.money.refundCredited"))
                        PayStatus.PENDING -> if (order.invoiceUrl == null) Button(onClick = { vm.checkPayment(order) }) {
                            Text(copy.get("service.money.checkStatus"))
                        }
                        PayStatus.PAID -> Notice(copy.get("service.money.paidPending"))
                        PayStatus.FAILED, PayStatus.EXPIRED -> if (order.invoiceUrl == null) {
                            // The retry recreates a payment from the product that orderProduct
                            // finds for this order in the current state.
                            Button(onClick = { vm.createPayment(orderProduct(state, order)) }) {
                                Text(copy.get("service.money.retry"))
                            }
                        }
                        PayStatus.CANCELED, PayStatus.REFUNDING -> {}
                    }
                    if (order.invoiceUrl != null) Button(onClick = {
                        openExternal(context, order.invoiceUrl)
                    }) { Text(copy.get("service.money.pay", order.statusLabel)) }
                    // A refund can be requested only for fully succeeded or partially refunded
                    // orders, and only if the view model also allows it for that order.
                    if ((order.status == PayStatus.SUCCEEDED || order.status == PayStatus.PARTIALLY_REFUNDED) && vm.canRequestRefund(order)) {
                        Button(onClick = { refundOrder = order }) { Text(copy.get("service.money.requestRefund")) }
                    }
                }
            }
        }
        // Refunds are listed after orders, each showing its order, status label and formatted
        // points.
        if (section == "all" || section == "activity") state.payment.refunds.forEach { refund ->
            ElevatedCard(shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(copy.get("service.money.refundTitle", refund.order), fontWeight = FontWeight.Bold)
                    Text(copy.get("service.money.refundStatus", refund.statusLabel, MicroPoints.format(refund.points)))
                }
            }
        }
    }
    pendingProduct?.let { product ->
        val idempotencyKey = remember(product.id) { UUID.randomUUID().toString() }
        AlertDialog(
            onDismissRequest = { pendingProduct = null },
            confirmButton = {
                Button(
                    enabled = !state.payment.busy,
                    onClick = {
                        vm.createPayment(product, idempotencyKey, onOrderCreated)
                        pendingProduct = null
                    }
                ) { Text(copy.get("service.money.pay", product.priceLabel)) }
            },
            dismissButton = { TextButton(onClick = { pendingProduct = null }) { Text(copy.get("common.cancel")) } },
            title = { Text(copy.get("service.money.confirmTopup")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(product.title)
                    Text(copy.get("service.money.productPoints", MicroPoints.format(product.points)))
                    Text(copy.get("service.money.paymentNotice"), style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
    refundOrder?.let { order ->
        var refundPoints by rememberSaveable(order.id) {
            mutableStateOf(MicroPoints.format(order.points))
        }
        var reason by rememberSaveable(order.id) { mutableStateOf("") }
        // Reset each time the dialog opens, because closing removes this block from composition;
        // the user must tick the acknowledgement again.
        var noticeAccepted by remember { mutableStateOf(false) }
        val idempotencyKey = remember(order.id) { UUID.randomUUID().toString() }
        AlertDialog(
            onDismissRequest = { refundOrder = null },
            confirmButton = {
                Button(
                    enabled = refundPoints.isNotBlank() && reason.isNotBlank() && noticeAccepted && !state.payment.busy,
                    onClick = {
                        payError = null
                        runCatching {
                            // Parsing runs inside runCatching too, so unparsable points text or
                            // any exception thrown synchronously by requestRefund ends up as the
                            // payError message instead of crashing.
                            vm.requestRefund(
                                order = order,
                                refundPoints = MicroPoints.parse(refundPoints),
                                reason = reason,
                                idempotencyKey = idempotencyKey
                            )
                        }.onFailure { payError = it.message }
                        refundOrder = null
                    }
                ) { Text(copy.get("service.money.requestRefund")) }
            },
            dismissButton = { TextButton(onClick = { refundOrder = null }) { Text(copy.get("common.cancel")) } },
            title = { Text(copy.get("service.money.requestRefund")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(copy.get("service.money.refundPolicy"), style = MaterialTheme.typography.bodySmall)
                    LabeledField(refundPoints, { refundPoints = it }, copy.get("service.money.refundPoints"))
                    LabeledField(reason, { reason = it }, copy.get("service.money.refundReason"), minLines = 2)
                    Acknowledgement(noticeAccepted, { noticeAccepted = it }, copy.get("service.money.refundFinal"))
                }
            }
        )
    }
}
