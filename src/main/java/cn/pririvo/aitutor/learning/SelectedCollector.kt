package cn.pririvo.aitutor.learning

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class SelectedCollector(
    private val model: LearningViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Only an emission matching the current selection triggers a reload, run on IO.
        if (value == model.selected) {
            withContext(Dispatchers.IO) { model.read() }
        }
    }
}
