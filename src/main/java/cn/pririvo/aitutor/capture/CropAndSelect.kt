/*
 * Runs transformOriginal on the IO dispatcher and passes the result to the caller as a one-page
 * selection. A failure shows the crop error text in the shared error state.
 */
package cn.pririvo.aitutor.capture

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.PhotoPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cropAndSelect(onSelected: (List<PhotoPage>) -> Unit, page: PhotoPage, copy: UiCopy, graph: AppGraph, workspace: String, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val ref = withContext(Dispatchers.IO) { transformOriginal(graph, workspace, page) }
        onSelected(listOf(page.copy(selected = ref)))
    } catch (e: Exception) {
        // Cancellation is rethrown so it is not reported as a crop failure.
        if (e is CancellationException) throw e
        error.value = copy.get("capture.crop.failed")
    } finally { busy.value = false }
}
