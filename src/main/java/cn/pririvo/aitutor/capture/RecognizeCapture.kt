/*
 * Runs recognition over the controller's pages and linked task on the IO dispatcher. It then
 * reports the result's ref to the controller and publishes the draft.
 */
package cn.pririvo.aitutor.capture

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.recognition.RecognitionService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recognizeCapture(
    controller: CaptureController,
    copy: UiCopy,
    recognition: RecognitionService,
    ws: String,
    purpose: CapturePurpose,
    draft: MutableState<RecognitionDraft?>,
    error: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val value = withContext(Dispatchers.IO) {
            recognition.recognize(ws, controller.pages(), purpose, controller.linkedTask())
        }
        controller.recognized(value.ref)
        draft.value = value
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        showFailure(error, message, copy.get("capture.recognizeFailed"))
    } finally {
        // busy is cleared on every path: success, failure and cancellation.
        busy.value = false
    }
}
