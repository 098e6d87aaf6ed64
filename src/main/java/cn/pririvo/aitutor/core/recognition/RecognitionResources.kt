package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.skill.api.SkillRef

/** The recognition instruction of a skill bundle and the skill it came from (null: none pinned). */
data class RecognitionResources(
    val prompt: String,
    val skillRef: SkillRef? = null,
)
