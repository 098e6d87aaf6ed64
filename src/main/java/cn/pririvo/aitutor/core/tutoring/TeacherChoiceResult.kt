/*
 * Pairs a task id with its turn result and forwards the turn's status.
 */
package cn.pririvo.aitutor.core.tutoring

data class TeacherChoiceResult(
    val taskId: String,
    val turn: TurnResult
) {
    val status: TaskStatus get() = turn.status
}
