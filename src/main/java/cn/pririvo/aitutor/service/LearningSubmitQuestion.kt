/*
 * Wraps the view model's submitQuestion as a no-argument callback.
 */
package cn.pririvo.aitutor.service

internal class LearningSubmitQuestion(
    private val model: ServiceViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit {
        return model.submitQuestion()
    }
}
