/*
 * Installs a skill from a content URI on the IO dispatcher and returns copy text confirming the
 * local install.
 */
package cn.pririvo.aitutor.updates

import android.content.Context
import android.net.Uri
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installLocalAndReport(
  copy: UiCopy,
  context: Context,
  uri: Uri,
  graph: AppGraph,
): String {
  withContext(Dispatchers.IO) {
    installLocalSkill(context, uri, graph)
  }
  // Reached only when the install did not throw; the returned skill reference is dropped.
  return copy.get("updates.installedLocal")
}
