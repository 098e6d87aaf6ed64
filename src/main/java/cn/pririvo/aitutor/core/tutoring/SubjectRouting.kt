/*
 * Turns a router label into a specialist available at the stage. "UNKNOWN" yields null, and an id
 * found exactly once yields that profile. Any other label throws SubjectClarification.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.packages.SpecialistCatalog
import cn.pririvo.aitutor.skill.packages.SpecialistProfile

fun resolveRoutingLabel(
    label: String,
    catalog: SpecialistCatalog,
    stage: Stage,
): SpecialistProfile? {
    if (label == "UNKNOWN") return null
    return catalog.available(stage.name.lowercase()).singleOrNull { it.id == label }
        ?: throw SubjectClarification("未能确定可用的专科教师，请选择本题科目。")
}
