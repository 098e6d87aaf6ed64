package cn.pririvo.aitutor.core.profile

import cn.pririvo.aitutor.skill.api.Stage

/** 年级状态:所处学段 + 该学段内的年级序号(从 1 起)。 */
data class GradeAdvance(val stage: Stage, val grade: Int)
