/*
 * Wraps the view model's resumePending as a no-argument callback.
 */
package cn.pririvo.aitutor.service

internal class LearningResumePending(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit {
        return model.resumePending()
    }
}
