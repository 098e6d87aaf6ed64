package cn.pririvo.aitutor.capture

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import kotlinx.coroutines.CoroutineScope

/**
 * Same forwarding as CaptureImportCallback: every uri list goes unchanged to importUris with the
 * held states.
 */
internal class CameraImportCallback(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val copy: UiCopy,
    private val controller: CaptureController,
    private val draft: MutableState<RecognitionDraft?>,
    private val version: MutableIntState,
    private val message: MutableState<String>,
    private val error: MutableState<String?>,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        importUris(scope, busy, copy, controller, draft, version, message, error, uris)
    }
}
