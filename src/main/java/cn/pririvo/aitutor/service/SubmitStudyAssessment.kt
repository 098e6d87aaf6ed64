/*
 * Submits the answer state's current text and key for the detail's record, returning the API's
 * record.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState

suspend fun submitStudyAssessment(
    api: ApiClient,
    detail: StudyRecordDetail,
    answerState: MutableState<String>,
    key: String
): StudyRecord =
    api.submitAssessment(detail.record.id, answerState.value, key)
