/*
 * Adapts serviceRootContent to a two-argument function, holding the text, the states, the copy and
 * the view model it passes along.
 */
package cn.pririvo.aitutor.service

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.pririvo.aitutor.copy.UiCopy

internal class ServiceRootContentLambda(
    private val text: String,
    private val textState: MutableState<*>,
    private val indexState: MutableIntState,
    private val copy: UiCopy,
    private val vm: ServiceViewModel,
    private val uiState: State<*>,
) : Function2<Any?, Any?, Any?> {
    /**
     * A call throws ClassCastException unless p1 is a Composer and p2 an Int. Otherwise it returns
     * whatever serviceRootContent returns.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return serviceRootContent(
            this.text, this.textState, this.indexState, this.copy, this.vm, this.uiState, p1 as Composer, p2 as Int
        )
    }
}
