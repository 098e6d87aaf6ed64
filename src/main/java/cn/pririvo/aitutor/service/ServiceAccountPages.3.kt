package cn.pririvo.aitutor.service

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers and button content for the money page's product, order and refund sheets.
private fun selectProduct(product: PayProduct, selectedProduct: MutableState<PayProduct?>) {
	selectedProduct.value = product
}

private fun payOrder(service: ServiceViewModel, order: PayOrder, scope: CoroutineScope, copy: UiCopy, context: Context, selectedOrder: MutableState<PayOrder?>) {
	service.pay(order.id) { orderString ->
		scope.launch {
			service.launchAlipay(context, copy, order, orderString)
			// The order is cleared only after launchAlipay returns, inside the pay callback's
			// coroutine.
			selectedOrder.value = null
		}
	}
}

private fun queryOrder(service: ServiceViewModel, order: PayOrder) {
	service.queryOrder(order.id)
}

private fun mockPay(service: ServiceViewModel, order: PayOrder) {
	service.mockPay(order.id)
}

@Composable
private fun MockPayLabel(copy: UiCopy) = Text(copy.get("service.money.mockPayment"))

private fun selectOrder(order: PayOrder, selectedOrder: MutableState<PayOrder?>) {
	selectedOrder.value = order
}

@Composable
private fun TopUpButton(service: ServiceViewModel, product: PayProduct, idempotencyKey: String, onOrderCreated: (PayOrder) -> Unit, state: ServiceUiState, selectedProduct: MutableState<PayProduct?>, copy: UiCopy) {
	TextButton(
		onClick = remember(service, product, idempotencyKey, onOrderCreated) {
			{
				service.createOrder(product.id, idempotencyKey) { order ->
					selectedProduct.value = null
					onOrderCreated(order)
				}
			}
		},
		enabled = !state.busy
	) { Text(copy.get("service.money.topup")) }
}

@Composable
private fun ConfirmTopupBody(copy: UiCopy, product: PayProduct) = Text(
	copy.format(
		"service.money.confirmTopupBody",
		"points" to WholePoints.charge(product.points, "10000"),
		"cash" to MicroPoints.yuan(product.cashCents)
	)
)

@Composable
private fun RefundButton(service: ServiceViewModel, order: PayOrder, refundPointsText: MutableState<String>, refundReason: MutableState<String>, idempotencyKey: String, copy: UiCopy, state: ServiceUiState, confirmRefund: MutableState<Boolean>, selectedOrder: MutableState<PayOrder?>, message: MutableState<String>) {
	TextButton(
		onClick = remember(service, order, refundPointsText, refundReason, idempotencyKey, copy) {
			{ submitRefund(service, order, idempotencyKey, copy, refundPointsText, refundReason, confirmRefund, selectedOrder, message) }
		},
		enabled = !state.busy && !refundReason.value.isBlank()
	) { Text(copy.get("service.money.refundSubmit")) }
}

// Points text that cannot be parsed shows the invalid-points message instead of submitting.
private fun submitRefund(service: ServiceViewModel, order: PayOrder, idempotencyKey: String, copy: UiCopy, refundPointsText: MutableState<String>, refundReason: MutableState<String>, confirmRefund: MutableState<Boolean>, selectedOrder: MutableState<PayOrder?>, message: MutableState<String>) {
	try {
		// pointUnits runs before the request is sent, so unparsable points text throws here and
		// nothing is submitted. The selected order is cleared only when requestRefund returns
		// without throwing.
		service.requestRefund(order.id, pointUnits(refundPointsText.value), refundReason.value, confirmRefund.value, idempotencyKey)
		selectedOrder.value = null
	} catch (e: Exception) {
		message.value = copy.get("service.common.invalidPoints")
	}
}
