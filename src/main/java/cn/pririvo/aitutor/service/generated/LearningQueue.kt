/*
 * Queue header linking a profile and a recognition id, carrying no items.
 */
package cn.pririvo.aitutor.service.generated

data class LearningQueue(
    val id: String,
    val profile_id: String,
    val recognition_id: String,
    val state: String,
    val created_at: String,
)
