package cn.pririvo.aitutor.review

import cn.pririvo.aitutor.core.review.ReviewPack
import cn.pririvo.aitutor.core.review.ReviewScope
import cn.pririvo.aitutor.core.review.ReviewService

import java.time.ZoneId

internal suspend fun generateReviewPack(
  reviews: ReviewService,
  workspaceId: String,
  subjects: Set<String>,
  knowledge: Map<String, String>,
): ReviewPack {
  // Only the knowledge keys are sent. The time window is wide enough to cover all records, and the
  // timezone is the device default.
  return reviews.generate(
    ReviewScope(
      workspaceId = workspaceId,
      subjectIds = subjects,
      knowledgeIds = knowledge.keys,
      fromInclusive = "1000-01-01T00:00:00+00:00",
      toExclusive = "9999-12-31T00:00:00+00:00",
      timezone = ZoneId.systemDefault().id,
    ),
    setCount = 3,
  )
}
