/*
 * Holds one specialist entry as validated by SpecialistCatalog.load.
 */
package cn.pririvo.aitutor.skill.packages

data class SpecialistProfile(
    val id: String,
    val subjectId: String,
    val name: String,
    val stages: Set<String>,
    val resource: String,
)
