package cn.pririvo.aitutor.service

internal class ServiceRefresh(
    private val receiver: ServiceViewModel,
) : Function0<Unit> {
    /**
     * Forwards each invocation to ServiceViewModel.refresh.
     */
    override fun invoke(): Unit {
        return receiver.refresh()
    }
}
