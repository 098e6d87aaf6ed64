/*
 * Passes straight through to the given view model's read method, adding nothing else.
 */
package cn.pririvo.aitutor.learning

internal fun readAfterPause(coordinator: LearningViewModel) {
    coordinator.read()
}
