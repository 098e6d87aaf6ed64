/*
 * Opens the URI through the content resolver and hands the stream to the graph's local installer,
 * closing it afterwards.
 */
package cn.pririvo.aitutor.updates

import android.content.Context
import android.net.Uri
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.skill.api.SkillRef

internal suspend fun installLocalSkill(
  context: Context,
  uri: Uri,
  graph: AppGraph,
): SkillRef = context.contentResolver.openInputStream(uri)!!.use {
  graph.skillUpdates.installLocal(it)
}
