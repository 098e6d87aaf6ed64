/*
 * Wraps the view model's cancelRun as a no-argument callback.
 */
package cn.pririvo.aitutor.service

internal class LearningCancelRun(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit {
        return model.cancelRun()
    }
}
