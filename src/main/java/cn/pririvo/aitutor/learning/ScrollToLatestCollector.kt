/*
 * Scrolls to each emitted pixel offset while followLatest holds, with autoScrolling raised
 * meanwhile so code-driven scrolls are told apart.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ScrollToLatestCollector(
    private val scroll: ScrollState,
    private val followLatest: MutableState<Boolean>,
    private val autoScrolling: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (!followLatest.value) return
        autoScrolling.value = true
        try {
            scroll.scrollTo(value)
        } finally {
            // Runs in finally so the flag still drops if scrollTo is cancelled or throws.
            autoScrolling.value = false
        }
    }
}
