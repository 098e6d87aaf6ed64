/*
 * Serializable backup manifest: format tag and version with defaults, source workspace ID, file
 * entries keyed by string, and record references.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.Serializable

@Serializable
data class BackupManifest(
    val format: String = "han-teacher-workspace",
    val formatVersion: Int = 1,
    val sourceWorkspaceId: String,
    val files: Map<String, BackupFile>,
    val recordRefs: List<RecordRef>,
)
