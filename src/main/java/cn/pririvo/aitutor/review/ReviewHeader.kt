package cn.pririvo.aitutor.review

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.profile.gradeDottedName

/** 副标题:年级(点分名)+ 到期总数,走 [UiCopy]。 */
fun reviewSubtitle(copy: UiCopy, grade: GradeAdvance, dueCount: Int): String =
    copy.format(
        "review.subtitle",
        "grade" to gradeDottedName(copy, grade.stage, grade.grade),
        "n" to dueCount.toString(),
    )

/** 学科组标题:有到期时带到期数与总数,无到期时只带总数。 */
fun reviewGroupLabel(copy: UiCopy, subjectName: String, due: Int, total: Int): String =
    if (due > 0) {
        "$subjectName " + copy.format(
            "review.group.due",
            "due" to due.toString(),
            "total" to total.toString(),
        )
    } else {
        "$subjectName " + copy.format("review.group.total", "total" to total.toString())
    }

/** 到期明细:各科「名称 + 到期数」以「 · 」串起。 */
fun dueBreakdown(copy: UiCopy, dueBySubject: List<Pair<String, Int>>): String =
    dueBySubject.joinToString(" · ") { (s, n) ->
        copy.format("review.subject.withDue", "name" to s, "n" to n.toString())
    }
