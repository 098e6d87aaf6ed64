/*
 * Gathers a paper, its optional result, and the name and knowledge maps and review schedule shown
 * alongside it. wrongKnowledge is recomputed on every access and is empty when no result exists.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.review.DueKnowledge
import java.time.OffsetDateTime

data class ResultLoaded(
    val paper: ExamPaper,
    val result: ExamResult?,
    val knowledge: Map<String, List<String>>,
    val names: Map<String, String>,
    val elapsedSeconds: Int?,
    val planned: Set<String>,
    val schedule: List<DueKnowledge>,
    val now: OffsetDateTime,
    val subjectName: String?,
) {
    val wrongKnowledge: Set<String>
        get() = result?.let { wrongKnowledgeOf(paper, it, knowledge).all } ?: emptySet()
}
