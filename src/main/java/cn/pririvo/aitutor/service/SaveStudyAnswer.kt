/*
 * Submits a study record's answer on the IO dispatcher, sets a notice from the returned status,
 * then reloads the record detail and the profile's record list. Any exception stops the sequence
 * and becomes the error text.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.copy.UiCopy

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveStudyAnswer(
    d: StudyRecordDetail,
    copy: UiCopy,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    answer: MutableState<String>,
    api: ApiClient,
    notice: MutableState<String?>,
    detail: MutableState<StudyRecordDetail?>,
    profile: String,
    records: MutableState<List<StudyRecord>>,
) {
    // Clearing the old error first means only this attempt's failure is shown.
    busy.value = true; error.value = null
    try {
        // Hex SHA-256 of the record id and the answer text
        val key = "answer-${
            MessageDigest.getInstance("SHA-256")
                .digest("${d.record.id}:${answer.value}".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }"
        val saved = withContext(Dispatchers.IO) { submitStudyAssessment(api, d, answer, key) }
        notice.value = if (saved.status == "AWAITING_GRADING") copy.get("service.records.savedPending") else copy.format("service.records.saved", "status" to saved.status)
        // A failed reload leaves the save notice shown beside the error.
        detail.value = withContext(Dispatchers.IO) { loadSavedRecordDetail(api, saved) }
        records.value = withContext(Dispatchers.IO) { api.records(profile) }
    } catch (e: Exception) {
        error.value = serviceErrorMessage(copy, e)
    } finally {
        busy.value = false
    }
}
