/*
 * Cancels the running job, pauses only the item with this id on the IO dispatcher, then clears the
 * running flags in finally.
 */
package cn.pririvo.aitutor.learning

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun LearningViewModel.pauseRunningFor(running: Job?, id: String) {
    try {
        // cancelAndJoin returns only once the job has completed.
        running?.cancelAndJoin()
        withContext(Dispatchers.IO) {
            coordinator.pause(id)
            read()
        }
    } finally {
        stopping = false
        mutable.update {
            it.copy(
                isRunning = false,
                runningItemId = null,
            )
        }
    }
}
