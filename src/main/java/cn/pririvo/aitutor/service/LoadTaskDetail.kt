/*
 * Fetches a history task's detail from the API on the IO dispatcher.
 */
package cn.pririvo.aitutor.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTaskDetail(graph: ServiceGraph, task: HistoryTask) = withContext(Dispatchers.IO) {
    graph.api.taskDetail(task.id)
}
