/*
 * Routes an assessment result either to the callback, when it carries a task id, or to a notice
 * message stored in shared state.
 */
package cn.pririvo.aitutor.practice

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.practice.AssessmentResult

suspend fun assessResult(
    result: AssessmentResult,
    onAssessment: (String) -> Unit,
    copy: UiCopy,
    notice: MutableState<String?>,
) {
    if (result.taskId != null) {
        onAssessment(requireNotNull(result.taskId))
    } else {
        // Only the exact status NEEDS_QUESTION gets its own message; every other value falls back
        // to the relink notice.
        notice.value = when (result.status) {
            "NEEDS_QUESTION" -> copy["practice.notice.needsQuestion"]
            else -> copy["practice.notice.needsRelink"]
        }
    }
}
