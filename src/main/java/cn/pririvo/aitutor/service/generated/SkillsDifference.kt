/*
 * Carries added, changed and removed lists of strings, and any of the three may be null.
 */
package cn.pririvo.aitutor.service.generated

data class SkillsDifference(
    val added: List<String>?,
    val changed: List<String>?,
    val removed: List<String>?,
)
