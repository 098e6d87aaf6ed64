/*
 * Composable screen that gets one photo from the camera or the gallery, shows it, and lets the
 * user trim its edges with four sliders or rotate it. On confirm it crops the image, saves it off
 * the main thread and passes the resulting file to onSelected. A single preview Bitmap lives in
 * Compose state, and both places that replace it recycle the old one. The disposal effect at the
 * end recycles whatever bitmap is left. The busy flag disables the action buttons while a read or
 * save runs, and error holds the message shown under the controls.
 */
package cn.pririvo.aitutor.service

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.capture.CameraCapture
import cn.pririvo.aitutor.copy.LocalUiCopy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ServicePhotoCapture(submitEnabled: Boolean, onSelected: (File) -> Unit, onBack: () -> Unit) {
    val copy = LocalUiCopy.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so recompositions reuse one store built from this context.
    val store = remember { ServicePhotoStore(context) }
    var cameraActive by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The four edges are fractions of the image width and height, so 0, 0, 1, 1 selects the whole
    // photo.
    var left by remember { mutableFloatStateOf(0f) }
    var top by remember { mutableFloatStateOf(0f) }
    var right by remember { mutableFloatStateOf(1f) }
    var bottom by remember { mutableFloatStateOf(1f) }
    // The old bitmap is recycled only after the new one has been read, so a failed read leaves the
    // current preview intact. The bounds are reset because fractions chosen for the previous image
    // no longer apply.
    fun choose(uri: Uri) = scope.launch {
        busy = true
        error = null
        try {
            val bitmap = withContext(Dispatchers.IO) { store.read(uri) }
            preview?.recycle()
            preview = bitmap
            left = 0f
            top = 0f
            right = 1f
            bottom = 1f
        } catch (err: Exception) {
            error = serviceErrorMessage(copy, err, copy.get("service.photo.readFailed"))
        } finally {
            busy = false
        }
    }
    // The camera view opens only once the permission result arrives. A denial keeps it closed and
    // shows a message instead.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraActive = granted
        if (!granted) error = copy.get("service.photo.cameraPermission")
    }
    // The picker returns null when the user cancels, and in that case nothing changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(::choose) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(copy.get("service.photo.title"), style = MaterialTheme.typography.headlineSmall)
        // Each of the three callbacks given to CameraCapture closes the camera view. The first
        // hands its value to choose, and the second stores its value as the error text.
        if (cameraActive) CameraCapture(copy, { cameraActive = false; choose(it) }, { cameraActive = false; error = it }, { cameraActive = false })
        else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { camera.launch(Manifest.permission.CAMERA) }, enabled = !busy) { Text(copy.get("service.photo.takePhoto")) }
                OutlinedButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !busy) { Text(copy.get("service.photo.pickPhoto")) }
            }
            preview?.let { bitmap ->
                Image(bitmap.asImageBitmap(), copy.get("service.photo.preview"), Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit)
                Text(copy.get("service.photo.adjustBounds"), style = MaterialTheme.typography.labelLarge)
                // Opposite edges always stay at least 0.02 apart. For example, with right at 0.30,
                // dragging left to 0.50 stops it at 0.28. The ranges end at 0.98 and 0.02 so this
                // gap still fits at the extremes.
                Text(copy.format("service.photo.left", "percent" to (left * 100).toInt().toString())); Slider(left, { left = it.coerceAtMost(right - 0.02f) }, valueRange = 0f..0.98f)
                Text(copy.format("service.photo.right", "percent" to (right * 100).toInt().toString())); Slider(right, { right = it.coerceAtLeast(left + 0.02f) }, valueRange = 0.02f..1f)
                Text(copy.format("service.photo.top", "percent" to (top * 100).toInt().toString())); Slider(top, { top = it.coerceAtMost(bottom - 0.02f) }, valueRange = 0f..0.98f)
                Text(copy.format("service.photo.bottom", "percent" to (bottom * 100).toInt().toString())); Slider(bottom, { bottom = it.coerceAtLeast(top + 0.02f) }, valueRange = 0.02f..1f)
                OutlinedButton({
                    // This runs on the main thread, unlike the save below. The result replaces the
                    // preview.
                    val rotated = store.crop(bitmap, 0f, 0f, 1f, 1f, 1)
                    preview = rotated
                    // The old bitmap is recycled only when crop returned a different object, so a
                    // bitmap still on screen is never freed.
                    if (rotated !== bitmap) bitmap.recycle()
                    // The bounds are reset because the new image has different axes.
                    left = 0f; top = 0f; right = 1f; bottom = 1f
                }, enabled = !busy) { Text(copy.get("service.photo.rotate")) }
                // Confirm also needs submitEnabled from the caller, on top of not being busy.
                Button({
                    scope.launch { busy = true; error = null
                        // Cropping and saving run on the IO dispatcher, and onSelected is called
                        // back in the composition scope. The cropped copy is recycled even when
                        // saving throws, unless it is the preview bitmap itself.
                        try { onSelected(withContext(Dispatchers.IO) { val cropped = store.crop(bitmap, left, top, right, bottom, 0); try { store.save(cropped) } finally { if (cropped !== bitmap) cropped.recycle() } }) }
                        catch (err: Exception) { error = serviceErrorMessage(copy, err, copy.get("service.photo.saveFailed")) } finally { busy = false }
                    }
                }, Modifier.fillMaxWidth(), enabled = !busy && submitEnabled) { Text(copy.get("service.photo.confirm")) }
            }
        }
        // Shown while a gallery or camera image is being read or a crop is being saved.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onBack) { Text(copy.get("service.photo.backToText")) }
    }
    // Keyed on Unit, so this runs once when the screen leaves composition. It reads preview at
    // that moment, so the latest bitmap is the one recycled.
    DisposableEffect(Unit) { onDispose { preview?.recycle() } }
}
