/*
 * Serializable skill reference made of an id, a version and a SHA-256 digest; ref() copies the
 * three fields unchanged into a SkillRef.
 */
package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.serialization.Serializable

@Serializable
internal data class RefRecord(
    val id: String,
    val version: String,
    val sha256: String,
) {
    fun ref(): SkillRef = SkillRef(id = id, version = version, sha256 = sha256)
}
