/*
 * Pairs a mastery level with the record references offered as evidence for it.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordRef

data class MasteryState(
    val level: MasteryLevel,
    val evidenceRefs: List<RecordRef>,
)
