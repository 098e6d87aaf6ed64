package cn.pririvo.aitutor.capture

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.QuestionSelection
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.ScreenChrome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The multi-page capture of a question or an answer: pages are added from the camera or the album,
 * cropped, reordered or removed, recognized together and confirmed in the review. The draft lives
 * in [CaptureController], so it survives leaving the screen.
 */
@Composable
fun CaptureScreen(
    graph: AppGraph,
    workspace: String,
    purpose: CapturePurpose,
    initialTarget: RecordRef? = null,
    onSaved: (List<RecordRef>) -> Unit,
    onBack: () -> Unit,
) {
    val copy = graph.uiCopy
    val scope = rememberCoroutineScope()
    val controller = remember(workspace, purpose) { CaptureController(workspace, purpose, graph.records, graph.photos) }
    val busy = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf<RecognitionDraft?>(null) }
    val version = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    var camera by remember { mutableStateOf(false) }
    var cropping by remember { mutableStateOf<Int?>(null) }
    var pageIndex by remember { mutableIntStateOf(0) }
    LaunchedEffect(controller, initialTarget) {
        try {
            withContext(Dispatchers.IO) {
                if (initialTarget != null) linkInitialTarget(graph, workspace, initialTarget, controller, copy)
                // A recognition saved with the current pages is shown again.
                controller.recognitionRef()?.let { graph.recognition.load(workspace, it) }
            }?.let { draft.value = it }
            version.intValue += 1
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            showFailure(error, message, (cause as? IllegalArgumentException)?.message ?: copy.get("capture.notice.linkFailed"))
        }
    }
    val state by produceState<Triple<List<PhotoPage>, RecordEnvelope?, List<RecordEnvelope>>>(Triple(emptyList(), null, emptyList()), controller, version.intValue) {
        value = withContext(Dispatchers.IO) {
            val target = controller.linkedTarget()?.let { runCatching { graph.records.read(workspace, it) }.getOrNull() }
            val targets = if (purpose == CapturePurpose.ANSWER) SubmissionLinker(graph.records).availableTargets(workspace) else emptyList()
            Triple(controller.pages(), target, targets)
        }
    }
    val (pages, target, targets) = state
    // Runs one change of the capture off the main thread; any change makes the shown draft stale.
    fun <T> perform(failure: String, change: () -> T, done: (T) -> Unit) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { change() }
                draft.value = null
                version.intValue += 1
                done(result)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                showFailure(error, message, copy.get(failure))
            } finally {
                busy.value = false
            }
        }
    }
    fun edit(change: () -> Unit) = perform("capture.notice.saveFailed", change) {}
    // A confirmed capture is done, so the draft's pages are cleared.
    fun confirm(save: () -> List<RecordRef>) = perform("capture.notice.saveFailed", { save().also { controller.clear() } }) { refs ->
        message.value = copy.get(if (purpose == CapturePurpose.ANSWER) "capture.answerSaved" else "capture.questionSaved")
        onSaved(refs)
    }
    val title = copy.get(if (purpose == CapturePurpose.ANSWER) "capture.title.answer" else "capture.title.question")
    ScreenChrome(title, onBack = onBack)
    val current = draft.value
    val croppedIndex = cropping
    when {
        camera -> CameraCapture(
            copy,
            onImage = {
                camera = false
                CaptureImportCallback(scope, busy, copy, controller, draft, version, message, error)(listOf(it))
            },
            onError = {
                camera = false
                showFailure(error, message, it)
            },
            onCancel = { camera = false },
        )
        croppedIndex != null && croppedIndex in pages.indices -> CropScreen(
            graph.photos,
            workspace,
            pages[croppedIndex].selected,
            copy,
            onReplace = { cropping = null; edit { controller.replace(croppedIndex, it) } },
            onCancel = { cropping = null },
            onConfirm = { cropping = null; edit { controller.replace(croppedIndex, graph.photos.transform(workspace, pages[croppedIndex].original, 0f, 0f, 1f, 1f, 0)) } },
        )
        current != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RecognitionReviewScreen(
                draft = current,
                photos = graph.photos,
                copy = copy,
                onConfirm = { edits -> confirm { listOf(graph.recognition.confirm(current, edits)) } },
                onBack = { draft.value = null },
                onConfirmSelected = { selections: List<QuestionSelection> -> confirm { graph.recognition.confirmSelected(current, selections) } }
                    .takeIf { current.purpose == CapturePurpose.QUESTION },
                onRephoto = { draft.value = null; camera = true },
                declareChrome = false,
            )
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        else -> CapturePages(
            graph, copy, workspace, purpose, pages, pageIndex, { pageIndex = it }, target, targets, busy.value, message.value, error.value,
            onCamera = { camera = true },
            onAlbum = CaptureImportCallback(scope, busy, copy, controller, draft, version, message, error),
            onCrop = { cropping = it },
            onMoveUp = { index -> edit { controller.move(index, index - 1) } },
            onRemove = { index -> edit { controller.remove(index) } },
            onLink = { record -> perform("capture.notice.linkFailed", { controller.link(record.taskId, record.ref) }) {} },
            onRecognize = {
                busy.value = true
                error.value = null
                message.value = copy.get("capture.busy")
                scope.launch { recognizeCapture(controller, copy, graph.recognition, workspace, purpose, draft, error, message, busy) }
            },
        )
    }
}

@Composable
private fun CapturePages(
    graph: AppGraph,
    copy: UiCopy,
    workspace: String,
    purpose: CapturePurpose,
    pages: List<PhotoPage>,
    pageIndex: Int,
    onPageChange: (Int) -> Unit,
    target: RecordEnvelope?,
    targets: List<RecordEnvelope>,
    busy: Boolean,
    message: String,
    error: String?,
    onCamera: () -> Unit,
    onAlbum: (List<Uri>) -> Unit,
    onCrop: (Int) -> Unit,
    onMoveUp: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onLink: (RecordEnvelope) -> Unit,
    onRecognize: () -> Unit,
) {
    val album = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(8), onAlbum)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(copy.get("capture.hint.limits"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onCamera, enabled = !busy) { Text(copy.get("capture.openCamera")) }
            OutlinedButton(
                { album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !busy,
                modifier = Modifier.testTag("capture-album"),
            ) { Text(copy.get("capture.album")) }
        }
        if (pages.isNotEmpty()) {
            val index = pageIndex.coerceIn(pages.indices)
            PhotoPageReview(graph.photos, copy, workspace, pages, index, onPageChange)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ onCrop(index) }, enabled = !busy) { Text(copy.get("capture.page.crop")) }
                OutlinedButton({ onMoveUp(index) }, enabled = !busy && index > 0) { Text(copy.get("capture.page.moveUp")) }
                OutlinedButton({ onRemove(index) }, enabled = !busy) { Text(copy.get("capture.page.remove")) }
            }
        }
        if (purpose == CapturePurpose.ANSWER) {
            val linked = target?.payload?.get("questionText")?.jsonPrimitive?.contentOrNull ?: target?.ref?.id
            Text(copy.get("capture.linked.label") + "：" + (linked ?: copy.get("capture.linked.none")))
            Text(copy.get("capture.linked.hint"))
            targets.filter { it.ref != target?.ref }.forEach { record ->
                val text = record.payload["questionText"]?.jsonPrimitive?.contentOrNull ?: record.ref.id
                OutlinedButton({ onLink(record) }, enabled = !busy) { Text(copy.get("capture.linked.action") + "：" + text.take(80)) }
            }
        }
        Button(onRecognize, enabled = !busy && pages.isNotEmpty(), modifier = Modifier.testTag("capture-recognize")) { Text(copy.get(if (busy) "capture.busy" else "capture.sendSelected")) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (error == null && message.isNotBlank()) Text(message, Modifier.testTag("capture-message"))
    }
}
