/*
 * Pure helpers for the exam-scope picker rows. Each one derives a label, a count, a highlight
 * color or the generate button's enabled state from plain arguments, and none of them share state.
 */
package cn.pririvo.aitutor.review

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamScope

/** 出题范围行标签:科目名为空时返回空串。 */
internal fun scopeRowLabel(copy: UiCopy, subjectName: String, count: Int): String =
    if (subjectName.isBlank()) ""
    else copy.format("exam.scope.row", "name" to subjectName, "n" to count.toString())

/** 某行当前匹配知识点数:ALL = 全部知识点,UNMASTERED = 未掌握知识点。 */
internal fun scopeRowCount(scope: ExamScope, all: Set<String>, unmastered: Set<String>): Int =
    when (scope) {
        ExamScope.ALL_KNOWLEDGE -> all.size
        // The when is exhaustive over the enum, so a new ExamScope value forces a branch to be
        // added here.
        ExamScope.UNMASTERED_ONLY -> unmastered.size
    }

/** 选中行高亮的底色(主容器)/未选透明。 */
internal fun scopeRowColor(scheme: ColorScheme, selected: Boolean): Color =
    if (selected) scheme.primaryContainer else Color.Transparent

/** 「生成试卷」可点条件:已选科目 + 该科可出题 + 未忙。 */
internal fun canGenerateExam(subject: String?, examinable: Boolean, busy: Boolean): Boolean =
    !busy && subject != null && examinable
