/*
 * Returned from a disposable effect; on dispose, it calls whichever callback the State holds at
 * that moment with false.
 */
package cn.pririvo.aitutor.models

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class ReportProbingDisposable(private val reportProbing: State<(Boolean) -> Unit>) :
    DisposableEffectResult {
    override fun dispose() {
        reportProbing.value(false)
    }
}
