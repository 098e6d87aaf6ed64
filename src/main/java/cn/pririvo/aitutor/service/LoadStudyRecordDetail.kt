/*
 * Fetches full detail for a study record by its id.
 */
package cn.pririvo.aitutor.service

suspend fun loadStudyRecordDetail(api: ApiClient, record: StudyRecord): StudyRecordDetail =
    api.record(record.id)
