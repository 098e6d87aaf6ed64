/*
 * Holds an exam paper with its editable answers and submission records, its start time and whether
 * a result exists.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.records.RecordEnvelope

internal data class Loaded(
    val paper: ExamPaper,
    val answers: MutableMap<String, String>,
    val submissions: MutableMap<String, RecordEnvelope>,
    val startedAt: String,
    val hasResult: Boolean,
)
