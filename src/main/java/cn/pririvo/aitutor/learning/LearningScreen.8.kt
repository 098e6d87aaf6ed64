package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

// Practice card body: the practice count and a button that starts the practice.
@Composable
private fun ColumnScope.practiceCardContent(copy: UiCopy, count: Int, enabled: Boolean, onStart: () -> Unit) {
  Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(copy.format("chat.practice.count", "n" to count.toString()), style = MaterialTheme.typography.titleMedium)
    OutlinedButton(onClick = onStart, enabled = enabled, modifier = Modifier.testTag("practice-start")) {
      Text(copy.get("chat.practice.start"))
    }
  }
}

/** Draws a dashed rounded outline behind the content, inset by half the stroke width. */
private fun Modifier.dashedOutline(color: Color, corner: Dp = 12.dp, strokeWidth: Dp = 1.dp): Modifier =
  drawBehind {
    val strokePx = strokeWidth.toPx()
    // The stroke is centred on the path, so insetting by half its width keeps the outer half
    // inside the bounds instead of clipped. With a 2px stroke the rect runs from 1px to size minus
    // 1px.
    val inset = strokePx / 2f
    val path = Path()
    val right = size.width - inset
    val bottom = size.height - inset
    val cornerPx = corner.toPx()
    path.addRoundRect(RoundRect(inset, inset, right, bottom, CornerRadius(cornerPx, cornerPx)))
    // Dash and gap scale with the stroke: 4 widths on, 3 off, so a 2px stroke gives 8px dashes and
    // 6px gaps.
    drawPath(
      path = path,
      color = color,
      style = Stroke(width = strokePx, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * strokePx, 3f * strokePx))),
    )
  }
