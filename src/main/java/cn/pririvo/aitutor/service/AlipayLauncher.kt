/*
 * Refuses a blank order string, then hands it to the Alipay SDK's PayTask.payV2 and ignores its
 * result.
 */
package cn.pririvo.aitutor.service

import android.app.Activity
import com.alipay.sdk.app.PayTask

object AlipayLauncher {
    fun pay(activity: Activity, orderString: String) {
        if (orderString.isBlank()) throw IllegalArgumentException("PAYMENT_PARAMETERS_REQUIRED")

        PayTask(activity).payV2(orderString, true)
    }
}
