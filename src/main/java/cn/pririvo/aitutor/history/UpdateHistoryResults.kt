/*
 * Refreshes the history list state: a blank query rebuilds subject groups, otherwise it runs a
 * search.
 */
package cn.pririvo.aitutor.history

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.core.history.ConversationList
import cn.pririvo.aitutor.core.history.ConversationSummary
import cn.pririvo.aitutor.core.history.SubjectGroup

/**
 * 根据关键词在按科目归档与平铺匹配结果间切换。
 */
internal fun updateHistoryResults(
    conversations: ConversationList,
    workspaceId: String,
    label: (String) -> String,
    queryState: MutableState<String>,
    groupsState: MutableState<List<SubjectGroup>>,
    matchesState: MutableState<List<ConversationSummary>>,
) {
    // Only one of the two states is written per call, so the other keeps its previous contents; a
    // whitespace-only query counts as blank.
    if (queryState.value.isBlank()) groupsState.value = conversations.grouped(workspaceId, label)
    else matchesState.value = conversations.search(workspaceId, queryState.value)
}
