/*
 * Fetches a saved record's full detail from the API by its id.
 */
package cn.pririvo.aitutor.service

suspend fun loadSavedRecordDetail(api: ApiClient, saved: StudyRecord): StudyRecordDetail =
    api.record(saved.id)
