/*
 * Builds one tool registry from HostToolBindings over the given record store, material port and
 * figure renderer, then hands it to per-workspace executors. Each executor pairs that shared
 * registry with a RecordCallLedger on the store and workspace passed to executor, which need not
 * be the constructor's store.
 */
package cn.pririvo.aitutor.tutoring

import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.HostToolBindings
import cn.pririvo.aitutor.core.tutoring.RecordCallLedger
import cn.pririvo.aitutor.materials.FigureRenderer
import cn.pririvo.aitutor.skill.tools.ToolExecutor
import cn.pririvo.aitutor.skill.tools.ToolRegistry

/** Compiled product tool bindings; missing business owners remain explicit. */
class AndroidToolBindings(
    records: StudyRepository,
    materials: MaterialPort,
    figures: FigureRenderer
) {
    /**
     * Built once per instance, so every executor created here shares it; figures::render stays
     * bound to this renderer.
     */
    val registry: ToolRegistry = HostToolBindings(records = records, materials = materials, renderFigure = figures::render).registry()
    val unavailableBusinessOwners: Map<String, String> = emptyMap()
    /** Bind shared call identities to the active workspace record store. */
    fun executor(records: StudyRepository, workspaceId: String): ToolExecutor = ToolExecutor(registry, RecordCallLedger(records, workspaceId))
    /**
     * Throws IllegalStateException whenever any owner is listed; with the map empty it returns
     * normally.
     */
    fun requireCompleteProductBindings() {
        check(unavailableBusinessOwners.isEmpty()) { "Business bindings remain unavailable; this check does not certify B14 release readiness" }
    }
}
