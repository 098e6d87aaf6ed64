package cn.pririvo.aitutor.core.models

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ModelStreamChannel holds the latest streaming event ([ModelStream]) of the current model round.
 *
 * [roundStarted] opens the gate, [roundEnded] closes it and clears the state. [publish] only
 * stores an event while the gate is open, so late events never leak into a later round.
 * A null state means no round is streaming.
 */
class ModelStreamChannel {
    /**
     * Volatile so that publishers on other threads see roundStarted and roundEnded without a lock.
     */
    @Volatile private var inRound: Boolean = false
    private val _state = MutableStateFlow<ModelStream?>(null)
    /**
     * Collectors see only the latest event. StateFlow conflates, so it skips intermediate values
     * and does not re-emit an event equal to the current one.
     */
    val state: StateFlow<ModelStream?> = _state.asStateFlow()

    /** Open the gate at the start of a model round. */
    fun roundStarted() { inRound = true }
    /** Events published outside a round are dropped. */
    fun publish(event: ModelStream) { if (inRound) _state.value = event }
    /** Close the gate and clear. */
    fun roundEnded() { inRound = false; _state.value = null }
}
