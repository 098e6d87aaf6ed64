/*
 * Plain pair of an SHA-256 string and a record count, unlike its neighbours not serializable.
 */
package cn.pririvo.aitutor.core.backup

data class BackupReceipt(
    val sha256: String,
    val recordCount: Int,
)
