/*
 * Bundles a review pack's summary and practice-set record refs with its task id, readiness flag,
 * task status and pending records.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.TaskStatus

data class ReviewPack(
    val summaryRef: RecordRef,
    val practiceSetRefs: List<RecordRef>,
    val taskId: String,
    val ready: Boolean,
    val status: TaskStatus,
    val pending: List<RecordRef>,
)
