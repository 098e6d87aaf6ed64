/*
 * Data class whose fields are all required except signerId, which defaults to null; requiredTools
 * maps strings to Long values, and files maps strings to strings.
 */
package cn.pririvo.aitutor.service.generated

data class SkillsManifest(
    val formatVersion: Long,
    val id: String,
    val version: String,
    val engineMin: Long,
    val engineMax: Long,
    val entry: String,
    val requiredTools: Map<String, Long>,
    val files: Map<String, String>,
    val signerId: String? = null,
)
