/*
 * Runs AlipayLauncher.pay with the order string on the IO dispatcher and stores any launch failure
 * as a localized error. It then queries the order whether or not the launch succeeded.
 */
package cn.pririvo.aitutor.service

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.copy.UiCopy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchServiceMoneyPayment(
    copy: UiCopy,
    vm: ServiceViewModel,
    order: PayOrder,
    context: Context,
    orderString: String,
    localError: MutableState<String?>
) {
    try {
        withContext(Dispatchers.IO) {
            // A context that is not an Activity throws IllegalStateException here, which the catch
            // below handles like any other launch failure.
            val activity = context as? Activity ?: error("PAYMENT_ACTIVITY_REQUIRED")
            AlipayLauncher.pay(activity, orderString)
        }
    } catch (e: Exception) {
        localError.value = serviceErrorMessage(copy, e, copy.get("service.money.launchFailed"))
    } finally {
        vm.queryOrder(order.id)
    }
}
