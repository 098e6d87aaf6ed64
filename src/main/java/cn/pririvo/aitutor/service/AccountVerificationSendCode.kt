/*
 * Wraps the view model's management-code send as a no-argument callback.
 */
package cn.pririvo.aitutor.service

internal class AccountVerificationSendCode(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit {
        return model.sendManagementCode()
    }
}
