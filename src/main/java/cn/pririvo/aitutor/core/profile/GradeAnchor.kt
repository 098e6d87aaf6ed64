package cn.pririvo.aitutor.core.profile

/**
 * 年级锚定。anchorYear 为锚定年,据此计算自锚定以来经过的学年数。
 *
 * autoUpgradeYear 记录"已为哪个学年起始年提议过"升年级:同一学年起始年只提议一次。
 * 0 = 从未提议。
 */
data class GradeAnchor(val anchorYear: Int, val autoUpgradeYear: Int = 0)
