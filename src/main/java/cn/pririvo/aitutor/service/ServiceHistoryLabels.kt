package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import cn.pririvo.aitutor.R

/**
 * Singleton lambda for the history pages' continue button label.
 */
internal object ServiceHistoryLabels {
    /**
     * The RowScope receiver matches Button content slots, and the text resolves at composition in
     * the current locale.
     */
    val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_exam_continue))
    }
}
