/*
 * Cancels the running job, then pauses everything through the coordinator and calls read on the IO
 * dispatcher, and finally clears the running flags and marks all items paused.
 */
package cn.pririvo.aitutor.learning

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun LearningViewModel.pauseRunning(running: Job?) {
    try {
        running?.cancelAndJoin()
        withContext(Dispatchers.IO) {
            coordinator.pauseAll()
            read()
        }
    } finally {
        // This runs in finally, so the flags reset even if cancelling or pausing throws.
        stopping = false
        mutable.update {
            it.copy(
                isRunning = false,
                runningItemId = null,
                isRunningAll = false,
                allPaused = true,
            )
        }
    }
}
