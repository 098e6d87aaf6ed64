/*
 * Activates the given skill through the update service on the IO dispatcher, then returns a
 * localized confirmation message.
 */
package cn.pririvo.aitutor.updates

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activateSkill(copy: UiCopy, ref: SkillRef, graph: AppGraph): String {
    withContext(Dispatchers.IO) { graph.skillUpdates.activate(ref) }
    // The "name" placeholder is filled with the reference's version.
    return copy.format("updates.activate.done", "name" to ref.version)
}
