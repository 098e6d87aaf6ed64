/*
 * Checks the saved source on the IO dispatcher, publishes the offers to UI state and returns copy
 * text reporting the result.
 */
package cn.pririvo.aitutor.updates

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.updates.UpdateOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkSourceAndReport(
  copy: UiCopy,
  graph: AppGraph,
  savedAddressDelegate: MutableState<String>,
  offersDelegate: MutableState<List<UpdateOffer>>,
): String {
  // An exception from the check propagates before the state write, so earlier offers stay in
  // place.
  val offers = withContext(Dispatchers.IO) { checkSource(graph, savedAddressDelegate) }
  offersDelegate.value = offers
  return copy.get(
    if (offersDelegate.value.isEmpty()) "updates.check.none"
    else "updates.check.done",
  )
}
