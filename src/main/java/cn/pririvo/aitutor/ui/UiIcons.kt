/*
 * Defines a fixed set of line-drawn vector icons on a 24-unit grid. outlineIcon makes a 24dp
 * vector whose viewport is also 24 units, so one path unit is one dp at default size, and it runs
 * the given block on the builder. Inside that block, each strokePath call adds one stroked,
 * unfilled path with round caps and joins. UiIcons builds every icon once, when the object is
 * first accessed, and all gathers them in declaration order.
 */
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
/**
 * This is the default stroke width. chevron, info, back, search, check, warning and send pass
 * heavier widths of 2 to 2.2.
 */
private const val STROKE_WIDTH = 1.9f

/**
 * A block that adds no path builds an empty icon.
 */
internal fun outlineIcon(name: String, paths: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(name, ICON_SIZE, ICON_SIZE, VIEWPORT_SIZE, VIEWPORT_SIZE)
        .apply(paths)
        .build()

/**
 * Turns the path commands into nodes and adds them as a black stroke with no fill. Black is only
 * what shows when no tint is applied. Round caps draw a near-zero segment as a dot.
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

object UiIcons {
    // Bubble of radius 8 about (12,12). The arc runs from (20,12) to (8.4,19.1), the tail goes to
    // (4,20) and back up to (5,15.8), and a large arc returns to (20,12).
    val chat = outlineIcon("Chat") {
        strokePath {
            moveTo(20f, 12f)
            arcToRelative(8f, 8f, 0f, isMoreThanHalf = false, true, -11.6f, 7.1f)
            lineTo(4f, 20f)
            lineToRelative(1f, -4.2f)
            arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, 20f, 12f)
            close()
        }
    }

    // Rounded rectangle from (4,5) to (20,19) with corners of radius 2, traced clockwise from
    // (4,7).
    val review = outlineIcon("Review") {
        strokePath {
            moveTo(4f, 7f)
            arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, true, 2f, -2f)
            horizontalLineToRelative(12f)
            arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, true, 2f, 2f)
            verticalLineToRelative(10f)
            arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, true, -2f, 2f)
            horizontalLineTo(6f)
            arcToRelative(2f, 2f, 0f, isMoreThanHalf = false, true, -2f, -2f)
            close()
        }
        // Two text lines, 8 and 5 units long, both start at x=8.
        strokePath {
            moveTo(8f, 11f)
            horizontalLineToRelative(8f)
            moveTo(8f, 15f)
            horizontalLineToRelative(5f)
        }
    }

    val mine = outlineIcon("Mine") {
        strokePath {
            moveTo(8.4f, 8.5f)
            // Two half arcs from (8.4,8.5) to (15.6,8.5) and back make a head of radius 3.6 about
            // (12,8.5).
            arcToRelative(3.6f, 3.6f, 0f, isMoreThanHalf = true, true, 7.2f, 0f)
            arcToRelative(3.6f, 3.6f, 0f, isMoreThanHalf = true, true, -7.2f, 0f)
            close()
        }
        strokePath {
            moveTo(4.5f, 20f)
            curveToRelative(1.4f, -3.5f, 4.2f, -5.2f, 7.5f, -5.2f)
            // The reflective curve mirrors the previous control point, so the shoulders from
            // (4.5,20) over (12,14.8) to (19.5,20) come out symmetric.
            reflectiveCurveToRelative(6.1f, 1.7f, 7.5f, 5.2f)
        }
    }

    val history = outlineIcon("History") {
        strokePath {
            // The hands run down 4 to the centre and then to (15,14). reminder uses the same face
            // with a 5-unit hand ending at (15,15).
            moveTo(12f, 8f)
            verticalLineToRelative(4f)
            lineToRelative(3f, 2f)
        }
        strokePath {
            moveTo(3f, 12f)
            // A single arc cannot end at its own start point, so the circle is two half arcs from
            // (3,12) to (21,12) and back, giving radius 9 about (12,12). Every circle in this
            // object follows the same pattern.
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, 18f, 0f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, -18f, 0f)
            close()
        }
    }

    val newChat = outlineIcon("NewChat") {
        strokePath {
            // Plus sign with both bars 14 long, crossing at (12,12).
            moveTo(12f, 5f)
            verticalLineToRelative(14f)
            moveTo(5f, 12f)
            horizontalLineToRelative(14f)
        }
    }

    // Three equal 16-unit bars. list and filter vary these lengths.
    val stageGrade = outlineIcon("StageGrade") {
        strokePath {
            moveTo(4f, 6f)
            horizontalLineToRelative(16f)
            moveTo(4f, 12f)
            horizontalLineToRelative(16f)
            moveTo(4f, 18f)
            horizontalLineToRelative(16f)
        }
    }

    val backup = outlineIcon("Backup") {
        strokePath {
            // Cylinder outline: a top curve from (4,7) through (12,4) to (20,7), down to y=17, a
            // bottom curve through (12,20), then closing back to (4,7).
            moveTo(4f, 7f)
            curveToRelative(0f, -1.7f, 3.6f, -3f, 8f, -3f)
            reflectiveCurveToRelative(8f, 1.3f, 8f, 3f)
            verticalLineToRelative(10f)
            curveToRelative(0f, 1.7f, -3.6f, 3f, -8f, 3f)
            reflectiveCurveToRelative(-8f, -1.3f, -8f, -3f)
            close()
        }
        strokePath {
            // The middle band at y=12 bows down to y=15, matching the bottom curve.
            moveTo(4f, 12f)
            curveToRelative(0f, 1.7f, 3.6f, 3f, 8f, 3f)
            reflectiveCurveToRelative(8f, -1.3f, 8f, -3f)
        }
    }

    val reminder = outlineIcon("Reminder") {
        strokePath {
            moveTo(12f, 8f)
            verticalLineToRelative(5f)
            lineToRelative(3f, 2f)
        }
        strokePath {
            moveTo(3f, 12f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, 18f, 0f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, -18f, 0f)
            close()
        }
    }

    val shield = outlineIcon("Shield") {
        strokePath {
            // Shield from the tip at (12,3) out to (19,7), down to y=12, curving to the point at
            // (12,21) and back up the left side to (5,7).
            moveTo(12f, 3f)
            lineToRelative(7f, 4f)
            verticalLineToRelative(5f)
            curveToRelative(0f, 4.2f, -2.9f, 7.6f, -7f, 9f)
            curveToRelative(-4.1f, -1.4f, -7f, -4.8f, -7f, -9f)
            verticalLineTo(7f)
            close()
        }
    }

    val updates = outlineIcon("Updates") {
        strokePath {
            moveTo(20f, 12f)
            // A large arc of radius 8 runs from (20,12) to (17,5.8), leaving a gap at the top
            // right for the arrowhead.
            arcToRelative(8f, 8f, 0f, isMoreThanHalf = true, true, -3f, -6.2f)
        }
        strokePath {
            // The arrowhead corner runs from (20,4) down to (20,8) and left to (16,8).
            moveTo(20f, 4f)
            verticalLineToRelative(4f)
            horizontalLineToRelative(-4f)
        }
    }

    val help = outlineIcon("Help") {
        strokePath {
            moveTo(3f, 12f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, 18f, 0f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, -18f, 0f)
            close()
        }
        strokePath {
            // A stem from y=16 up to y=12 plus a dot at y=8. info repeats this at width 2.
            moveTo(12f, 16f)
            verticalLineToRelative(-4f)
            moveTo(12f, 8f)
            // The 0.01-unit segment plus round caps draws a dot as wide as the stroke.
            horizontalLineToRelative(0.01f)
        }
    }

    val chevron = outlineIcon("Chevron") {
        strokePath(strokeWidth = 2.2f) {
            // Points right through (16,12). back mirrors it to the left through (8,12) with width
            // 2.1.
            moveTo(9f, 5f)
            lineToRelative(7f, 7f)
            lineToRelative(-7f, 7f)
        }
    }

    val info = outlineIcon("Info") {
        strokePath(strokeWidth = 2f) {
            moveTo(3f, 12f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, 18f, 0f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, -18f, 0f)
            close()
        }
        strokePath(strokeWidth = 2f) {
            moveTo(12f, 16f)
            verticalLineToRelative(-4f)
            moveTo(12f, 8f)
            horizontalLineToRelative(0.01f)
        }
    }

    val camera = outlineIcon("Camera") {
        strokePath {
            // Body from (3,6) to (21,19) with corners of radius 2.5. The top edge steps up to
            // y=4.4 between x=7.7 and x=14.3.
            moveTo(3f, 8.5f)
            arcTo(2.5f, 2.5f, 0f, isMoreThanHalf = false, true, 5.5f, 6f)
            horizontalLineToRelative(1.2f)
            lineToRelative(1f, -1.6f)
            horizontalLineToRelative(6.6f)
            lineTo(15.3f, 6f)
            horizontalLineToRelative(3.2f)
            arcTo(2.5f, 2.5f, 0f, isMoreThanHalf = false, true, 21f, 8.5f)
            verticalLineToRelative(8f)
            arcTo(2.5f, 2.5f, 0f, isMoreThanHalf = false, true, 18.5f, 19f)
            horizontalLineToRelative(-13f)
            arcTo(2.5f, 2.5f, 0f, isMoreThanHalf = false, true, 3f, 16.5f)
            close()
        }
        strokePath {
            // Lens of radius 3 about (12,12.3).
            moveTo(9f, 12.3f)
            arcToRelative(3f, 3f, 0f, isMoreThanHalf = true, true, 6f, 0f)
            arcToRelative(3f, 3f, 0f, isMoreThanHalf = true, true, -6f, 0f)
            close()
        }
    }

    val back = outlineIcon("Back") {
        strokePath(strokeWidth = 2.1f) {
            moveTo(15f, 5f)
            lineToRelative(-7f, 7f)
            lineToRelative(7f, 7f)
        }
    }

    val more = outlineIcon("More") {
        strokePath {
            // Three dots of radius 1.4 centred on x=12 at y=5, 12 and 19.
            moveTo(10.6f, 5f)
            arcToRelative(1.4f, 1.4f, 0f, isMoreThanHalf = true, true, 2.8f, 0f)
            arcToRelative(1.4f, 1.4f, 0f, isMoreThanHalf = true, true, -2.8f, 0f)
            close()
        }
        strokePath {
            moveTo(10.6f, 12f)
            arcToRelative(1.4f, 1.4f, 0f, isMoreThanHalf = true, true, 2.8f, 0f)
            arcToRelative(1.4f, 1.4f, 0f, isMoreThanHalf = true, true, -2.8f, 0f)
            close()
        }
        strokePath {
            moveTo(10.6f, 19f)
            arcToRelative(1.4f, 1.4f, 0f, isMoreThanHalf = true, true, 2.8f, 0f)
            arcToRelative(1.4f, 1.4f, 0f, isMoreThanHalf = true, true, -2.8f, 0f)
            close()
        }
    }

    val search = outlineIcon("Search") {
        strokePath(strokeWidth = 2f) {
            // Lens of radius 7 about (11,11). The handle runs from (20,20) in to (16.5,16.5).
            moveTo(4f, 11f)
            arcToRelative(7f, 7f, 0f, isMoreThanHalf = true, true, 14f, 0f)
            arcToRelative(7f, 7f, 0f, isMoreThanHalf = true, true, -14f, 0f)
            close()
        }
        strokePath(strokeWidth = 2f) {
            moveTo(20f, 20f)
            lineToRelative(-3.5f, -3.5f)
        }
    }

    val check = outlineIcon("Check") {
        strokePath(strokeWidth = 2f) {
            // Tick from (20,6) down to (9,17), then up to (4,12).
            moveTo(20f, 6f)
            lineTo(9f, 17f)
            lineToRelative(-5f, -5f)
        }
    }

    val warning = outlineIcon("Warning") {
        strokePath(strokeWidth = 2f) {
            // A stem from y=8 to y=12 with a dot at y=16, the reverse of help. alert has the same
            // shapes at the default width.
            moveTo(12f, 8f)
            verticalLineToRelative(4f)
            moveTo(12f, 16f)
            horizontalLineToRelative(0.01f)
        }
        strokePath(strokeWidth = 2f) {
            moveTo(3f, 12f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, 18f, 0f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, -18f, 0f)
            close()
        }
    }

    val alert = outlineIcon("Alert") {
        strokePath {
            moveTo(12f, 8f)
            verticalLineToRelative(4f)
            moveTo(12f, 16f)
            horizontalLineToRelative(0.01f)
        }
        strokePath {
            moveTo(3f, 12f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, 18f, 0f)
            arcToRelative(9f, 9f, 0f, isMoreThanHalf = true, true, -18f, 0f)
            close()
        }
    }

    val send = outlineIcon("Send") {
        strokePath(strokeWidth = 2.2f) {
            // Shaft from (12,19) up to (12,5), with the head from (5,12) to the tip to (19,12).
            moveTo(12f, 19f)
            verticalLineTo(5f)
            moveTo(5f, 12f)
            lineToRelative(7f, -7f)
            lineToRelative(7f, 7f)
        }
    }

    val note = outlineIcon("Note") {
        strokePath {
            // Page from (4,4) to (20,20) with corners of radius 1.5. The top-right corner is cut
            // from (14.5,4) to (20,9.5).
            moveTo(4f, 5.5f)
            arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, true, 5.5f, 4f)
            horizontalLineToRelative(9f)
            lineTo(20f, 9.5f)
            verticalLineToRelative(9f)
            arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, true, 18.5f, 20f)
            horizontalLineToRelative(-13f)
            arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, true, 4f, 18.5f)
            close()
        }
        strokePath {
            // The fold runs from (14,4) down to y=10 and right to x=20.
            moveTo(14f, 4f)
            verticalLineToRelative(6f)
            horizontalLineToRelative(6f)
        }
    }

    val star = outlineIcon("Star") {
        strokePath {
            // Ten-point outline of a five-pointed star, mirrored about x=12. Outer tips are at
            // (12,3), (20.8,9.4), (17.4,19.7), (6.6,19.7) and (3.2,9.4).
            moveTo(12f, 3f)
            lineToRelative(2.6f, 5.7f)
            lineToRelative(6.2f, 0.7f)
            lineToRelative(-4.6f, 4.2f)
            lineToRelative(1.2f, 6.1f)
            lineTo(12f, 16.9f)
            lineTo(6.6f, 19.7f)
            lineToRelative(1.2f, -6.1f)
            lineTo(3.2f, 9.4f)
            lineToRelative(6.2f, -0.7f)
            close()
        }
    }

    val list = outlineIcon("List") {
        strokePath {
            // Left-aligned bars at x=4, 16, 10 and 7 long. filter centres its bars on x=12
            // instead.
            moveTo(4f, 6f)
            horizontalLineToRelative(16f)
            moveTo(4f, 12f)
            horizontalLineToRelative(10f)
            moveTo(4f, 18f)
            horizontalLineToRelative(7f)
        }
    }

    val filter = outlineIcon("Filter") {
        strokePath {
            // Bars of 16, 10 and 4 are each centred on x=12, so they narrow downward.
            moveTo(4f, 6f)
            horizontalLineToRelative(16f)
            moveTo(7f, 12f)
            horizontalLineToRelative(10f)
            moveTo(10f, 18f)
            horizontalLineToRelative(4f)
        }
    }

    // Holds all 25 icons in declaration order. It must stay below them, because object properties
    // initialize in textual order.
    val all: List<ImageVector> = listOf(
        chat, review, mine, history, newChat, stageGrade, backup, reminder,
        shield, updates, help, chevron, info, camera, back,
        more, search, check, warning, alert, send, note,
        star, list, filter,
    )
}
