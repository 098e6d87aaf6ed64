package cn.pririvo.aitutor.service

internal class ServiceClearError(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    /**
     * Forwards each invocation to ServiceViewModel.clearError.
     */
    override fun invoke(): Unit {
        return model.clearError()
    }
}
