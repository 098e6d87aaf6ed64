/*
 * One queue entry holding its position within the queue named by queue_id, plus text and state.
 */
package cn.pririvo.aitutor.service.generated

data class LearningQueueItem(
    val id: String,
    val queue_id: String,
    val position: Long,
    val text: String,
    val state: String,
    val created_at: String,
)
