package cn.pririvo.aitutor.service

internal class LearningConfirmText(
    private val receiver: ServiceViewModel,
) : Function1<Boolean, Unit> {
    /**
     * Passes the Boolean argument unchanged to ServiceViewModel.confirmText.
     */
    override fun invoke(p1: Boolean): Unit {
        return receiver.confirmText(p1)
    }
}
