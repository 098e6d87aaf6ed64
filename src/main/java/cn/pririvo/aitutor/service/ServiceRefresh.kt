package cn.pririvo.aitutor.service

/**
 * Wraps the view model's refresh as a no-argument callback.
 */
internal class ServiceRefresh(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit {
        return model.refresh()
    }
}
