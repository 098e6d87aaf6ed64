/*
 * Installs a remote update offer on the IO dispatcher and returns a fixed localized completion
 * message.
 */
package cn.pririvo.aitutor.updates

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.updates.UpdateOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installUpdate(copy: UiCopy, graph: AppGraph, offer: UpdateOffer): String =
    withContext(Dispatchers.IO) { graph.skillUpdates.installRemote(offer) }.let { copy.get("updates.install.done") }
