/*
 * Runs skill garbage collection on the IO dispatcher and reports how many entries it removed.
 */
package cn.pririvo.aitutor.updates

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun collectGarbage(copy: UiCopy, graph: AppGraph): String =
    withContext(Dispatchers.IO) { graph.skillUpdates.collectGarbage() }.let { removed ->
        copy.format("updates.gc.done", "n" to removed.size.toString())
    }
