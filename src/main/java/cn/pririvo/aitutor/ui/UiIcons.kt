package cn.pririvo.aitutor.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

private val ICON_SIZE = 24.dp
private const val VIEWPORT_SIZE = 24f
private const val STROKE_WIDTH = 1.9f

/**
 * The 24dp size matches the 24-unit viewport, so path coordinates map one-to-one onto dp.
 */
internal fun outlineIcon(name: String, paths: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(name, ICON_SIZE, ICON_SIZE, VIEWPORT_SIZE, VIEWPORT_SIZE)
        .apply(paths)
        .build()

/**
 * Paths are stroke-only with round caps and joins. The black stroke shows only when the icon is
 * drawn without a tint.
 */
internal fun ImageVector.Builder.strokePath(
    strokeWidth: Float = STROKE_WIDTH,
    pathBuilder: PathBuilder.() -> Unit
): ImageVector.Builder = addPath(
    pathData = PathBuilder().apply(pathBuilder).nodes,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = strokeWidth,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round
)
