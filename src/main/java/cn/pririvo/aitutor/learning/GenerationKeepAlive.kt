/*
 * Keeps a foreground GenerationService alive while generation jobs are registered under fresh
 * tokens. Tokens are released on job completion or when the returned Closeable closes, always on
 * the main thread, and the service is told to finish protection once none remain; the service
 * reports back through started, detached and interrupted.
 */
package cn.pririvo.aitutor.learning

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import java.io.Closeable
import java.util.UUID

import kotlinx.coroutines.Job

internal class GenerationKeepAlive(
    context: Context,
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val turns = linkedMapOf<String, Job>()
    private var service: GenerationService? = null

    internal val activeCount: Int
        get() = turns.size

    internal val running: Boolean
        get() = service != null

    internal val wakeLockHeld: Boolean
        get() = service?.wakeLockHeld == true

    // 只能在主线程调用；服务的启动也跟这里绑定
    fun acquire(job: Job): Closeable {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (turns.isEmpty() && service == null) {
            ContextCompat.startForegroundService(context, Intent(context, GenerationService::class.java))
        }
        val token = UUID.randomUUID().toString()
        turns[token] = job
        // Completion and close may both release one token; the second call removes nothing and
        // just repeats the emptiness check.
        job.invokeOnCompletion { main.post { release(token) } }
        return Closeable {
            if (Looper.myLooper() == Looper.getMainLooper()) release(token) else main.post { release(token) }
        }
    }

    private fun release(token: String) {
        turns.remove(token)
        if (turns.isEmpty()) service?.finishProtection()
    }

    internal fun started(instance: GenerationService) {
        service = instance
        // Covers jobs that all ended before the service reported that it had started.
        if (turns.isEmpty()) instance.finishProtection()
    }

    internal fun detached(instance: GenerationService) {
        if (service === instance) service = null
    }

    internal fun interrupted(instance: GenerationService) {
        if (service !== instance) return
        service = null
        val interrupted = turns.values.toList()
        // Cleared before cancelling, so the posted completion releases find nothing to remove.
        turns.clear()
        interrupted.forEach { it.cancel() }
    }

    internal fun stopAll() {
        val detached = service
        val stopped = turns.values.toList()
        turns.clear()
        stopped.forEach { it.cancel() }
        // Unlike interrupted, the service reference stays set.
        detached?.finishProtection()
    }
}
