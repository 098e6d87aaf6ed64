/*
 * Holds one loaded snapshot of the review page's maps and lists and answers small queries over it.
 * Due counts are recomputed from the due list on each call rather than cached.
 */
package cn.pririvo.aitutor.review

import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.review.DueKnowledge
import java.time.LocalDate

/** 复习页一次加载的数据快照。 */
internal class ReviewData(
    val subjects: Map<String, String>,
    val names: Map<String, String>,
    val due: List<DueKnowledge>,
    val continues: List<RecordEnvelope>,
    val examRange: Map<String, Set<String>>,
    val perSet: Int,
    /** 到期知识点名 → 其 [DueKnowledge]。 */
    val scheduleByName: Map<String, DueKnowledge>,
    val origins: Map<String, String>,
    val taskTitles: Map<String, String>,
    val today: LocalDate,
    /** 按科目分组的未掌握知识点名。 */
    val unmasteredBySubject: Map<String, Set<String>> = emptyMap(),
    /** 用户当前年级进阶信息,可空。 */
    val grade: GradeAdvance? = null,
) {
    // 按科目过滤知识点名;filter 为 null 时返回全部。
    fun reviewRange(filter: String?): Map<String, String> {
        // Keeps only the names whose key subjectOf resolves to filter; a null filter returns the
        // whole map.
        return names.filterKeys { key ->
            filter == null || subjectOf(key) == filter
        }
    }

    // 各科名称与其到期数。
    fun getDueBreakdown(): List<Pair<String, Int>> {
        // One pair per entry of subjects, in that map's iteration order; subjects with nothing due
        // appear with 0.
        return subjects.map { entry: Map.Entry<String, String> -> entry.value to dueCount(entry.key) }
    }

    // 某科未掌握知识点数。
    fun unmasteredCountIn(subject: String?): Int = unmasteredBySubject[subject].orEmpty().size

    // 某科到期知识点数。
    fun dueCount(subjectId: String): Int = due.count { it.subjectId == subjectId }
}
