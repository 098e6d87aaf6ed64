package cn.pririvo.aitutor.capture

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.AssetRef
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Crop edges as fractions of the upright image, 0 at the left or top and 1 at the right or bottom. */
data class CropRegion(val left: Float, val top: Float, val right: Float, val bottom: Float)

/** What a press on the crop frame drags: one corner, or the whole frame. */
enum class CropDrag { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, MOVE }

/**
 * Crops [page] by dragging the frame (or the two range sliders) and saves the selection, or a
 * quarter turn of it, as a new asset through [onReplace]; [onConfirm] keeps the original instead.
 */
@Composable
fun CropScreen(
    imageStore: PhotoImport,
    workspace: String,
    page: AssetRef,
    copy: UiCopy,
    onReplace: (AssetRef) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var region by remember(page.id) { mutableStateOf(CropRegion(0f, 0f, 1f, 1f)) }
    var bitmap by remember(page.id) { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val currentRegion = rememberUpdatedState(region)
    val currentOnChange = rememberUpdatedState<(CropRegion) -> Unit> { region = it }
    LaunchedEffect(page.id) {
        val lease = PreviewBitmapLease()
        try {
            withContext(Dispatchers.IO) { decodePreviewInto(lease, imageStore, workspace, page, 1024) }
            bitmap = lease.publish()
            awaitCancellation()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = copy.get("capture.preview.failed")
        } finally {
            // The shown bitmap is dropped before it is recycled.
            val shown = bitmap
            bitmap = null
            lease.release()
            shown?.recycle()
        }
    }
    fun save(turns: Int) {
        busy = true
        error = null
        scope.launch {
            try {
                onReplace(withContext(Dispatchers.IO) { TransformTask(imageStore, workspace, page, region, turns)() })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = copy.get("capture.crop.failed")
            } finally {
                busy = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val shown = bitmap
        if (shown == null) {
            Text(copy.get(if (error == null) "capture.preview.loading" else "capture.preview.failed"))
        } else {
            val frame = MaterialTheme.colorScheme.primary
            Box(
                Modifier.fillMaxWidth().aspectRatio(shown.width.toFloat() / shown.height)
                    .pointerInput(busy, CropDragHandler(!busy, currentRegion, currentOnChange))
                    .testTag("crop-frame"),
            ) {
                Image(shown.asImageBitmap(), copy.get("capture.preview.contentDescription"), Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                Canvas(Modifier.fillMaxSize()) {
                    drawRect(
                        color = frame,
                        topLeft = Offset(region.left * size.width, region.top * size.height),
                        size = Size((region.right - region.left) * size.width, (region.bottom - region.top) * size.height),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
            }
        }
        // The sliders keep at least 0.02 between opposite edges, as dragging does.
        Text(copy.get("capture.crop.leftRight"))
        RangeSlider(
            value = region.left..region.right,
            onValueChange = { if (it.endInclusive - it.start >= 0.02f) region = region.copy(left = it.start, right = it.endInclusive) },
            enabled = !busy,
        )
        Text(copy.get("capture.crop.topBottom"))
        RangeSlider(
            value = region.top..region.bottom,
            onValueChange = { if (it.endInclusive - it.start >= 0.02f) region = region.copy(top = it.start, bottom = it.endInclusive) },
            enabled = !busy,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ save(0) }, enabled = !busy && shown != null, modifier = Modifier.testTag("crop-save")) { Text(copy.get("capture.crop.save")) }
            OutlinedButton({ save(1) }, enabled = !busy && shown != null, modifier = Modifier.testTag("crop-rotate-save")) { Text(copy.get("capture.crop.rotateSave")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onConfirm, enabled = !busy, modifier = Modifier.testTag("crop-use-original")) { Text(copy.get("capture.crop.useOriginal")) }
            OutlinedButton(onCancel) { Text(copy.get("capture.crop.cancel")) }
        }
    }
}
