/*
 * Shows imported photo pages as previews that are decoded only when needed. PhotoPreview decodes
 * its asset through PhotoImport.preview only while its box has visible area. It runs at most one
 * decode at a time across all previews through the shared semaphore, and keeps the bitmap until
 * the box leaves the screen or the asset or size changes. PhotoPageReview picks a page, lays out
 * its original and selected assets as two previews, and can open either in a full-screen dialog
 * with a larger pinch-and-pan decode. The optional region is outlined only on the selected image.
 */
package cn.pririvo.aitutor.capture

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.ui.UiIcons
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// 预览解码闸：同一时刻只解码一张预览。
internal val previewDecodeSlot = Semaphore(1)

/**
 * Renders one asset scaled to fit maxEdge, showing a loading or failed text until a decoded bitmap
 * is held, with an optional outline drawn over it.
 */
@Composable
fun PhotoPreview(
    photos: PhotoImport,
    copy: UiCopy,
    workspace: String,
    asset: AssetRef,
    modifier: Modifier = Modifier,
    region: List<Float>? = null,
    maxEdge: Int = 512,
) {
    // Keyed on asset and size, so a new asset or a new maxEdge starts with no bitmap.
    val bitmap = remember(asset.id, maxEdge) { mutableStateOf<Bitmap?>(null) }
    val onScreen = remember { mutableStateOf(false) } // 可见性哨兵：在屏上有面积时才解码
    // Stays 1f, a square box, until a bitmap arrives; it is then reset for each new asset.
    val aspect = remember(asset.id) { mutableFloatStateOf(1f) }
    // Set only on a failed decode and cleared only after a successful one, so the failed text
    // stays until visibility or the asset changes and a new attempt succeeds.
    val failed = remember(asset.id) { mutableStateOf(false) }
    // 加载随可见性启停：离屏即取消，位图显式释放。
    LaunchedEffect(asset.id, maxEdge, onScreen.value) {
        // Changing any key cancels the running effect first, so when the box goes off screen the
        // old effect's finally block has already let go of its bitmap.
        if (!onScreen.value) return@LaunchedEffect
        val lease = PreviewBitmapLease()
        try {
            withContext(Dispatchers.IO) {
                // The permit is held only for the decode itself, so previews that are already
                // showing bitmaps never block others from decoding.
                previewDecodeSlot.withPermit {
                    // A null result from preview becomes an IllegalStateException here and lands
                    // in the generic catch, which shows the failed text.
                    lease.decoded = checkNotNull(photos.preview(workspace, asset, maxEdge))
                }
            }
            val decoded = lease.publish()
            bitmap.value = decoded
            // Drives the box's aspectRatio; for example, a 1600×1200 decode gives 1.333, so the
            // box is a third wider than it is tall.
            aspect.floatValue = decoded.width.toFloat() / decoded.height
            failed.value = false
            // Suspends forever so the lease lives exactly as long as this effect does.
            awaitCancellation() // 持有至出屏/改页；取消即释放
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen or changing the page is never reported as a
            // failed decode.
            throw e
        } catch (e: Exception) {
            failed.value = true
        } finally {
            // Cleared before the lease is released so composition no longer references the bitmap
            // when it is let go.
            bitmap.value = null
            lease.release()
        }
    }
    val errorColor = MaterialTheme.colorScheme.error
    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // A box scrolled or clipped fully out of the window gets zero-size bounds, which
                // flips this to false and restarts the effect above.
                onScreen.value = bounds.width > 0f && bounds.height > 0f
            }
            .aspectRatio(aspect.floatValue),
    ) {
        val shown = bitmap.value
        if (shown == null) {
            Text(copy[if (failed.value) "capture.preview.failed" else "capture.preview.loading"])
        } else {
            // FillBounds does not distort the image because the box already carries the bitmap's
            // own aspect ratio.
            Image(
                bitmap = shown.asImageBitmap(),
                contentDescription = copy["capture.preview.contentDescription"],
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            // 裁剪框叠加：仅在传入 region 时绘制，坐标为按图片宽高归一化的比例。
            region?.let {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Region is read as left, top, right, bottom fractions; for example, [0.1,
                    // 0.2, 0.5, 0.6] on a 400×300 box gives a rectangle at (40, 60) that is 160
                    // wide and 120 tall.
                    val left = it[0] * size.width
                    val top = it[1] * size.height
                    val width = (it[2] - it[0]) * size.width
                    val height = (it[3] - it[1]) * size.height
                    drawRect(
                        color = errorColor,
                        topLeft = Offset(left, top),
                        size = Size(width, height),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
            }
        }
    }
}

/**
 * Pages through imported photo pages, showing each page's original and selected
 * image side by side through [PhotoPreview]. Either image can be opened in a
 * zoomable detail dialog, and when [onReuseOriginal] is given the page's
 * original can be handed back for a new selection.
 */
@Composable
fun PhotoPageReview(
    photos: PhotoImport,
    copy: UiCopy,
    workspace: String,
    pages: List<PhotoPage>,
    pageIndex: Int,
    onPageChange: (Int) -> Unit,
    region: List<Float>? = null,
    onReuseOriginal: ((AssetRef) -> Unit)? = null,
    reuseEnabled: Boolean = true,
) {
    if (pages.isEmpty()) {
        return
    }
    // Clamps a stale or out-of-range index; for example, pageIndex 5 with three pages shows the
    // page at index 2.
    val index = pageIndex.coerceIn(pages.indices)
    val page = pages[index]
    val showDetail = remember { mutableStateOf<AssetRef?>(null) }
    // Position is 1-based over the list, while the pair label below uses the page's own order
    // field.
    Text(copy.format("capture.preview.position", "n" to (index + 1).toString(), "m" to pages.size.toString()))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The buttons are disabled at each end, so onPageChange only ever receives indices inside
        // pages.indices.
        IconButton(
            onClick = { onPageChange(index - 1) },
            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .testTag("photo-page-prev"),
            enabled = index > 0,
        ) { Icon(UiIcons.back, copy["capture.page.prev"]) }
        IconButton(
            onClick = { onPageChange(index + 1) },
            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .testTag("photo-page-next"),
            enabled = index < pages.lastIndex,
        ) { Icon(UiIcons.chevron, copy["capture.page.next"]) }
    }
    Text(copy.format("capture.preview.pagePair", "n" to (page.order + 1).toString()))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PhotoPreview(photos, copy, workspace, page.original, Modifier.weight(1f))
        // Only the selected image receives the region outline; the original is shown bare.
        PhotoPreview(photos, copy, workspace, page.selected, Modifier.weight(1f), region)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = { showDetail.value = page.original }) { Text(copy["capture.preview.zoomOriginal"]) }
        OutlinedButton(onClick = { showDetail.value = page.selected }) { Text(copy["capture.preview.zoomSelection"]) }
    }
    // Hands this page's original back to the caller for a new selection.
    onReuseOriginal?.let { reuse ->
        OutlinedButton(onClick = { reuse(page.original) }, enabled = reuseEnabled) {
            Text(copy["capture.preview.reuseOriginal"])
        }
    }
    // While an asset is set the dialog is shown, and dismissing it or pressing close clears the
    // asset.
    showDetail.value?.let { assetRef ->
        Dialog(
            onDismissRequest = { showDetail.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
                ) {
                    Text(copy["capture.preview.zoomHint"])
                    // Zoom and pan are keyed on the asset, so opening the other image starts at 1×
                    // with no offset.
                    val scale = remember(assetRef.id) { mutableFloatStateOf(1f) }
                    val offset = remember(assetRef.id) { mutableStateOf(Offset.Zero) }
                    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
                        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
                        offset.value += panChange
                    }
                    Box(
                        modifier =
                            Modifier.weight(1f).fillMaxWidth().clipToBounds()
                                .transformable(state = transformState),
                    ) {
                        // Decodes at up to 2048 pixels so zooming shows more detail than the
                        // 512-pixel thumbnails. It passes the region only when this dialog shows
                        // the page's selected asset.
                        PhotoPreview(
                            photos,
                            copy,
                            workspace,
                            assetRef,
                            modifier = Modifier.fillMaxWidth().testTag("detail-preview").graphicsLayer(
                                scaleX = scale.floatValue,
                                scaleY = scale.floatValue,
                                translationX = offset.value.x,
                                translationY = offset.value.y,
                            ),
                            region = if (assetRef.id == page.selected.id) region else null,
                            maxEdge = 2048,
                        )
                    }
                    FilledIconButton(
                        onClick = { showDetail.value = null },
                        modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                            .testTag("detail-close"),
                    ) { Icon(UiIcons.check, copy["capture.preview.close"]) }
                }
            }
        }
    }
}
