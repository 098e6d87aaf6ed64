/*
 * Holds one knowledge item's subject, next review time and last level.
 */
package cn.pririvo.aitutor.core.review

import java.time.OffsetDateTime

data class DueKnowledge(
    val knowledgeId: String,
    val subjectId: String,
    val nextReviewAt: OffsetDateTime,
    val lastOutcome: String?,
)
