/*
 * Serializable record tying a teacher to a subject, with its skill, source records, a revision
 * starting at one and optional extra teacher ids.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.serialization.Serializable

/**
 * Fields with defaults, revision and auxiliaryTeacherIds, may be absent from decoded input and
 * then take those defaults.
 */
@Serializable
data class TeacherBinding(
    val teacherId: String,
    val subjectId: String,
    val source: String,
    val skillRef: SkillRef,
    val sourceRefs: List<RecordRef>,
    val revision: Int = 1,
    val auxiliaryTeacherIds: List<String> = emptyList(),
)
