package cn.pririvo.aitutor.service

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer from its owner when the effect is disposed. */
internal class ServiceRootDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer would keep receiving lifecycle events after the effect leaves
     * composition.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
