package cn.pririvo.aitutor.skill.packages

/** Minimum and maximum bounds of a guidance budget. */
data class GuidanceBudget(val minimum: Int, val maximum: Int)
