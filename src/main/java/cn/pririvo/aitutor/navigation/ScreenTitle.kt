/*
 * Draws a screen's title block, shows optional action content, and offers a back button.
 * ScreenTitle and ScreenActionFallback both return early when LocalChromeHost holds a value, so
 * they render only where no chrome host wraps the screen, while ScreenBackButton always draws.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.ui.UiIcons

@Composable
fun ScreenTitle(
    title: String?,
    subtitle: String?,
    titleTag: String? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
) {
    // Nothing is drawn here while a chrome host is present.
    if (LocalChromeHost.current != null) return
    // The test tag goes only on the title text, never on the subtitle; a null titleTag leaves a
    // plain Modifier.
    val tag = if (titleTag == null) Modifier else Modifier.testTag(titleTag)
    // Compact mode draws one titleMedium line and ignores subtitle and titleStyle; here the
    // caller's modifier sits on the text, while the full layout puts it on the Column.
    if (compact) {
        Text(title.orEmpty(), modifier.then(tag), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        return
    }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title.orEmpty(), tag, overflow = TextOverflow.Ellipsis, maxLines = 1, style = titleStyle)
        // The subtitle line appears only when non-null; an empty string still takes a line.
        subtitle?.let { Text(it, overflow = TextOverflow.Ellipsis, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun ScreenActionFallback(content: @Composable () -> Unit) {
    if (LocalChromeHost.current != null) return
    content()
}

@Composable
fun ScreenBackButton(onClick: () -> Unit, contentDescription: String) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag("screen-back"),
    ) { Icon(UiIcons.back, contentDescription) }
}
