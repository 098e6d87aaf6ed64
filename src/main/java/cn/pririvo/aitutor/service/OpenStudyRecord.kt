/*
 * Loads a study record's detail on the IO dispatcher and publishes it to Compose state, with busy
 * and error flags bracketing the request.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openStudyRecord(
    copy: UiCopy,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    answerState: MutableState<String>,
    api: ApiClient,
    record: StudyRecord,
    detailState: MutableState<StudyRecordDetail?>
) {
    busyState.value = true
    errorState.value = null
    // Clears the previous answer before loading, so no old answer text shows beside the newly
    // opened record.
    answerState.value = ""
    try {
        val detail = withContext(Dispatchers.IO) { loadStudyRecordDetail(api, record) }
        detailState.value = detail
    } catch (e: Exception) {
        // On failure detailState keeps whatever value it held before.
        errorState.value = serviceErrorMessage(copy, e)
    } finally {
        busyState.value = false
    }
}
