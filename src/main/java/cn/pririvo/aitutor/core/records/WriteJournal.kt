/*
 * Serializable record of one pending batch write, with a SHA-256 value over its records.
 */
package cn.pririvo.aitutor.core.records

import kotlinx.serialization.Serializable

@Serializable internal data class WriteJournal(
    val workspaceId: String,
    val keyHash: String,
    val fingerprint: String,
    val records: List<RecordEnvelope>,
    val recordsSha256: String,
    val formatVersion: Int = 1
)
