/*
 * Links the capture controller to a starting record, and refuses if pages are pending for a
 * different target.
 */
package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordRef

internal fun linkInitialTarget(
    graph: AppGraph,
    ws: String,
    initialTarget: RecordRef,
    controller: CaptureController,
    copy: UiCopy,
) {
    // The record is read before the check. Its taskId must not be null, or requireNotNull throws
    // when a link is needed.
    val target = graph.records.read(ws, initialTarget)
    if (controller.pages().isNotEmpty() && controller.linkedTarget() != initialTarget) {
        throw IllegalArgumentException(copy.get("capture.pendingPages"))
    }
    // If the controller is already linked to this target, it is left as is.
    if (controller.linkedTarget() != initialTarget) controller.link(requireNotNull(target.taskId), initialTarget)
}
