package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.models.ModelStream
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ModelStreamCollector(
    private val model: LearningViewModel,
) : FlowCollector<ModelStream> {
    override suspend fun emit(value: ModelStream) {
        // Atomic update that replaces only modelStream and keeps every other state field.
        model.mutable.update { it.copy(modelStream = value) }
    }
}
