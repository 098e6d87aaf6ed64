/*
 * Same fields as LearningQueue plus a nullable list of its items.
 */
package cn.pririvo.aitutor.service.generated

data class LearningQueueDetail(
    val id: String,
    val profile_id: String,
    val recognition_id: String,
    val state: String,
    val created_at: String,
    val items: List<LearningQueueItem>?,
)
