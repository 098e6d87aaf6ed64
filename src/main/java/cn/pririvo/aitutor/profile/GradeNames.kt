/*
 * Turns learner stages and grade numbers into display text by looking up dictionary keys through
 * UiCopy. The chip, full and dotted labels put the stage label and the Chinese numeral into format
 * templates. Every grade label goes through chineseNumeral, so each of them throws for grades
 * outside 1..6.
 */
package cn.pririvo.aitutor.profile

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.skill.api.Stage

// 年级标签文案全部走词典（common.numeral / common.stage.* / common.grade.*）。

/** 学生年级序号转中文数字文案；序号超出 1..6 时抛出异常。 */
internal fun chineseNumeral(copy: UiCopy, grade: Int): String {
    // The upper bound comes from the key list size, so adding a numeral key widens the allowed
    // range; grade 0 or 7 throws IllegalArgumentException.
    require(grade in 1..CHINESE_NUMERAL_KEYS.size) {
        "年级序号必须在 1..${CHINESE_NUMERAL_KEYS.size}，实际是 $grade"
    }
    // Grades start at 1 while the list starts at 0: grade 3 reads index 2, which is
    // "common.numeral.3".
    return copy.get(CHINESE_NUMERAL_KEYS[grade - 1])
}

/** 学段完整名 */
internal fun stageLabel(copy: UiCopy, stage: Stage): String = copy.get(stageKey(stage))

/** 学段短名 */
internal fun stageShortLabel(copy: UiCopy, stage: Stage): String = copy.get(shortStageKey(stage))

/** 年级选项文案 */
internal fun gradeChipLabel(copy: UiCopy, grade: Int): String =
    copy.format("onboarding.grade.option", "name" to chineseNumeral(copy, grade))

/** 完整展示名（学段 + 年级） */
internal fun gradeDisplayName(copy: UiCopy, stage: Stage, grade: Int): String =
    copy.format(
        "common.grade.full",
        "stage" to stageLabel(copy, stage),
        "grade" to chineseNumeral(copy, grade),
    )

/** 带分隔点的展示名（学段 + 年级） */
internal fun gradeDottedName(copy: UiCopy, stage: Stage, grade: Int): String =
    copy.format(
        "common.grade.dotted",
        "stage" to stageLabel(copy, stage),
        "grade" to chineseNumeral(copy, grade),
    )

/**
 * The order must follow the grade number, because the list index is the grade minus one.
 */
private val CHINESE_NUMERAL_KEYS = listOf(
    "common.numeral.1", "common.numeral.2", "common.numeral.3", "common.numeral.4",
    "common.numeral.5", "common.numeral.6",
)

/**
 * The when covers every Stage and has no else branch, so a new Stage value will not compile until
 * it gets a key here and in shortStageKey.
 */
private fun stageKey(stage: Stage): String = when (stage) {
    Stage.PRIMARY -> "common.stage.primary"
    Stage.JUNIOR -> "common.stage.junior"
    Stage.SENIOR -> "common.stage.senior"
}

private fun shortStageKey(stage: Stage): String = when (stage) {
    Stage.PRIMARY -> "common.stage.short.primary"
    Stage.JUNIOR -> "common.stage.short.junior"
    Stage.SENIOR -> "common.stage.short.senior"
}
