package cn.pririvo.aitutor.capture

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows [text] as the error and announces it as the latest message. */
internal fun showFailure(error: MutableState<String?>, message: MutableState<String>, text: String) {
    error.value = text
    message.value = text
}

/**
 * Imports the picked images as new pages off the main thread; a dismissed picker (no uris) changes
 * nothing. New pages make an earlier recognition stale, so its draft is dropped.
 */
internal fun importUris(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    copy: UiCopy,
    controller: CaptureController,
    draft: MutableState<RecognitionDraft?>,
    version: MutableIntState,
    message: MutableState<String>,
    error: MutableState<String?>,
    uris: List<Uri>,
) {
    if (uris.isEmpty()) return
    busy.value = true
    error.value = null
    message.value = copy.get("capture.busy")
    scope.launch {
        try {
            withContext(Dispatchers.IO) { importUrisTo(controller, uris) }
            draft.value = null
            version.intValue += 1
            message.value = copy.get("capture.imported")
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The import limits carry their own readable message.
            showFailure(error, message, (cause as? IllegalArgumentException)?.message ?: copy.get("capture.notice.importFailed"))
        } finally {
            busy.value = false
        }
    }
}
