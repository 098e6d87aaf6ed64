/*
 * Receives the result of a CameraX capture saved to a file and passes it on only while the screen
 * is still attached.
 */
package cn.pririvo.aitutor.capture

import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.copy.UiCopy
import java.io.File

internal class CameraCaptureCallback(
    private val onCaptured: (Uri) -> Unit,
    private val file: File,
    private val attached: MutableState<Boolean>,
    private val taking: MutableState<Boolean>,
    private val onFailure: (String) -> Unit,
    private val copy: UiCopy,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        if (attached.value) {
            taking.value = false
            onCaptured(Uri.fromFile(file))
        } else {
            // Once detached, nothing will use the photo, so the saved file is removed.
            file.delete()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // The file is removed on every error; only an attached screen clears taking and gets the
        // failure text.
        file.delete()
        if (attached.value) {
            taking.value = false
            onFailure(copy.get("capture.camera.failed"))
        }
    }
}
