/*
 * Clears followLatest when a true value arrives while autoScrolling is false, so only scrolls not
 * started by code stop following.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class AutoScrollCollector(
    private val autoScrolling: MutableState<Boolean>,
    private val followLatest: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !autoScrolling.value) followLatest.value = false
    }
}
