/*
 * Rolls back the skill on the IO dispatcher, then reports the version of the reference the
 * rollback returns.
 */
package cn.pririvo.aitutor.updates

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun rollbackSkill(copy: UiCopy, graph: AppGraph): String {
    val ref = withContext(Dispatchers.IO) { graph.skillUpdates.rollback() }
    // Formatting runs back in the caller's context once withContext returns.
    return copy.format("updates.rollback.done", "name" to ref.version)
}
