/*
 * Serializable snapshot metadata: task and cutoff references, subject, optional title and question
 * number, and cutoff timestamp text.
 */
package cn.pririvo.aitutor.core.exports

import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.Serializable

@Serializable
data class SnapshotHeader(
    val taskRef: RecordRef,
    val cutoffRef: RecordRef,
    val subject: String,
    val title: String?,
    val questionNumber: String?,
    val cutoffAt: String,
)
