/*
 * Wraps the view model's newQuestion as a no-argument callback.
 */
package cn.pririvo.aitutor.service

internal class LearningNewQuestion(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit {
        return model.newQuestion()
    }
}
