/*
 * Supplies the history screen's shared chrome: icon constants, subtitle and knowledge-count text
 * filled from UiCopy templates through an "n" placeholder, and the filter chips with their labels.
 * historyFilterOptions turns subject groups into HistoryFilter values, and historyFilterLabel maps
 * each one back to display text, checking the all flag first and then a null subjectId.
 */
package cn.pririvo.aitutor.history

import androidx.compose.ui.graphics.vector.ImageVector
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.history.SubjectGroup
import cn.pririvo.aitutor.ui.UiIcons

/** 筛选开关图标。 */
internal val historyFilterIcon: ImageVector = UiIcons.filter

/** 返回箭头图标。 */
internal val historyBackIcon: ImageVector = UiIcons.back

/** 搜索开关图标。 */
internal val historySearchIcon: ImageVector = UiIcons.search

/** 副标题：把总数 [total] 填入 `history.subtitle` 文案。 */
internal fun historySubtitle(
    copy: UiCopy,
    total: Int,
): String = copy.format("history.subtitle", "n" to total.toString())

/** 构造筛选项列表：「全部」首项 + 每个组的科目（按 tag 去重）。 */
internal fun historyFilterOptions(groups: List<SubjectGroup>): List<HistoryFilter> =
    buildList {
        // The "all" entry is added first, and distinctBy keeps the first item for each tag, so it
        // always stays at index 0.
        add(HistoryFilter(tag = "history-filter-all", subjectId = null, all = true))
        groups.forEach { g ->
            // 空 id 归为「未分类」项
            g.subjectIds.forEach { sid ->
                if (sid == null) {
                    // Every null id gives the same tag, so the group ids [null, "math", null]
                    // yield all, unclassified, math after de-duplication.
                    add(HistoryFilter(tag = "history-filter-unclassified", subjectId = null, all = false))
                } else {
                    add(HistoryFilter(tag = "history-filter-$sid", subjectId = sid, all = false))
                }
            }
        }
    }.distinctBy { it.tag }

/** 筛选项的显示标签。 */
internal fun historyFilterLabel(
    copy: UiCopy,
    filter: HistoryFilter,
    label: (String?) -> String,
): String = when {
    // The all flag must be checked before subjectId, because the "all" filter also has a null
    // subjectId and would otherwise be labelled unclassified.
    filter.all -> copy.get("common.all")
    filter.subjectId == null -> copy.get("history.unclassified")
    else -> label(filter.subjectId)
}

/** 学习过的知识点数文案；[count] 不大于 0 时返回 null（不显示）。 */
internal fun historyKnowledgeCount(
    copy: UiCopy,
    count: Int,
): String? = if (count > 0) copy.format("history.knowledge.count", "n" to "$count") else null
