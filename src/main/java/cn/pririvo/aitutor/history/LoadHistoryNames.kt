package cn.pririvo.aitutor.history

import cn.pririvo.aitutor.AppGraph

/**
 * 读取工作区历史页所需的名称资源。
 */
internal fun loadHistoryNames(graph: AppGraph, workspaceId: String): HistoryNames? =
    HistoryNames.load(graph, workspaceId)
