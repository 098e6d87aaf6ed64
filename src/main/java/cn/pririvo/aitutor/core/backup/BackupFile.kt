/*
 * Serializable entry holding one file's SHA-256 digest and its byte size.
 */
package cn.pririvo.aitutor.core.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupFile(
    val sha256: String,
    val size: Long
)
