/*
 * One review point: title, source, a Long due_days and a mastered flag, all required.
 */
package cn.pririvo.aitutor.service.generated

data class LearningReviewPoint(
    val title: String,
    val source: String,
    val due_days: Long,
    val mastered: Boolean
)
