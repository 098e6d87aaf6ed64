package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.skill.api.SkillRef

/** 我的页所需外来值的一次性聚合。 */
data class MinePageValues(
    val grade: GradeAdvance,
    val reminderOn: Boolean,
    val solver: ModelConfig?,
    val configs: List<ModelConfig>,
    val keyed: Set<String>,
    val skill: SkillRef?,
)
