/*
 * Builds the display strings for the exam answer screen by looking up keyed templates in UiCopy
 * and filling named placeholders with integers turned into text. Section band labels reuse
 * sectionName for the type's title, and questionNumbers gives the paper-wide numbers that
 * questionNumberLabel can show.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.exam.QuestionType

/** 答题页的类型文案与计数文案。 */

/** 答题页：「已答 3/9」。 */
internal fun answerProgressLabel(copy: UiCopy, answered: Int, total: Int): String =
    copy.format("exam.answer.progress", "n" to answered.toString(), "m" to total.toString())

/** 答题页：「计时 4:07」，负数按 0 计。 */
internal fun answerElapsedLabel(copy: UiCopy, seconds: Int): String {
    val secs = seconds.coerceAtLeast(0)
    // Minutes are not wrapped into hours, so 247 seconds gives "4:07" and 3725 seconds gives
    // "62:05".
    val clock = "%d:%02d".format(secs / 60, secs % 60)
    return copy.format("exam.answer.elapsed", "time" to clock)
}

/** 答题页：选择、填空、解答三类的分值。 */
internal fun answerPointsLabel(
    copy: UiCopy,
    choice: Int,
    fill: Int,
    solution: Int,
): String = copy.format(
    "exam.answer.points",
    "a" to choice.toString(),
    "b" to fill.toString(),
    "c" to solution.toString(),
)

/** 答题页：「还有 3 题没答」/「已经都答了」。 */
internal fun answerRemainingLabel(
    copy: UiCopy,
    remaining: Int,
): String = if (remaining > 0) {
    copy.format("exam.answer.remaining", "n" to remaining.toString())
} else {
    // Zero and negative counts both take this branch.
    copy.get("exam.answer.allAnswered")
}

/** 某题题号：「第 3 题」。 */
internal fun questionNumberLabel(
    copy: UiCopy,
    index: Int,
): String = copy.format("exam.answer.question", "n" to index.toString())

/** 某题题头的分值：「4 分」。 */
internal fun questionPointsLabel(
    copy: UiCopy,
    points: Int,
): String = copy.format("exam.answer.questionPoints", "n" to points.toString())

/** 选择题选项的字母：0 → 「A」。 */
internal fun optionLetter(index: Int): String = ('A' + index).toString()

/** 题型的名字——区标题「选择题（6 题）」用。 */
internal fun sectionName(
    copy: UiCopy,
    section: QuestionType,
): String = when (section) {
    QuestionType.CHOICE -> copy.get("exam.answer.section.choice")
    QuestionType.FILL -> copy.get("exam.answer.section.fill")
    QuestionType.SOLUTION -> copy.get("exam.answer.section.solution")
}

/**
 * 题型区标题：非解答类且各题同分时报每题分值，否则报总分。
 */
internal fun sectionBandLabel(
    copy: UiCopy,
    section: QuestionType,
    points: List<Int>,
): String {
    // An empty list would make distinct() empty and first() throw, so it is rejected up front with
    // IllegalArgumentException.
    require(points.isNotEmpty()) { "sectionBandLabel needs the section's own question points" }
    val count = points.size
    // For example, [4, 4, 4] is uniform and shows 4 per question, while [4, 5] is not and shows
    // the total 9.
    val uniform = points.distinct().size == 1
    // SOLUTION always reports the total, even when all its points are equal.
    return if (section == QuestionType.SOLUTION || !uniform) {
        // 解答类或分值不一时报总分。
        copy.format(
            "exam.answer.band.total",
            "name" to sectionName(copy, section),
            "n" to count.toString(),
            "p" to points.sum().toString(),
        )
    } else {
        copy.format(
            "exam.answer.band",
            "name" to sectionName(copy, section),
            "n" to count.toString(),
            "p" to points.first().toString(),
        )
    }
}

/**
 * 全卷（含解答类）统一编号，从 1 开始。
 * 按 [QuestionType] 的顺序逐类排列，类内保持原顺序。
 */
internal fun questionNumbers(questions: List<ExamQuestion>): Map<String, Int> {
    // Types follow the declaration order of QuestionType.entries, so if CHOICE comes before FILL,
    // then fill f1, choice c1, choice c2 are numbered c1=1, c2=2, f1=3.
    val ordered = QuestionType.entries.flatMap { type -> questions.filter { it.type == type } }
    // If an id repeats, toMap keeps the later number for it.
    return ordered.mapIndexed { i, question -> question.id to (i + 1) }.toMap()
}
