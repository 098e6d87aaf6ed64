/*
 * Shows an exported image asset and lets the user share or save it. The composable first copies
 * the asset to a private file on the IO dispatcher. Until that copy exists, the buttons stay
 * disabled and a loading status shows. Share, album save and picker save each run their
 * ExportActions call off the main thread and report through one shared status message.
 */
package cn.pririvo.aitutor.exports

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decodes only the pixels inside region, shrunk by a power-of-two sample size. With a sample above
 * 1, the result is never narrower than targetWidth. Throws IllegalArgumentException for a target
 * outside 1..4096, an empty region, a region outside the image, or a result over the memory limit.
 */
internal fun decodeVisibleRegion(file: File, region: Rect, targetWidth: Int): Bitmap {
    require(targetWidth in 1..4096)
    require(region.width() > 0 && region.height() > 0)
    @Suppress("DEPRECATION")
    val decoder = checkNotNull(BitmapRegionDecoder.newInstance(file.path, false))
    return try {
        // Bounds are checked against the image size the decoder reports, so this check must follow
        // creating the decoder; a failure here still reaches the finally block.
        require(region.left >= 0 && region.top >= 0 && region.right <= decoder.width && region.bottom <= decoder.height)
        // Double the sample size while the halved region still covers the target width.
        var sample = 1
        while (region.width() / (sample * 2) >= targetWidth) sample *= 2
        // Example: a 3000-pixel-wide region with target 1000 stops at sample 2, because 3000/4 =
        // 750 is below 1000, giving 1500 pixels. ceil counts a partial sampled pixel as whole, so
        // the estimate errs high.
        val width = ceil(region.width().toDouble() / sample)
        val height = ceil(region.height().toDouble() / sample)
        // ARGB_8888 bitmap must fit in 32 MiB and an eighth of the heap.
        require(width * height * 4 <= min(33_554_432L, Runtime.getRuntime().maxMemory() / 8)) {
            "Visible region exceeds memory capacity"
        }
        // Example: a 1500 by 2000 result needs 12,000,000 bytes, under the 33,554,432-byte cap, so
        // it passes whenever an eighth of the maximum heap is at least that.
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        checkNotNull(decoder.decodeRegion(region, options))
    } finally {
        // Runs after a decode and after any exception inside the try, releasing the decoder either
        // way.
        decoder.recycle()
    }
}

@Composable
fun LongImageViewer(
    workspaceId: String,
    asset: AssetRef,
    assets: AssetStore,
    copy: UiCopy,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val actions = remember(context, assets, copy) { ExportActions(context, assets, copy) }
    val scope = rememberCoroutineScope()
    // Keyed on asset.id, so switching assets resets the file and the message to null, which brings
    // back the loading text.
    var file by remember(asset.id) { mutableStateOf<File?>(null) }
    var message by remember(asset.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(asset.id) {
        runCatching { withContext(Dispatchers.IO) { actions.privateCopy(workspaceId, asset) } }
            .onSuccess { file = it }.onFailure { if (it is CancellationException) throw it; message = copy.get("export.viewer.readFailed") }
    }
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { uri ->
        if (uri != null) scope.launch {
            runCatching { withContext(Dispatchers.IO) { actions.saveToUri(workspaceId, asset, uri) } }
                .onSuccess { message = copy.get("export.viewer.savedTo") }
                .onFailure { message = copy.get("export.viewer.saveFailed") }
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        ScreenChrome(copy.get("export.viewer.title"), onBack = onBack)
        ScreenTitle(copy.get("export.viewer.title"), null)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                enabled = file != null,
                modifier = Modifier.testTag("viewer-share").sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                onClick = { scope.launch {
                    runCatching { withContext(Dispatchers.IO) { actions.share(workspaceId, asset) } }
                        .onSuccess { context.startActivity(Intent.createChooser(it, copy.get("export.viewer.shareChooser"))) }
                        .onFailure { message = copy.get("export.viewer.shareFailed") }
                }},
            ) { Text(copy.get("export.viewer.share")) }
            // Below API 29, saving opens the document picker with a suggested file name, and the
            // write happens in the launcher callback. From API 29 on, it writes straight to the
            // album. The button label follows the same split.
            OutlinedButton(
                enabled = file != null,
                modifier = Modifier.testTag("viewer-save").sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                onClick = {
                    if (Build.VERSION.SDK_INT < 29) save.launch(copy.get("export.viewer.legacyFileName"))
                    else scope.launch { runCatching { withContext(Dispatchers.IO) { actions.saveToAlbum(workspaceId, asset) } }
                        .onSuccess { message = copy.get("export.viewer.savedToAlbum") }
                        .onFailure { message = copy.get("export.viewer.saveFailed") } }
                },
            ) { Text(copy.get(if (Build.VERSION.SDK_INT >= 29) "export.viewer.save" else "export.viewer.saveAs")) }
        }
        (message ?: if (file == null) copy.get("export.viewer.loading") else null)?.let {
            // A set message always wins over the loading text. Once the file is loaded and no
            // message is set, no status line is shown.
            Text(it, Modifier.testTag("viewer-status"))
        }
        // The factory's it is the view Context. The image view is created only after the private
        // copy has succeeded.
        file?.let { current -> AndroidView(
            { RegionImageView(it, current) },
            modifier = Modifier.fillMaxSize().semantics { contentDescription = copy.get("export.viewer.contentDescription") },
        ) }
    }
}
