/*
 * Saves course context for the profile's id and stage, with subject and content read from state
 * when called.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

suspend fun saveCourseContextRequest(
    api: ApiClient,
    p: StudentProfile,
    subjectState: MutableState<String>,
    contentState: MutableState<String>
): JsonElement =
    api.saveCourseContext(p.id, p.stage, subjectState.value, contentState.value)
