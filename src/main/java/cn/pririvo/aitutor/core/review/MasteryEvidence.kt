/*
 * Records one observation on a question for MasteryReducer, which deduplicates by evidenceRef and
 * treats a null correct as ungraded evidence.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordRef
import java.time.OffsetDateTime

data class MasteryEvidence(
    val questionId: String,
    val attemptId: String?,
    val date: OffsetDateTime,
    val correct: Boolean?,
    val hintsUsed: Int,
    val answerExposed: Boolean,
    val conceptErrors: Set<String>,
    val evidenceRef: RecordRef,
    val supportUnknown: Boolean = false,
    val timezone: String = "Asia/Shanghai",
    val isNewQuestion: Boolean = true,
)
