/*
 * Wraps a nullable subject list, so readers must handle null as well as empty.
 */
package cn.pririvo.aitutor.service.generated

data class LearningReviewPlan(
    val subjects: List<LearningReviewSubject>?
)
