/*
 * Holds counts that LearningMetrics.summarize produces from each question's earliest attempt,
 * sorted into independent, assisted and support-unknown groups.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.Serializable

@Serializable
data class LearningMetricReport(
    val independentQuestions: Int,
    val independentCorrect: Int,
    val assistedQuestions: Int,
    val supportUnknownQuestions: Int,
    val evidenceRefs: List<RecordRef>,
    val delayedRetestRate: Double? = null
)
