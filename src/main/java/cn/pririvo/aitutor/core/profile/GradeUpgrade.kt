package cn.pririvo.aitutor.core.profile

/**
 * 一次升年级提议(不可变):从 from 升到 to。
 */
data class GradeUpgrade(val from: GradeAdvance, val to: GradeAdvance)
