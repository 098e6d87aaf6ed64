package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.api.Stage

/**
 * subjectId may be null; the grade is not range-checked here.
 */
data class TaskMetadata(
    val subjectId: String?,
    val title: String,
    val stage: Stage,
    val grade: Int,
)
