package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.records.RecordRef

private suspend fun acknowledgeDisplayed(
    model: LearningViewModel,
    owners: Map<String, List<RecordRef>>,
) {
    // One acknowledgement per task, in map order; an empty map does nothing.
    owners.forEach { (taskId, records) ->
        model.coordinator.acknowledgeDisplayed(
            taskId,
            records,
        )
    }
}
