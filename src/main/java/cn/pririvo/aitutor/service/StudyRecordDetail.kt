/*
 * Pairs a record with its JSON content and an evidence-validity flag.
 */
package cn.pririvo.aitutor.service

import kotlinx.serialization.json.JsonObject

data class StudyRecordDetail(val record: StudyRecord, val content: JsonObject, val evidenceValid: Boolean)
