/*
 * Passes a boolean confirmation to the view model's confirmText as a one-argument callback.
 */
package cn.pririvo.aitutor.service

internal class LearningConfirmText(
    private val model: ServiceViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(confirmed: Boolean): Unit {
        return model.confirmText(confirmed)
    }
}
