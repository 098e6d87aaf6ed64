/*
 * Bundles an assessment's status, optional grade reference, issues, clarification flag, optional
 * task id and pending record references.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.records.RecordRef

data class AssessmentResult(
    val status: String,
    val gradeRef: RecordRef?,
    val issues: List<AssessmentIssue>,
    val needsClarification: Boolean,
    val taskId: String? = null,
    val pending: List<RecordRef> = emptyList(),
)
