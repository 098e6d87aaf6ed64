/*
 * Carries one tutoring turn's outcome; localIssue stays null unless a caller supplies one.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordRef

data class TurnResult(
    val saved: List<RecordRef>,
    val status: TaskStatus,
    val awaitingInput: Boolean,
    val localIssue: String? = null
)
