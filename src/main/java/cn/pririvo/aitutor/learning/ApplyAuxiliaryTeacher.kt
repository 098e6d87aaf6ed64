package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.tutoring.TaskStatus

internal suspend fun LearningViewModel.applyAuxiliaryTeacher(taskId: String?, id: String?) {
    // A null id clears the auxiliary teachers by passing an empty list.
    val result = coordinator.setAuxiliaryTeachers(taskId, listOfNotNull(id), rebuild = false)
    selected = result.taskId
    parent = null
    persistSelection()
    loadComposer()
    read()
    if (result.status == TaskStatus.READY) advanceSavedInput(result.taskId)
}
