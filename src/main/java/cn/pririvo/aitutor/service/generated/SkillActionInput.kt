package cn.pririvo.aitutor.service.generated

/**
 * Every field is nullable and defaults to null, so any subset may be given.
 */
data class SkillActionInput(
    val report: String? = null,
    val passed: Boolean? = null,
    val approve: Boolean? = null,
    val reason: String? = null,
    val percent: Long? = null,
)
