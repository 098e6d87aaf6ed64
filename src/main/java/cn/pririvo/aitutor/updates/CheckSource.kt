/*
 * Asks the graph's skill source for update offers at the saved address, passing the graph's update
 * capabilities along.
 */
package cn.pririvo.aitutor.updates

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.updates.UpdateOffer

internal suspend fun checkSource(
  graph: AppGraph,
  savedAddressDelegate: MutableState<String>,
): List<UpdateOffer> = graph.skillSource.check(
  savedAddressDelegate.value,
  graph.updateCapabilities,
)
