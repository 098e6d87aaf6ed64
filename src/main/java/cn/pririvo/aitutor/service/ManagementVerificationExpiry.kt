/*
 * Ten minutes after invoke starts, this clears management access, its orders and refunds, and
 * posts an expiry notice.
 */
package cn.pririvo.aitutor.service

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ManagementVerificationExpiry(
    private val model: ServiceViewModel,
    private val manager: UserSession,
) {
    suspend operator fun invoke() {
        delay(10 * 60_000L)
        model.mutable.update { state ->
            if (state.management?.accessToken == manager.accessToken) {
                state.copy(management = null, orders = emptyList(), refunds = emptyList(), notice = model.copy["service.verification.expired"])
            } else {
                state
            }
        }
    }
}
