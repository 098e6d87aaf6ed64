/*
 * Serializable commit description: workspace, key hash, fingerprint and record files;
 * formatVersion defaults to 1.
 */
package cn.pririvo.aitutor.core.records

import kotlinx.serialization.Serializable

@Serializable
data class CommitManifest(
    val workspaceId: String,
    val keyHash: String,
    val fingerprint: String,
    val records: List<RecordFile>,
    val formatVersion: Int = 1,
)
