package cn.pririvo.aitutor.learning

import java.io.Closeable
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun actionNext(
    block: suspend () -> Unit,
    keepAlive: Boolean,
    deliver: Boolean,
    model: LearningViewModel,
    protection: Ref.ObjectRef<Closeable?>,
) {
    try {
        try {
            // Only the block runs on the IO dispatcher; the handlers and the release in finally
            // run in the caller's context.
            withContext(Dispatchers.IO) {
                block()
            }
        } catch (error: CancellationException) {
            if (keepAlive && deliver && !model.stopping) {
                withContext(NonCancellable + Dispatchers.IO) {
                    model.deliverPending()
                }
            }
            // Rethrown so cancellation still propagates after pending delivery.
            throw error
        } catch (error: Exception) {
            model.mutable.update {
                it.copy(error = model.graph.uiCopy.get("chat.error.generic"))
            }
        }
    } finally {
        // NonCancellable lets the release finish even when the coroutine was cancelled.
        withContext(NonCancellable) {
            model.releaseProtection(protection)
        }
    }
}
