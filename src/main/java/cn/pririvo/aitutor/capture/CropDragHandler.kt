/*
 * Turns pointer gestures on a crop overlay into new crop regions whose edges are fractions from 0
 * to 1 of the pointer input size. Each gesture first decides what it drags. A touch within 24 dp
 * of a corner drags that corner. A touch elsewhere inside the rectangle moves it, and a touch
 * outside is ignored. Then applyDrag runs for every drag event. It rebuilds the region from the
 * starting snapshot and passes it to whatever callback the State holds at that moment.
 */
package cn.pririvo.aitutor.capture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class CropDragHandler(
    private val enabled: Boolean,
    private val currentRegion: State<CropRegion>,
    private val currentOnChange: State<(CropRegion) -> Unit>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // When disabled, no gesture loop is installed, so touches pass through untouched.
        if (!enabled) return
        scope.awaitEachGesture {
            // Passing requireUnconsumed = false lets a down that another handler already consumed
            // still start a crop gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            // 中文备注：拖拽期间使用下降时的区域快照。
            val region = currentRegion.value
            val handles = listOf(
                CropDrag.TOP_LEFT to Offset(region.left * size.width.toFloat(), region.top * size.height.toFloat()),
                CropDrag.TOP_RIGHT to Offset(region.right * size.width.toFloat(), region.top * size.height.toFloat()),
                CropDrag.BOTTOM_LEFT to Offset(region.left * size.width.toFloat(), region.bottom * size.height.toFloat()),
                CropDrag.BOTTOM_RIGHT to Offset(region.right * size.width.toFloat(), region.bottom * size.height.toFloat()),
            )
            // The list always has four entries, so minBy always finds a nearest corner.
            val nearest = handles.minBy { (_, point) -> (down.position - point).getDistance() }
            // On a 1000×800 px area with left = top = 0.1, the top-left handle sits at (100, 80).
            // A down at (110, 90) is about 14 px away, which is within 24 dp at density 1, so it
            // drags TOP_LEFT.
            val drag = if ((down.position - nearest.second).getDistance() <= 24.dp.toPx()) {
                nearest.first
            } else {
                val left = region.left * size.width.toFloat()
                val right = region.right * size.width.toFloat()
                val top = region.top * size.height.toFloat()
                val bottom = region.bottom * size.height.toFloat()
                // A touch outside the rectangle and away from every handle ends this gesture
                // without consuming it.
                if (down.position.x !in left..right || down.position.y !in top..bottom) return@awaitEachGesture
                CropDrag.MOVE
            }
            down.consume()
            drag(down.id) { change ->
                applyDrag(
                    drag = drag,
                    region = region,
                    start = down.position,
                    onChange = currentOnChange,
                    change = change,
                )
            }
        }
    }

    private fun AwaitPointerEventScope.applyDrag(
        drag: CropDrag,
        region: CropRegion,
        start: Offset,
        onChange: State<(CropRegion) -> Unit>,
        change: PointerInputChange,
    ) {
        // Clamping to 0..1 pins an edge at the border when the finger leaves the area.
        val x = (change.position.x / size.width.toFloat()).coerceIn(0f, 1f)
        val y = (change.position.y / size.height.toFloat()).coerceIn(0f, 1f)
        val updated = when (drag) {
            // Each moved edge keeps at least 0.02 from the opposite edge. With right = 0.5 and x =
            // 0.6, left becomes 0.48.
            CropDrag.TOP_LEFT -> region.copy(
                left = x.coerceAtMost(region.right - 0.02f),
                top = y.coerceAtMost(region.bottom - 0.02f),
            )
            CropDrag.TOP_RIGHT -> region.copy(
                top = y.coerceAtMost(region.bottom - 0.02f),
                right = x.coerceAtLeast(region.left + 0.02f),
            )
            CropDrag.BOTTOM_LEFT -> region.copy(
                left = x.coerceAtMost(region.right - 0.02f),
                bottom = y.coerceAtLeast(region.top + 0.02f),
            )
            CropDrag.BOTTOM_RIGHT -> region.copy(
                right = x.coerceAtLeast(region.left + 0.02f),
                bottom = y.coerceAtLeast(region.top + 0.02f),
            )
            CropDrag.MOVE -> {
                // The offset is measured from the down position against the snapshot, not per
                // event. It is clamped so the rectangle keeps its size inside 0..1. With left 0.1,
                // right 0.9 and a raw dx of 0.3, dx becomes 0.1.
                val dx = ((change.position.x - start.x) / size.width.toFloat())
                    .coerceIn(-region.left, 1f - region.right)
                val dy = ((change.position.y - start.y) / size.height.toFloat())
                    .coerceIn(-region.top, 1f - region.bottom)
                region.copy(
                    left = region.left + dx,
                    top = region.top + dy,
                    right = region.right + dx,
                    bottom = region.bottom + dy,
                )
            }
        }
        onChange.value(updated)
        change.consume()
    }
}
