package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.pririvo.aitutor.copy.LocalUiCopy

// Closed-account page: lists top-up, refund and invoice results and offers a sign-out button.
@Composable
fun ClosedAccountPage(
    state: ServiceUiState,
    vm: ServiceViewModel,
) {
    val copy = LocalUiCopy.current
    ServicePage {
        Text(copy.get("service.closed.title"), style = MaterialTheme.typography.headlineSmall)
        Text(copy.get("service.closed.description"), style = MaterialTheme.typography.bodyMedium)
        ServiceWalletCard(state.wallet)
        ServiceCard(copy.get("service.closed.topupResults")) {
            // The empty notice stands in for the rows; forEach over an empty list draws nothing,
            // so no else branch is needed.
            if (state.orders.isEmpty()) {
                ServiceEmpty(copy.get("service.closed.noOrders"))
            }
            // Each row shows the amount, converted from cents to yuan by MicroPoints.yuan, with a
            // localized state label, then the order id in small type.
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
        // Disabled while state.busy is true, so repeated taps cannot call closedAccountSignOut
        // again until busy is cleared.
        OutlinedButton(
            onClick = vm::closedAccountSignOut,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) {
            Text(copy.get("service.closed.signOut"))
        }
    }
}
