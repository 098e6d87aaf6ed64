/*
 * Serializable reference naming one skill by id, version and sha256 string.
 */
package cn.pririvo.aitutor.skill.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillRef(
    val id: String,
    val version: String,
    val sha256: String,
)
