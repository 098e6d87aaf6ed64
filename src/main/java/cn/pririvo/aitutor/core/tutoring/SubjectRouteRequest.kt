/*
 * Router input: the prompt, the attached material and the candidate specialist profiles.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.packages.SpecialistProfile

data class SubjectRouteRequest(
    val prompt: String,
    val material: String,
    val candidates: List<SpecialistProfile>,
)
