/*
 * Enforces per-turn limits on model requests, tool calls and elapsed time, and lets the whole turn
 * be cancelled. Work runs inside timed, which registers its coroutine job so that cancel can stop
 * it. Meanwhile consume counts each request or call under the object's lock. Through checkpoint, a
 * BudgetExceeded or CancellationException is thrown once time is spent or the turn is cancelled.
 */
package cn.pririvo.aitutor.skill.tools

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull

class ExecutionBudget(
    val maxModelRequests: Int? = 8,
    val maxToolCalls: Int = 16,
    val maxDurationMillis: Long = 180_000,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    initialModelRequests: Int = 0,
    initialToolCalls: Int = 0,
    private val beforeConsume: (Int, Int) -> Unit = { _, _ -> },
) {
    private val start = nowMillis()
    private val active = mutableSetOf<Job>()
    private var modelRequests = initialModelRequests
    private var toolCalls = initialToolCalls
    private var cancelled = false

    init {
        // Tool calls are capped at 16 and duration at one hour, while a null model limit skips
        // every model-request check.
        require(
            (maxModelRequests == null || maxModelRequests >= 0) &&
                maxToolCalls in 0..16 &&
                maxDurationMillis in 1..3_600_000,
        )
        // Starting counts must fit their limits, so initialToolCalls equal to maxToolCalls is
        // accepted but leaves no calls to consume.
        require(
            initialModelRequests >= 0 &&
                (maxModelRequests == null || initialModelRequests <= maxModelRequests) &&
                initialToolCalls in 0..maxToolCalls,
        )
    }

    fun cancel() {
        // The flag and a snapshot of active jobs are taken under the lock, and the jobs are
        // cancelled afterwards, outside it.
        val jobs = synchronized(this) { cancelled = true; active.toList() }
        jobs.forEach { it.cancel(CancellationException("Turn cancelled")) }
    }

    // Throws if this coroutine is no longer active, the turn was cancelled, or no time remains.
    internal suspend fun checkpoint() {
        currentCoroutineContext().ensureActive()
        synchronized(this) {
            if (cancelled) throw CancellationException("Turn cancelled")
            if (remaining() <= 0) throw BudgetExceeded("TIME_BUDGET_EXCEEDED")
        }
    }

    // Model requests and tool calls are counted separately. beforeConsume sees the counts as they
    // will be after the increment, and if it throws, nothing is counted.
    internal suspend fun consume(model: Boolean = false) {
        checkpoint()
        synchronized(this) {
            if (model) {
                val limit = maxModelRequests
                if (limit != null && modelRequests >= limit) throw BudgetExceeded("MODEL_BUDGET_EXCEEDED")
                beforeConsume(modelRequests + 1, toolCalls)
                modelRequests++
                return
            }
            if (toolCalls >= maxToolCalls) throw BudgetExceeded("TOOL_BUDGET_EXCEEDED")
            beforeConsume(modelRequests, toolCalls + 1)
            toolCalls++
        }
    }

    internal suspend fun <T> timed(block: suspend () -> T): T = coroutineScope {
        checkpoint()
        val job = coroutineContext.job
        synchronized(this@ExecutionBudget) {
            if (cancelled) throw CancellationException("Turn cancelled")
            active.add(job)
        }
        try {
            // The timeout is at least 1 ms, so a null here means time ran out, and wrapping the
            // value in Completed keeps a null block result apart from a timeout.
            val completed = withTimeoutOrNull(remaining().coerceAtLeast(1)) {
                Completed(block())
            } ?: throw BudgetExceeded("TIME_BUDGET_EXCEEDED")
            // A cancel or timeout that lands while the block runs is still reported once it
            // returns.
            checkpoint()
            completed.value
        } finally {
            // Removing the job keeps cancel from targeting finished work.
            synchronized(this@ExecutionBudget) { active.remove(job) }
        }
    }

    // A transient network failure is retried once, consuming another model request.
    suspend fun <T> modelRequest(block: suspend () -> T): T = timed {
        var retried = false
        var result: T
        // With maxModelRequests 8 and 7 already used, a transient failure leads to a retry whose
        // consume throws MODEL_BUDGET_EXCEEDED, while a second transient failure propagates as is.
        while (true) {
            consume(model = true)
            checkpoint()
            try {
                result = block()
                break
            } catch (failure: TransientNetworkFailure) {
                if (retried) throw failure
                retried = true
            }
        }
        result
    }

    // Negative elapsed time is clamped to zero, so a backward clock never adds time; for example,
    // 180000 max minus 180500 elapsed gives -500.
    private fun remaining(): Long = maxDurationMillis - (nowMillis() - start).coerceAtLeast(0)
    private data class Completed<T>(val value: T)
}
