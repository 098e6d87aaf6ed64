/*
 * Shared retry-button label that shows the localized startup retry text as a button's row content.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import cn.pririvo.aitutor.R

/**
 * Typed as a RowScope lambda so it can be passed straight into a button content slot.
 */
internal val retryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.startup_retry))
}
