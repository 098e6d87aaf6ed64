package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import cn.pririvo.aitutor.R

/**
 * Singleton lambda for the root screen's open-review button label.
 */
internal object ServiceRootLabels {
    /**
     * The RowScope receiver lets this be passed directly as Button content; the text comes from
     * service_review_open.
     */
    val openButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_review_open))
    }
}
