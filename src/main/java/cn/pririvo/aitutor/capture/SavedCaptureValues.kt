/*
 * Groups a saved capture's history records, a grading flag and its target records.
 */
package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.records.RecordEnvelope

internal data class SavedCaptureValues(
    val history: List<RecordEnvelope>,
    val canGrade: Boolean,
    val targets: List<RecordEnvelope>,
)
