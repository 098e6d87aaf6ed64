/*
 * Draws a short label on a small-shaped tinted surface, with no click or other input handling.
 */
package cn.pririvo.aitutor.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Colour defaults resolve against the enclosing MaterialTheme, so under TutorTheme they become the
 * app's container pair. The text gets 10dp of side padding and 2dp of vertical padding.
 */
@Composable
fun ReadOnlyPill(
    text: String,
    modifier: Modifier = Modifier,
    container: Color = MaterialTheme.colorScheme.secondaryContainer,
    content: Color = MaterialTheme.colorScheme.onSecondaryContainer
) {
    Surface(modifier = modifier, shape = MaterialTheme.shapes.small, color = container) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 2.dp), color = content, style = MaterialTheme.typography.labelMedium)
    }
}
