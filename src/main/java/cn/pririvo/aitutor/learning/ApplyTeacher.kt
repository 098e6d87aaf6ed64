package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.tutoring.TaskStatus

internal suspend fun LearningViewModel.applyTeacher(taskId: String?, id: String?) {
    val result = coordinator.chooseTeacher(taskId, id, rebuild = false)
    selected = result.taskId
    parent = null
    persistSelection()
    loadComposer()
    read()
    // Saved input only advances once the task is READY.
    if (result.status == TaskStatus.READY) advanceSavedInput(result.taskId)
}
