package cn.pririvo.aitutor.learning

import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private suspend fun endRound(
    model: LearningViewModel,
    protection: Closeable?,
) {
    // A failed reload must not keep the round from being closed.
    withContext(Dispatchers.IO) { runCatching { model.read() } }
    model.coordinator.modelStream.roundEnded()
    protection?.close()
    model.operation = null
    // State is published last, after the round ends and protection closes; modelStream is cleared
    // and stopping copied.
    model.mutable.update {
        it.copy(
            stopping = model.stopping,
            modelStream = null,
            running = false,
        )
    }
}
