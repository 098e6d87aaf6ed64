/*
 * A serializable queue entry: question record, optional task id, status defaulting to WAITING.
 */
package cn.pririvo.aitutor.core.queue

import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.Serializable

@Serializable
data class QueueItem(
    val questionRef: RecordRef,
    val taskId: String? = null,
    val status: QueueItemStatus = QueueItemStatus.WAITING,
)
