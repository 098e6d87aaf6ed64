/*
 * Pairs a record reference with its sha256 string as a serializable value.
 */
package cn.pririvo.aitutor.core.records

import kotlinx.serialization.Serializable

@Serializable
data class RecordFile(
    val ref: RecordRef,
    val sha256: String,
)
