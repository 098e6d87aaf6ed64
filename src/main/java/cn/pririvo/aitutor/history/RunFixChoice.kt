/*
 * Sets a teacher for a task on the IO dispatcher, then opens the returned task or posts a failure
 * notice.
 */
package cn.pririvo.aitutor.history

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.skill.packages.SpecialistProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程为任务选定老师；成功时打开返回的任务，失败时显示提示。
 */
internal suspend fun runFixChoice(
    graph: AppGraph,
    workspaceId: String,
    taskId: String,
    candidate: SpecialistProfile,
    onOpen: (String) -> Unit,
    copy: UiCopy,
    noticeState: MutableState<String?>,
) {
    // runCatching sits inside withContext, so failures become a Result and the callbacks run on
    // the caller's context.
    withContext(Dispatchers.IO) { runCatching { graph.teaching(workspaceId).chooseTeacher(taskId, candidate.id, false) } }
        .onSuccess { onOpen(it.taskId) }
        .onFailure { noticeState.value = copy.get("history.fix.failed") }
}
