/*
 * Holds a learning task's title, stage, grade, creation time and optional subject.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.skill.api.Stage

data class TaskHeader(
    val title: String,
    val subjectId: String?,
    val stage: Stage,
    val grade: Int,
    val createdAt: String,
)
