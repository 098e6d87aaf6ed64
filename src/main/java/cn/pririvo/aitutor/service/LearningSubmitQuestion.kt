package cn.pririvo.aitutor.service

internal class LearningSubmitQuestion(
    private val receiver: ServiceViewModel,
) : Function0<Unit> {
    /**
     * Forwards each invocation to ServiceViewModel.submitQuestion.
     */
    override fun invoke(): Unit {
        return receiver.submitQuestion()
    }
}
