/*
 * Runs tool calls through handlers from a registry and uses a ledger so that a call that was
 * already reserved returns its stored result instead of running again. Before any work, call
 * checks the identifiers, whether the tool is supported and whether the arguments are accepted. It
 * then works inside the budget's timer and a mutex, where the ledger reservation picks one of
 * three outcomes: a conflict, reuse of an existing record, or running the handler.
 * reconcileReviewExplicitly is a narrower path for "review.build" that runs the handler again when
 * a reservation exists but no record is stored. In call, failures become status-only results,
 * while cancellation is always rethrown.
 */
package cn.pririvo.aitutor.skill.tools

import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.api.ToolResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class ToolExecutor(
    private val registry: ToolRegistry,
    private val ledger: CallLedger
) {
    /**
     * Serialises each reserve, execute and save sequence on this executor, so these steps never
     * interleave with another call.
     */
    private val queue = Mutex()

    suspend fun call(call: ToolCall, context: ToolContext, budget: ExecutionBudget): ToolResult {
        val boundContext = context.copy(callId = call.id)
        if (!validIdentity(call, boundContext)) return result(call, "INVALID_CONTEXT")
        val handler = registry.resolve(call) ?: return result(call, "UNSUPPORTED_TOOL")
        if (!registry.accepts(call)) return result(call, "INVALID_ARGUMENTS")
        return try {
            budget.timed {
                queue.withLock {
                    // Checked again after waiting for the lock, so time spent in the queue counts
                    // before anything is reserved.
                    budget.checkpoint()
                    when (ledger.reserve(call, boundContext)) {
                        Reservation.CONFLICT -> result(call, "IDEMPOTENCY_CONFLICT")
                        // A stored record is reused only if it has this call's id and a non-blank
                        // status. Otherwise the earlier outcome is unknown.
                        Reservation.EXISTING -> ledger.load(boundContext.requestId, call.id)
                            ?.takeUnless { it.callId != call.id || it.status.isBlank() }
                            ?: result(call, "RECONCILIATION_REQUIRED")
                        Reservation.ACQUIRED -> execute(handler, call, boundContext, budget)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of turning into a result.
            throw e
        } catch (exceeded: BudgetExceeded) {
            result(call, exceeded.code)
        } catch (_: Exception) {
            // Any other failure, including one from the ledger, leaves the call's state unknown.
            result(call, "RECONCILIATION_REQUIRED")
        }
    }

    suspend fun reconcileReviewExplicitly(
        call: ToolCall,
        context: ToolContext,
        budget: ExecutionBudget
    ): ToolResult {
        val boundContext = context.copy(callId = call.id)
        // Bad input throws IllegalArgumentException here instead of producing a status. Nothing in
        // this method catches exceptions.
        require(call.name == "review.build" && validIdentity(call, boundContext) && registry.accepts(call))
        val handler = requireNotNull(registry.resolve(call))
        return budget.timed {
            queue.withLock {
                when (ledger.reserve(call, boundContext)) {
                    Reservation.CONFLICT -> result(call, "IDEMPOTENCY_CONFLICT")
                    Reservation.ACQUIRED -> execute(handler, call, boundContext, budget)
                    // The call was reserved earlier but nothing was saved, so the handler runs
                    // again.
                    Reservation.EXISTING -> ledger.load(boundContext.requestId, call.id)
                        ?: execute(handler, call, boundContext, budget)
                }
            }
        }
    }

    private suspend fun execute(
        handler: ToolHandler,
        call: ToolCall,
        context: ToolContext,
        budget: ExecutionBudget
    ): ToolResult {
        var retried = false
        var result: ToolResult
        // Each pass is one handler attempt. The retried flag limits the loop to two attempts.
        while (true) {
            try {
                budget.consume()
                budget.checkpoint()
            } catch (exceeded: BudgetExceeded) {
                val failed = result(call, exceeded.code)
                // The budget failure is saved, so a repeated call finds it as an existing record.
                ledger.save(call, context, failed)
                return failed
            }
            try {
                result = handler.execute(call.arguments, context)
                break
            } catch (e: CancellationException) {
                throw e
            } catch (failure: TransientNetworkFailure) {
                // A transient failure is retried once, and only when repeating the call is safe.
                if (call.name != "records.search" && !failure.definitelyNotApplied) {
                    // This return skips ledger.save and leaves the reservation without a stored
                    // result.
                    return result(call, "RECONCILIATION_REQUIRED")
                }
                if (retried) {
                    result = result(call, "NETWORK_ERROR")
                    break
                }
                retried = true
            } catch (_: Exception) {
                // Only "records.search" failures are recorded as TOOL_ERROR. Any other tool's
                // failure is returned unsaved.
                if (call.name != "records.search") return result(call, "RECONCILIATION_REQUIRED")
                result = result(call, "TOOL_ERROR")
                break
            }
        }
        // This is the same check as the reuse path in call, so the ledger never stores a record
        // that path would reject.
        if (result.callId != call.id || result.status.isBlank()) {
            return result(call, "RECONCILIATION_REQUIRED")
        }
        ledger.save(call, context, result)
        return result
    }

    /**
     * For example, the version "1.2.0-rc.1" passes, but "1.2" fails. The sha256 must be exactly 64
     * lowercase hex characters.
     */
    private fun validIdentity(call: ToolCall, context: ToolContext): Boolean =
        listOf(call.id, context.workspaceId, context.taskId, context.requestId, context.skill.id)
            .all(ToolRegistry.identity::matches) &&
            Regex("[0-9]+\\.[0-9]+\\.[0-9]+(-[A-Za-z0-9.-]+)?").matches(context.skill.version) &&
            Regex("[a-f0-9]{64}").matches(context.skill.sha256)

    /**
     * Builds an error result that carries only the call id and a status, with an empty JSON
     * payload.
     */
    private fun result(call: ToolCall, status: String) =
        ToolResult(call.id, status, JsonObject(emptyMap()))
}
