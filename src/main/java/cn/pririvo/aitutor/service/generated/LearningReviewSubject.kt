/*
 * One review subject; its points list may be null, unlike its other fields.
 */
package cn.pririvo.aitutor.service.generated

data class LearningReviewSubject(
    val id: String,
    val name: String,
    val exam_available: Boolean,
    val points: List<LearningReviewPoint>?
)
