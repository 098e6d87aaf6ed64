/*
 * Two composables run a chat photo flow. ChatPhotoPicker gets images from the album, from an
 * injected picker or from the camera. It turns them into pages on the IO dispatcher, then either
 * passes them to onSelected or, for a camera shot, holds the single page for cropping first.
 * ChatPhotoRecognition takes pages and fetches a keyed ChatPhotoRecognitionModel from
 * graph.learningViewModels. It renders that model's state as a spinner, a review screen or an
 * error with retry. Only the pending crop page is saveable; the camera, busy and error flags are
 * plain remembered state and reset on restoration.
 */
package cn.pririvo.aitutor.capture

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.ScreenChrome
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Composable
fun ChatPhotoPicker(
    graph: AppGraph,
    workspace: String,
    entry: CaptureEntry,
    pickImages: ((onUris: (List<Uri>) -> Unit) -> Unit)? = null,
    initialPage: PhotoPage? = null,
    onSelected: (List<PhotoPage>) -> Unit,
    onCancel: () -> Unit,
) {
    val copy = graph.uiCopy
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page being cropped is kept as JSON so it survives state restoration.
    val pending = rememberSaveable { mutableStateOf(initialPage?.let { Json.encodeToString(it) }) }
    // Decoded again on every recomposition; null means no crop is pending, so the camera or album
    // flow is in charge.
    val page = pending.value?.let { Json.decodeFromString<PhotoPage>(it) }
    val camera = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // An empty URI list means the user dismissed the picker, so the whole screen is cancelled.
    // Busy is set before launching so the spinner shows at once.
    fun importPhotos(uris: List<Uri>, crop: Boolean) {
        if (uris.isEmpty()) return onCancel()
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val built = withContext(Dispatchers.IO) { importPages(uris, graph, workspace) }
                // The crop path is only reached from the camera with one URI, so exactly one page
                // is expected. If importPages returns any other count, single() throws and the
                // import-failed notice is shown.
                if (crop) pending.value = Json.encodeToString(built.single()) else onSelected(built)
            } catch (throwable: Exception) {
                // Cancellation is rethrown so that leaving the screen is not reported as a failed
                // import.
                if (throwable is CancellationException) throw throwable
                error.value = copy.get("capture.notice.importFailed")
            } finally {
                // Clears the spinner on success, failure and cancellation alike.
                busy.value = false
            }
        }
    }
    // The system picker allows at most 8 images, and its result goes straight to onSelected
    // without cropping.
    val album = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(8),
    ) { importPhotos(it, false) }
    // A grant flips to the camera branch. A denial sets a notice that the error branch shows with
    // a retry button.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        camera.value = granted
        if (!granted) error.value = copy.get("capture.cameraDenied")
    }
    fun pick() {
        // An injected picker replaces the system launcher completely, and its URIs take the same
        // non-crop import path.
        if (pickImages != null) return pickImages { importPhotos(it, false) }
        album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    fun openCamera() {
        // When permission is already held the camera opens directly, with no prompt and no
        // callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera.value = true
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
    // Runs on first composition and whenever entry changes. It is skipped while a page is pending,
    // so a restored crop is not replaced by a new camera or album launch.
    LaunchedEffect(entry) {
        if (page == null) {
            when (entry) {
                CaptureEntry.CAMERA -> openCamera()
                CaptureEntry.ALBUM -> pick()
            }
        }
    }

    // The question title shows only while the camera is open. Every other state, including album
    // import, uses the crop title.
    ScreenChrome(
        copy.get(if (camera.value) "capture.title.question" else "capture.title.crop"),
        onBack = onCancel,
    )
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Branch order sets priority: a pending crop beats the camera, the camera beats the
        // spinner, and the spinner beats the error. A failed crop's error shows above the crop.
        if (page != null) error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            page != null -> CropScreen(
                imageStore = graph.photos,
                workspace = workspace,
                page = page.selected,
                copy = copy,
                onReplace = { onSelected(listOf(page.copy(selected = it))) },
                onCancel = onCancel,
                onConfirm = {
                    if (busy.value) return@CropScreen
                    busy.value = true
                    scope.launch { cropAndSelect(onSelected, page, copy, graph, workspace, error, busy) }
                },
            )
            // Clearing the camera flag before importing lets the busy branch show the spinner
            // while the shot is imported with crop enabled.
            camera.value -> CameraCapture(
                copy = copy,
                onImage = {
                    camera.value = false
                    importPhotos(listOf(it), true)
                },
                onError = { error.value = it; camera.value = false },
                onCancel = onCancel,
            )
            busy.value -> CircularProgressIndicator(modifier = Modifier.testTag("chat-photo-importing"))
            // Retry reopens the same source the screen was entered with: the camera path rechecks
            // permission, and the album path relaunches the picker.
            error.value != null -> {
                Text(requireNotNull(error.value), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = {
                    error.value = null
                    if (entry == CaptureEntry.CAMERA) openCamera() else pick()
                }) { Text(copy.get("common.retry")) }
            }
        }
    }
}

@Composable
fun ChatPhotoRecognition(
    graph: AppGraph,
    workspace: String,
    pages: List<PhotoPage>,
    purpose: CapturePurpose,
    target: RecordRef?,
    recognition: RecognitionService = graph.recognition,
    onConfirmed: (RecordRef) -> Unit,
    onCancel: () -> Unit,
    operationId: String? = null,
) {
    // A caller-supplied operationId wins. Otherwise a random id is saved and regenerated whenever
    // workspace, pages, purpose or target change.
    val id = operationId ?: rememberSaveable(workspace, pages, purpose, target) { UUID.randomUUID().toString() }
    // The model is keyed by workspace and id in the shared store, so the same id returns the
    // existing model and its state. The factory runs only when no model exists under that key, so
    // later arguments are ignored for an existing key.
    val model = remember(graph, workspace, id) {
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatPhotoRecognitionModel(graph, workspace, pages, purpose, target, recognition) as T
        }
        ViewModelProvider(graph.learningViewModels, factory)
            .get("photo-recognition-$workspace-$id", ChatPhotoRecognitionModel::class.java)
    }
    val state by model.state.collectAsState()
    val copy = graph.uiCopy
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("chat-photo-recognition"),
    ) {
        // Back cancels the model's work before leaving the screen.
        ScreenChrome(copy.get("capture.title.recognize"), onBack = {
            model.cancel()
            onCancel()
        })
        val draft = state.draft
        if (draft != null) RecognitionReviewScreen(
            draft = draft,
            photos = graph.photos,
            copy = copy,
            onConfirm = { edits -> if (!state.saving) model.confirm(edits, onConfirmed) },
            onBack = {
                model.cancel()
                onCancel()
            },
        ) else if (state.error == null) CircularProgressIndicator()
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Retry is offered only before a draft exists. An error after review, such as a failed
            // save, shows below the review without a retry button.
            if (draft == null) TextButton(onClick = model::retry) { Text(copy.get("common.retry")) }
        }
    }
}
