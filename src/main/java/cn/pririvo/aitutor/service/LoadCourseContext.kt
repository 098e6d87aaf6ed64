/*
 * Fetches course context for the profile's id and stage and the subject state's current value.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState

suspend fun loadCourseContext(api: ApiClient, profile: StudentProfile, subjectState: MutableState<String>): String =
    api.courseContext(profile.id, profile.stage, subjectState.value)
