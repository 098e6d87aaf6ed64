/*
 * Outcome of a correction: the new revision's ref and its dependent refs.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordRef

data class CorrectionResult(
    val newRef: RecordRef,
    val affectedRefs: List<RecordRef>,
)
