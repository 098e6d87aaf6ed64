/*
 * Plain data class for one skill version, with required id, skillId, hash, state, uploader,
 * trusted flag, createdAt and updatedAt; reviewer and evaluation default to null.
 */
package cn.pririvo.aitutor.service.generated

data class SkillsVersion(
    val id: String,
    val skillId: String,
    val version: String,
    val hash: String,
    val state: String,
    val uploader: String,
    val reviewer: String? = null,
    val trusted: Boolean,
    val evaluation: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
