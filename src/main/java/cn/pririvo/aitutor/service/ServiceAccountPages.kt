package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.LocalUiCopy
import java.util.UUID

// Money page: top-up products, orders and refunds, with confirmation dialogs for a top-up
// and for a refund request.
@Composable
fun ServiceMoneyPage(state: ServiceUiState, vm: ServiceViewModel, onManagement: () -> Unit, section: String = "all", onOrderCreated: (PayOrder) -> Unit = {}) {
    val copy = LocalUiCopy.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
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
        // The balance shows as zero until the billing account has loaded.
        val money = state.billing.account?.pocketBalanceLabel ?: MicroPoints.format(0L)
        if (section == "all" || section == "money") {
            MoneyOverviewPanel(
                title = copy.get("service.money.title"),
                subtitle = copy.get("service.money.subtitle"),
                balance = copy.get("service.library.currentBalance", money),
                onManagement = onManagement
            )
        }
        // The error is shown only where orders and refunds are listed, since refunds are requested
        // from there.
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
                    when (order.status) {
                        PayStatus.SUCCEEDED -> Notice(copy.get("service.money.orderCredited"))
                        PayStatus.PARTIALLY_REFUNDED, PayStatus.REFUNDED -> Notice(copy.get("service.money.refundCredited"))
                        // With an invoice link, the pay button below replaces the status check.
                        // The same applies to retry for failed or expired orders.
                        PayStatus.PENDING -> if (order.invoiceUrl == null) Button(onClick = { vm.checkPayment(order) }) {
                            Text(copy.get("service.money.checkStatus"))
                        }
                        PayStatus.PAID -> Notice(copy.get("service.money.paidPending"))
                        PayStatus.FAILED, PayStatus.EXPIRED -> if (order.invoiceUrl == null) {
                            Button(onClick = { vm.createPayment(orderProduct(state, order)) }) {
                                Text(copy.get("service.money.retry"))
                            }
                        }
                        PayStatus.CANCELED, PayStatus.REFUNDING -> {}
                    }
                    // This button appears for any status that still carries an invoice link,
                    // labelled with that status.
                    if (order.invoiceUrl != null) Button(onClick = {
                        openExternal(context, order.invoiceUrl)
                    }) { Text(copy.get("service.money.pay", order.statusLabel)) }
                    // Refunds are offered only after points were credited, and only when the view
                    // model allows it for this order.
                    if ((order.status == PayStatus.SUCCEEDED || order.status == PayStatus.PARTIALLY_REFUNDED) && vm.canRequestRefund(order)) {
                        Button(onClick = { refundOrder = order }) { Text(copy.get("service.money.requestRefund")) }
                    }
                }
            }
        }
        if (section == "all" || section == "activity") state.payment.refunds.forEach { refund ->
            ElevatedCard(shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(copy.get("service.money.refundTitle", refund.order), fontWeight = FontWeight.Bold)
                    Text(copy.get("service.money.refundStatus", refund.statusLabel, MicroPoints.format(refund.points)))
                }
            }
        }
    }
    // The idempotency key is remembered per product only while this dialog stays in composition.
    // Dismissing clears pendingProduct and drops the key, so reopening the same product creates a
    // new key. Confirm is disabled while a payment call is busy.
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
    // Both dialogs sit outside the page body, so they still open whichever section is selected.
    refundOrder?.let { order ->
        var refundPoints by rememberSaveable(order.id) {
            // The amount field defaults to the whole order, formatted the same way the order card
            // shows it. Keying by order.id keeps text from one order out of another's dialog.
            mutableStateOf(MicroPoints.format(order.points))
        }
        var reason by rememberSaveable(order.id) { mutableStateOf("") }
        // The acknowledgement uses plain remember, unlike the amount and reason fields. After a
        // configuration change it resets to false, and confirm stays disabled until it is ticked
        // again.
        var noticeAccepted by remember { mutableStateOf(false) }
        // The refund key lives as long as this dialog is open for one order, so recompositions
        // reuse it for that request. Opening the dialog again produces a new key.
        val idempotencyKey = remember(order.id) { UUID.randomUUID().toString() }
        // Confirm needs a non-blank amount, a non-blank reason, the accepted notice and no payment
        // call in flight.
        AlertDialog(
            onDismissRequest = { refundOrder = null },
            confirmButton = {
                Button(
                    enabled = refundPoints.isNotBlank() && reason.isNotBlank() && noticeAccepted && !state.payment.busy,
                    onClick = {
                        payError = null
                        runCatching {
                            // Failures from parsing the typed amount or from the request end up in
                            // payError, not in a crash. The dialog closes either way, so the
                            // message is only visible in the activity list.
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
