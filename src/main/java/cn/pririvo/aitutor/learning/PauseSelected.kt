/*
 * Pauses the selected task through the coordinator, but only while the graph still holds a current
 * record for it.
 */
package cn.pririvo.aitutor.learning

private suspend fun pauseSelected(model: LearningViewModel): Result<Unit>? {
    val taskId = model.selected ?: return null
    // Null means nothing is selected; any exception from the lookup or pause becomes a failed
    // Result.
    return runCatching {
        val task = model.graph.records.current(
            model.workspaceId,
            "task",
            taskId,
        )
        if (task != null) model.coordinator.pause(taskId)
    }
}
