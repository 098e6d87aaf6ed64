/*
 * Saves course context on the IO dispatcher and closes the caller's screen on success, or shows a
 * localized error message otherwise.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitCourseContext(
    profile: StudentProfile?,
    onClose: () -> Unit,
    copy: UiCopy,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: ApiClient,
    subjectState: MutableState<String>,
    contentState: MutableState<String>
) {
    busyState.value = true
    errorState.value = null
    try {
        // A null profile throws IllegalStateException, which the catch turns into an error message
        // before any save.
        val currentProfile = profile ?: error("PROFILE_REQUIRED")
        withContext(Dispatchers.IO) { saveCourseContextRequest(api, currentProfile, subjectState, contentState) }
        // Reached only after the save returns, so a failed save leaves the screen open.
        onClose()
    } catch (e: Exception) {
        errorState.value = serviceErrorMessage(copy, e)
    } finally {
        // Runs after success and failure alike, resetting busy.
        busyState.value = false
    }
}
