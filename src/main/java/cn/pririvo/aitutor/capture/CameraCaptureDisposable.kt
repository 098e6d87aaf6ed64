/*
 * Tears down the camera when its Compose effect leaves. It marks the effect disposed and detaches
 * the screen so that pending capture callbacks drop their results. It then unbinds the preview and
 * capture use cases.
 */
package cn.pririvo.aitutor.capture

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class CameraCaptureDisposable(
    private val disposed: Ref.BooleanRef,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val previewUseCase: Preview,
    private val capture: ImageCapture,
    private val attached: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        attached.value = false
        // If no provider has been stored yet, nothing is unbound.
        provider.element?.unbind(previewUseCase, capture)
    }
}
