/*
 * Computes grade progression without touching storage: advance applies nextGrade one grade at a
 * time, rolling into grade 1 of the next Stage once gradeCount for the current stage is used up.
 * due works out the current school year with schoolYearStart and counts the years since the
 * GradeAnchor's anchorYear. It then returns a from/to proposal, or null.
 */
package cn.pririvo.aitutor.core.profile

import cn.pririvo.aitutor.skill.api.Stage
import java.time.LocalDate
import kotlin.ranges.coerceAtLeast

/**
 * 年级推进算法(纯函数,零 Android 依赖)。
 *
 * ## 推进语义
 * 一次只跳一个年级。学段按 stage ordinal 前进;末学段末年级 → 封顶,返回 from(例:高三 +1 仍为高三)。
 * 小学年级数由 schoolSystem 决定(六三制 6 / 五四制 5);初中同样由学制决定(六三制 3 / 五四制 4);高中固定 3。
 *
 * ## 自动触发语义
 * 只按学年切换(每年 9 月 1 日)触发;同一学年起始年只提议一次。
 */
object GradeAdvanceRules {

    private const val FIRST_MONTH_OF_SCHOOL_YEAR = 9
    private const val SIX_THREE = "SIX_THREE"
    private const val FIVE_FOUR = "FIVE_FOUR"

    /** 该学段年级数。小学、初中由 schoolSystem 决定(六三制 6/3,五四制 5/4),高中固定 3。 */
    fun gradeCount(stage: Stage, schoolSystem: String): Int {
        // Any other schoolSystem string throws IllegalArgumentException, including calls made
        // through advance and due.
        require(schoolSystem == SIX_THREE || schoolSystem == FIVE_FOUR)
        return when (stage) {
            Stage.PRIMARY -> if (schoolSystem == FIVE_FOUR) 5 else 6
            Stage.JUNIOR -> if (schoolSystem == FIVE_FOUR) 4 else 3
            Stage.SENIOR -> 3
        }
    }

    /** 学年起始年份:today 在当年 9 月 1 日当天及之后取本年,之前取上一年(2026-08-30→2025;2026-09-01→2026)。 */
    fun schoolYearStart(today: LocalDate): Int =
        if (today >= schoolYearStartDate(today.year)) today.year else today.year - 1

    /** 某年 9 月 1 日。 */
    fun schoolYearStartDate(year: Int): LocalDate = LocalDate.of(year, FIRST_MONTH_OF_SCHOOL_YEAR, 1)

    /** 从 from 前进 steps 步;到达末学段末年级后封顶。 */
    fun advance(from: GradeAdvance, schoolSystem: String, steps: Int): GradeAdvance {
        var current = from
        // Negative steps count as zero and return from unchanged; once the last grade is reached,
        // further steps leave the result fixed.
        repeat(steps.coerceAtLeast(0)) { current = nextGrade(current, schoolSystem) }
        return current
    }

    /**
     * 是否到期需提议升年级(纯计算,不写库)。仅当:已锚定年级(anchorYear != 0)、今日已过本学年 9 月 1 日、
     * 本学年起始年尚未提议过、且自锚定年起至少被学年切换点穿越一次。
     * 前进步数为本学年起始年与锚定年之差。
     */
    fun due(
        current: GradeAdvance,
        schoolSystem: String,
        anchor: GradeAnchor,
        today: LocalDate,
    ): GradeUpgrade? {
        if (anchor.anchorYear == 0) return null
        val startY = schoolYearStart(today)
        if (today < schoolYearStartDate(startY)) return null
        // A proposal is suppressed only after autoUpgradeYear has been set to this startY.
        if (anchor.autoUpgradeYear == startY) return null
        // Example: anchorYear 2024, today 2026-09-05, startY 2026, delta 2; PRIMARY 6 under
        // SIX_THREE goes to JUNIOR 1, then JUNIOR 2.
        val delta = startY - anchor.anchorYear
        if (delta <= 0) return null
        return GradeUpgrade(current, advance(current, schoolSystem, delta))
    }

    private fun nextGrade(from: GradeAdvance, schoolSystem: String): GradeAdvance =
        when {
            from.grade < gradeCount(from.stage, schoolSystem) ->
                GradeAdvance(from.stage, from.grade + 1)
            else -> {
                // getOrNull yields null past the last Stage entry, so nextGrade returns from
                // unchanged.
                val nextStage = Stage.entries.getOrNull(from.stage.ordinal + 1)
                    ?: return from // 末学段末年级:封顶
                GradeAdvance(nextStage, 1)
            }
        }
}
