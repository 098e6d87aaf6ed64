/*
 * Follows one run's event stream, resuming from the coordinator's checkpoint cursor and
 * reconnecting with backoff until the run is terminal or this follower stops being current. After
 * each pass, a terminal run is finished and a non-retryable client error ends following. Anything
 * else shows a reconnecting notice before waiting.
 */
package cn.pririvo.aitutor.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class RunStreamFollower(
    private val control: RunCoordinator,
    private val model: ServiceViewModel,
    private val runId: String,
    private val profile: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The scope must carry a Job, or this throws.
        val job = scope.coroutineContext[Job]!!
        var delayMs = 1_000L
        while (isCurrent(job)) {
            // Without a checkpoint there is no cursor to resume from, so following stops.
            val cursor = control.checkpoint()?.cursor ?: return
            val error = try {
                model.api.events(runId, cursor) { event -> handleEvent(job, event) }
                null
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of retrying.
                throw failure
            } catch (failure: Exception) {
                failure
            }
            if (!isCurrent(job)) return
            val run = model.mutable.value.run?.takeIf { it.id == runId } ?: return
            if (run.terminal) {
                model.finishRun(control, profile, run)
                return
            }
            // Client errors other than 408 and 429 would fail again on retry. A 401 refreshes the
            // session, and any other such error marks the run failed.
            if (error is ApiException && error.status in 400..499 && error.status !in setOf(408, 429)) {
                val session = model.api.session()
                model.mutable.update { state ->
                    when {
                        state.run?.id != runId -> state
                        error.status == 401 -> state.copy(
                            session = session,
                            error = serviceErrorMessage(model.copy, error),
                        )
                        else -> state.copy(
                            run = run.copy(status = "failed", errorCode = "STREAM_ACCESS_DENIED"),
                            progress = model.label("failed"),
                            error = serviceErrorMessage(model.copy, error),
                        )
                    }
                }
                return
            }
            model.mutable.update { state ->
                if (state.run?.id == runId) state.copy(progress = model.copy["service.run.reconnecting"]) else state
            }
            // The stream made progress before it ended, so start the backoff over.
            val afterFailure = control.checkpoint()?.cursor ?: 0L
            if (afterFailure > cursor) delayMs = 1_000L
            delay(delayMs)
            // The wait doubles per attempt up to 30 seconds: 1, 2, 4, 8, 16, then 30.
            delayMs = (delayMs * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * Not current once the job is cancelled, the model holds another coordinator, or the
     * checkpoint names a different run.
     */
    private fun isCurrent(job: Job): Boolean =
        job.isActive && model.coordinator === control && control.checkpoint()?.runId == runId

    private fun handleEvent(job: Job, event: ServerEvent): Boolean {
        if (!isCurrent(job)) return false
        model.applyRunEvent(control, runId, event)
        val run = model.mutable.value.run?.takeIf { it.id == runId }
        // Returning false stops the stream, which continues while the run is absent or not yet
        // terminal.
        return run == null || !run.terminal
    }
}
