/*
 * Asks the server to retry a render, then calls load with the task and the shared UI state
 * holders. An exception from either call becomes a message in error and does not propagate.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.copy.UiCopy

import kotlinx.coroutines.CoroutineScope

internal suspend fun retryAndReload(
    task: HistoryTask,
    copy: UiCopy,
    graph: ServiceGraph,
    render: RenderItem,
    scope: CoroutineScope,
    selected: MutableState<HistoryTask?>,
    detail: MutableState<TaskDetail?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        retryRender(graph, render)
        // This runs only if the retry did not throw.
        load(scope, selected, detail, error, busy, copy, graph, task)
    } catch (e: Exception) {
        error.value = serviceErrorMessage(copy, e)
    }
}
