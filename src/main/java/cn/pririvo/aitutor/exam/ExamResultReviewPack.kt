package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.review.ReviewPack
import cn.pririvo.aitutor.core.review.ReviewScope
import java.time.ZoneId

/**
 * Generates a review pack over the given knowledge of this paper's subject, across the widest possible date window.
 */
suspend fun generateReviewPack(
    graph: AppGraph,
    workspaceId: String,
    paper: ExamPaper,
    knowledge: Set<String>
): ReviewPack {
    // Fixed bounds far apart, so the date window drops no record and only subject and knowledge
    // narrow the pack.
    val scope = ReviewScope(
        workspaceId = workspaceId,
        subjectIds = setOf(paper.subjectId),
        knowledgeIds = knowledge,
        fromInclusive = "1000-01-01T00:00:00+00:00",
        toExclusive = "9999-12-31T00:00:00+00:00",
        timezone = ZoneId.systemDefault().id
    )
    return graph.reviews(workspaceId).generate(scope, REVIEW_SETS)
}
