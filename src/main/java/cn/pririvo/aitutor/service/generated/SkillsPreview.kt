/*
 * Pairs a required SkillsManifest with a SkillsVersion that may be null, a nullable list of file
 * names, an isolated flag and a qualification string.
 */
package cn.pririvo.aitutor.service.generated

data class SkillsPreview(
    val version: SkillsVersion?,
    val manifest: SkillsManifest,
    val files: List<String>?,
    val isolated: Boolean,
    val qualification: String,
)
