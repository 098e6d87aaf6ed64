package cn.pririvo.aitutor.service

internal class LearningNewQuestion(
    private val receiver: ServiceViewModel,
) : Function0<Unit> {
    /**
     * Forwards each invocation to ServiceViewModel.newQuestion.
     */
    override fun invoke(): Unit {
        return receiver.newQuestion()
    }
}
