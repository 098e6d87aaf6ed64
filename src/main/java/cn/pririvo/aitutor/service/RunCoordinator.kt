/*
 * Creates runs idempotently per quote and drops stale events, persisting progress through RunStore
 * while holding the instance lock. When the stored quote matches, confirm returns the stored run,
 * or reuses the stored key so that a retried createRun repeats it; accept advances the cursor only
 * for strictly newer sequences.
 */
package cn.pririvo.aitutor.service

import java.util.UUID

class RunCoordinator(
    private val gateway: RunGateway,
    private val store: RunStore,
) {
    @Synchronized
    fun confirm(quoteId: String, intent: String = ""): RunInfo {
        var current = store.load()
        if (current?.quoteId == quoteId && current.runId.isNotEmpty()) {
            return RunInfo(current.runId, "queued")
        }
        if (current?.quoteId != quoteId) {
            current = RunCheckpoint(quoteId = quoteId, key = UUID.randomUUID().toString(), intent = intent)
            store.save(current)
        }
        val run = gateway.createRun(quoteId, checkNotNull(current).key)
        check(run.id.isNotBlank())
        store.save(current.copy(runId = run.id))
        return run
    }

    @Synchronized
    fun accept(runId: String, sequence: Long): Boolean {
        val current = store.load() ?: return false
        // For example, with a cursor of 5, sequence 5 is rejected and sequence 6 is accepted.
        if (current.runId != runId || sequence <= current.cursor) return false
        store.save(current.copy(cursor = sequence))
        return true
    }

    fun checkpoint(): RunCheckpoint? = store.load()

    @Synchronized
    fun clear() {
        store.save(null)
    }
}
