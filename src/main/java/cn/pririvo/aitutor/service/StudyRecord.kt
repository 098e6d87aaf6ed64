/*
 * Immutable study record; taskRevision defaults to zero when not supplied.
 */
package cn.pririvo.aitutor.service

data class StudyRecord(val id: String, val taskId: String, val kind: String, val status: String, val subject: String, val evidence: String, val taskRevision: Int = 0)
