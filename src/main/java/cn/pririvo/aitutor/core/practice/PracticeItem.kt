/*
 * Ties a practice item's content stem and knowledge ids to the separate answer and rubric records
 * it points at.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.ContentBlock

data class PracticeItem(
    val ref: RecordRef,
    val taskId: String,
    val stem: List<ContentBlock>,
    val knowledgeIds: List<String>,
    val answerRef: RecordRef,
    val rubricRef: RecordRef,
)
