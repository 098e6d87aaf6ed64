package cn.pririvo.aitutor.skill.packages

import kotlinx.serialization.Serializable

/** One task's pinned bundle as the index file stores it. */
@Serializable
internal data class BindingRecord(val workspaceId: String, val taskId: String, val ref: RefRecord)
