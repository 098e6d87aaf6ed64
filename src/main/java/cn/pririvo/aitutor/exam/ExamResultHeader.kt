/*
 * Builds the display strings for an exam result screen from UiCopy templates, and computes the
 * values behind them: elapsed time, the wrong-question subset, the knowledge points already
 * planned for review, and the days until the next review. Templated lines go through copy.format
 * with named placeholder pairs, and fixed labels go through copy.get. plannedKnowledgeInReview
 * merges review-scope records with the review schedule. isInReviewPlan and planDaysLabel then
 * compare the wrong questions' knowledge set against that result or against the schedule. The
 * functions share no state, so the order of calls does not matter.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.exam.QuestionType
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.review.DueKnowledge
import cn.pririvo.aitutor.core.review.ReviewScope
import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/** 结果页标题。 */
fun examResultTitle(copy: UiCopy, subjectName: String): String =
    copy.format("exam.result.title", "name" to subjectName)

/** 结果摘要行：题数与分钟数；无计时时省略时长。 */
fun examResultSubtitle(
    copy: UiCopy,
    questionCount: Int,
    elapsedSeconds: Int?,
): String =
    if (elapsedSeconds == null) {
        copy.format(
            "exam.result.subtitle.noTime",
            "n" to questionCount.toString(),
        )
    } else {
        // Minutes come from integer division and round down, so 119 seconds shows as 1 and 59
        // seconds shows as 0.
        copy.format(
            "exam.result.subtitle",
            "n" to questionCount.toString(),
            "m" to (elapsedSeconds / 60).toString(),
        )
    }

/** 对错一行：a = 答对数，b = 答错数。 */
fun wrongRightLabel(
    copy: UiCopy,
    right: Int,
    wrong: Int,
): String =
    copy.format(
        "exam.result.rightWrong",
        "a" to right.toString(),
        "b" to wrong.toString(),
    )

/**
 * The when covers every QuestionType with no else branch, so adding a constant to QuestionType
 * stops this from compiling until it gets a copy key.
 */
fun resultTypeName(copy: UiCopy, type: QuestionType): String =
    when (type) {
        QuestionType.CHOICE -> copy.get("exam.result.type.choice")
        QuestionType.FILL -> copy.get("exam.result.type.fill")
        QuestionType.SOLUTION -> copy.get("exam.result.type.solution")
    }

/** 题型拆解行：题型名、题数、分数。 */
fun typeBreakdownLabel(
    copy: UiCopy,
    type: QuestionType,
    count: Int,
    points: Int,
): String =
    copy.format(
        "exam.result.breakdown.row",
        "name" to resultTypeName(copy, type),
        "n" to count.toString(),
        "p" to points.toString(),
    )

/** 分数环填充比例：total/100，coerce 到 [0f, 1f]。 */
fun scoreRingFraction(total: Int): Float = (total / 100f).coerceIn(0f, 1f)

/** 错题卡右侧徽章：awarded>0 → 扣分数；否则 → 「答错」徽章。 */
fun wrongCardBadge(
    copy: UiCopy,
    awarded: Int,
    points: Int,
): String =
    if (awarded > 0) {
        // This shows the points lost, whatever the question type. For example, points 10 and
        // awarded 4 give 6.
        copy.format("exam.result.deduct", "n" to (points - awarded).toString())
    } else {
        copy.get("exam.result.wrongBadge")
    }

/**
 * 问答题部分答对补注：
 * SOLUTION && awarded>0 && awarded<points → 得分与扣分；
 * 其余（客观题 / 完全答对 / 全部答错）→ null（不画此行）。
 */
fun partialCreditNote(
    copy: UiCopy,
    type: QuestionType,
    awarded: Int,
    points: Int,
): String? =
    if (type == QuestionType.SOLUTION && awarded > 0 && awarded < points) {
        // For example, points 12 and awarded 5 give a = 5 and b = 7.
        copy.format(
            "exam.result.deductNote",
            "a" to awarded.toString(),
            "b" to (points - awarded).toString(),
        )
    } else {
        // A null result tells the caller to leave this line out.
        null
    }

/** 薄弱知识点行，知识点名以「、」连接。 */
fun knowledgeLabel(
    copy: UiCopy,
    names: List<String>,
): String =
    copy.format("exam.result.knowledge", "names" to names.joinToString("、"))

/** 加入复习按钮文案，n = 错题数。 */
fun redrillLabel(
    copy: UiCopy,
    wrongCount: Int,
): String =
    copy.format("exam.result.redrill", "n" to wrongCount.toString())

/** paper 全题中 id 落在 wrongQuestionIds 内的子集，按 paper 顺序；不在 paper 中的 id 自然缺席。 */
fun wrongQuestions(
    paper: ExamPaper,
    wrongQuestionIds: List<String>,
): List<ExamQuestion> = paper.questions.filter { it.id in wrongQuestionIds }

/** 已用时长（秒）；任一 ISO 时间解析失败或 finishedAt 早于 startedAt → null（不画时长）。 */
fun elapsedSecondsBetween(
    startedAt: String?,
    finishedAt: String?,
): Int? {
    // A null, blank or unparseable timestamp on either side means no duration is shown.
    val start = parseInstantOrNull(startedAt) ?: return null
    val finish = parseInstantOrNull(finishedAt) ?: return null
    val seconds = Duration.between(start, finish).seconds
    if (seconds < 0) return null
    // Clamping keeps a very long gap from wrapping around when the Long is narrowed to Int.
    return seconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

private fun parseInstantOrNull(raw: String?): OffsetDateTime? {
    if (raw.isNullOrBlank()) return null
    // OffsetDateTime.parse needs an ISO string that includes a zone offset. Text without one
    // throws, and the throw becomes null here.
    return runCatching { OffsetDateTime.parse(raw) }.getOrNull()
}

/**
 * 已被规划进复习的知识点：taskId 非空且不等于本考 examId 的各 review-scope 记录中
 * 知识点的并集；scope 缺失或解析失败的记录不计。
 */
fun plannedKnowledge(
    records: List<RecordEnvelope>,
    examId: String,
): Set<String> =
    records
        .asSequence()
        .filter { it.ref.kind == REVIEW_SCOPE_KIND && it.taskId != null && it.taskId != examId }
        .flatMap { envelope ->
            val scope = envelope.payload["scope"] ?: return@flatMap emptySequence()
            // A scope that fails to decode counts as empty, so one malformed record cannot discard
            // the knowledge gathered from the other records.
            runCatching { Json.decodeFromJsonElement<ReviewScope>(scope).knowledgeIds }
                .getOrDefault(emptySet())
                .asSequence()
        }.toSet()

/** 已规划知识点与复习日程中知识点的并集。 */
fun plannedKnowledgeInReview(
    records: List<RecordEnvelope>,
    examId: String,
    schedule: List<DueKnowledge>,
): Set<String> = plannedKnowledge(records, examId) + schedule.map { it.knowledgeId }

/** 错题知识点非空且全部已被规划。 */
fun isInReviewPlan(
    wrongKnowledge: Set<String>,
    planned: Set<String>,
): Boolean = wrongKnowledge.isNotEmpty() && wrongKnowledge.all { it in planned }

/**
 * 错题知识点距下次复习的最大天数：每个知识点都须在复习日程里且复习时间晚于 now，
 * 否则 → null。按 ceil 折算（<24h 记 1 天）。
 */
fun maxDaysFor(
    wrongKnowledge: Set<String>,
    schedule: List<DueKnowledge>,
    now: OffsetDateTime,
): Int? {
    if (wrongKnowledge.isEmpty()) return null
    // If the schedule lists a knowledge id twice, associate keeps the later entry.
    val nextReviewAt = schedule.associate { it.knowledgeId to it.nextReviewAt }
    return wrongKnowledge
        .map { id ->
            val due = nextReviewAt[id] ?: return null
            val seconds = Duration.between(now, due).seconds
            // Both this return and the missing-entry return above leave maxDaysFor itself, not
            // just the lambda. Any unscheduled or already-due point therefore makes the whole
            // result null.
            if (seconds <= 0) return null
            ((seconds + SECONDS_PER_DAY - 1) / SECONDS_PER_DAY).toInt()
        }.maxOrNull()
}

/** 复习计划天数行：n = 错题知识点数，d = 最大天数；无天数 → null（省略）。 */
fun planDaysLabel(
    copy: UiCopy,
    wrongKnowledge: Set<String>,
    schedule: List<DueKnowledge>,
    now: OffsetDateTime,
): String? {
    // When maxDaysFor gives null (empty set, unscheduled point, or a due time at or before now),
    // the plan-days line is omitted.
    val days = maxDaysFor(wrongKnowledge, schedule, now) ?: return null
    return copy.format(
        "exam.result.plan.days",
        "n" to wrongKnowledge.size.toString(),
        "d" to days.toString(),
    )
}

/**
 * This is compared with each record's ref.kind. Only records of this kind are searched for a
 * scope.
 */
private const val REVIEW_SCOPE_KIND = "review-scope"

private const val SECONDS_PER_DAY = 86_400L
