/*
 * Value type for a skill's identity, engine bounds, file and tool maps, entry and signer; equality
 * compares all fields.
 */
package cn.pririvo.aitutor.skill.api

data class SkillManifest(
    val formatVersion: Int,
    val id: String,
    val version: String,
    val engineMin: Int,
    val engineMax: Int,
    val files: Map<String, String>,
    val requiredTools: Map<String, Int>,
    val entry: String,
    val signerId: String,
)
