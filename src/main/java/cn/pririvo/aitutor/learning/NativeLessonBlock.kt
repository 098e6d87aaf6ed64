package cn.pririvo.aitutor.learning

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.materials.LayoutDocument
import cn.pririvo.aitutor.materials.MaterialRenderer
import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
private suspend fun showDirectLessonDocument(
    renderer: MaterialRenderer,
    block: ContentBlock,
    workspace: String,
    width: Int,
    fontSize: Float,
    failed: MutableState<Boolean>,
    document: MutableState<LayoutDocument?>
) {
    val latest = renderer.layout(listOf(block), workspace, width, fontSize = fontSize)
    try {
        if (latest.errors.isEmpty()) {
            document.value = latest
            // Suspends until the caller cancels, so failed is only set when layout reported
            // errors.
            awaitCancellation()
        }
        failed.value = true
    } finally {
        // NonCancellable lets release suspend even after cancellation, so the layout is released
        // on every exit.
        withContext(NonCancellable) { renderer.release(latest) }
    }
}
