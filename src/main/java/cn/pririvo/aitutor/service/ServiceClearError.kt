package cn.pririvo.aitutor.service

internal class ServiceClearError(
    private val receiver: ServiceViewModel,
) : Function0<Unit> {
    /**
     * Forwards each invocation to ServiceViewModel.clearError.
     */
    override fun invoke(): Unit {
        return receiver.clearError()
    }
}
