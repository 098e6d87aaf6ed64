package cn.pririvo.aitutor.service

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.CoroutineScope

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
    if (profile == "all") ServiceWalletCard(state.wallet)
    messageState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Without valid management verification, only this card is shown; refresh, top-up, orders and
    // refunds stay hidden. The wallet and bills still appear for "all".
    if (state.management?.valid() != true) {
        ServiceCard(copy.get("service.money.title")) {
            Text(copy.get("service.money.verificationNote"), style = MaterialTheme.typography.bodySmall)
            Button(onClick = onVerify, modifier = Modifier.fillMaxWidth()) {
                Text(copy.get("service.account.verification"))
            }
        }
    } else {
    // Every action button here is disabled while state.busy is true, so a request in flight cannot
    // be repeated.
    if (profile in setOf("all", "orders")) OutlinedButton(
        onClick = model::refreshMoney,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
    ) { Text(copy.get("service.money.refresh")) }
    if (profile in setOf("all", "topup")) {
    // Top-up stays hidden while a privacy request blocks study.
    if (state.privacy.any { it.blocksStudy }) Unit else ServiceCard(copy.get("service.money.selectAmount")) {
        Text(copy.get("service.money.exchangeRate"), style = MaterialTheme.typography.bodySmall)
        // Tapping a product only stores it in productState; the top-up itself starts wherever that
        // state is observed.
        state.products.forEach { product -> Text(copy.format("service.money.productPrice", "title" to product.title, "points" to WholePoints.charge(product.points, "10000"), "cash" to MicroPoints.yuan(product.cashCents))); OutlinedButton(onClick = { productState.value = product }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.topup")) } }
    }
    }
    if (profile in setOf("all", "orders")) ServiceCard(copy.get("service.money.orders")) {
        if (state.orders.isEmpty()) ServiceEmpty(copy.get("service.money.noOrders"))
        // The pay button is hidden while a privacy request blocks study and for orders already
        // PAID. Only PAID orders offer a refund request. A null payment intent shows an error
        // instead of launching; after a launch, the message depends on whether the returned order
        // is PAID.
        state.orders.forEach { order -> HorizontalDivider(); Text("¥${MicroPoints.yuan(order.cashCents)} · ${copy.stateLabel(order.state)}"); Text(order.id, style = MaterialTheme.typography.labelSmall); if (!state.privacy.any { it.blocksStudy } && order.state != "PAID") Button(onClick = { val intent = model.app.wechatOrderIntent(order); if (intent == null) messageState.value = copy.get("service.money.paymentUnavailable") else model.app.launchWechatPayment(context, scope, intent) { next -> messageState.value = if (next.state == "PAID") copy.get("service.money.paymentConfirmed") else copy.get("service.money.paymentReminder") } }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.topup")) }; OutlinedButton(onClick = { model.queryOrder(order.id) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.queryPayment")) }; if (order.state == "PAID") TextButton(onClick = { refundState.value = order }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.money.requestRefund")) } }
    }
    if (profile in setOf("all", "orders")) ServiceCard(copy.get("service.money.refundRequests")) {
        if (state.refunds.isEmpty()) ServiceEmpty(copy.get("service.money.noRefunds"))
        state.refunds.forEach { refund -> HorizontalDivider(); Text("¥${MicroPoints.yuan(refund.cents)} · ${copy.stateLabel(refund.state)}"); Text(refund.reason, style = MaterialTheme.typography.bodySmall); Text(refund.id, style = MaterialTheme.typography.labelSmall) }
    }
    }
    // Bills sit outside the verification branch, so "all" lists them even before verification.
    if (profile == "all") ServiceBillList(state.bills)
}
