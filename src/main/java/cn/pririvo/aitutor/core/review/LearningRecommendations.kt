/*
 * Picks up to limit due items from one subject, ranking unresolved ones first, then earliest next
 * review, then knowledge id.
 */
package cn.pririvo.aitutor.core.review

object LearningRecommendations {
    fun choose(due: List<DueKnowledge>, subject: String? = null, limit: Int = 3): List<DueKnowledge> {
        require(limit in 1..10)
        val candidates = due.filter { subject == null || it.subjectId == subject }.sortedWith(compareBy({ if (it.lastOutcome == "UNRESOLVED") 0 else 1 }, { it.nextReviewAt }, { it.knowledgeId }))
        // With no subject given, the top-ranked candidate's subject is used, so results never mix
        // subjects; empty input gives an empty list.
        val target = subject ?: candidates.firstOrNull()?.subjectId
        return candidates.filter { it.subjectId == target }.distinctBy { it.knowledgeId }.take(limit)
    }
}
