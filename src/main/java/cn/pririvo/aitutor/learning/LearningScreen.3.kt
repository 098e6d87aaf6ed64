package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.capture.CaptureEntry
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/** Clears the pending flag and prepares the linked continuation. */
internal fun clearAndPrepareLinked(model: LearningViewModel, pendingLinked: MutableState<Boolean>) {
    pendingLinked.value = false
    model.prepareLinkedContinuation()
}

/** Learning body: goals and discussion side by side on wide screens, the discussion alone otherwise. */
@Composable
private fun renderLearningBody(
    copy: UiCopy,
    model: LearningViewModel,
    pendingDeletes: SnapshotStateMap<RecordRef, Boolean>,
    onAttachRelatedCapture: (() -> Unit)?,
    autoPlayEnabled: Boolean,
    onPlayAudio: ((RecordRef) -> Unit)?,
    onPlayRoleplayLine: (() -> Unit)?,
    onLearnWord: ((RecordRef, String, String, Boolean) -> Unit)?,
    onCaptureForStep: (kind: String, source: CaptureEntry) -> Unit,
    state: State<LearningUiState>,
    showGoals: MutableState<Boolean>,
    rootScope: BoxWithConstraintsScope,
) {
    with(rootScope) {
            // Below 840 dp only the discussion is shown; at exactly 840 dp or more the goals
            // column appears beside it.
            if (maxWidth < 840.dp) {
                // Delete only marks the ref in pendingDeletes; nothing is removed here. Both
                // layouts share this and the same callbacks.
                Discussion(
                    copy,
                    model,
                    state.value,
                    Modifier.fillMaxSize().testTag("learning-phone"),
                    onDelete = { ref: RecordRef -> pendingDeletes[ref] = true },
                    onAttachRelatedCapture = onAttachRelatedCapture,
                    autoPlayEnabled = autoPlayEnabled,
                    onPlayAudio = onPlayAudio,
                    onPlayRoleplayLine = onPlayRoleplayLine,
                    onLearnWord = onLearnWord,
                    onGoals = { showGoals.value = true },
                    onCameraCapture = { onCaptureForStep("QUESTION", CaptureEntry.CAMERA) },
                )
            } else {
                Row(
                    Modifier.fillMaxSize().testTag("learning-tablet"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Goals take 0.4 of the width left after the 12 dp gap, and the discussion
                    // takes 0.6. The column scrolls on its own.
                    Column(
                        modifier = Modifier.weight(0.4f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(copy.get("chat.tablet.goals"), style = MaterialTheme.typography.titleLarge)
                        val teacher = state.value.messages.filterNot {
                            it.payload["role"] == JsonPrimitive("teacher")
                        }
                        teacher.forEach { envelope ->
                            MessageCard(copy, model.graph, model.workspaceId, envelope, {})
                        }
                    }
                    // Headerless, because the goals column beside it already carries the title.
                    Discussion(
                        copy,
                        model,
                        state.value,
                        Modifier.weight(0.6f).fillMaxHeight(),
                        headerless = true,
                        onDelete = { ref: RecordRef -> pendingDeletes[ref] = true },
                        onAttachRelatedCapture = onAttachRelatedCapture,
                        autoPlayEnabled = autoPlayEnabled,
                        onPlayAudio = onPlayAudio,
                        onPlayRoleplayLine = onPlayRoleplayLine,
                        onLearnWord = onLearnWord,
                        onGoals = { showGoals.value = true },
                        onCameraCapture = { onCaptureForStep("QUESTION", CaptureEntry.CAMERA) },
                    )
                }
            }
    }
}

/** Attaches a selected page, otherwise jumps to the confirmed capture of this task that holds it. */
private fun handlePageSelection(
    model: LearningViewModel,
    captureId: String,
    onAttachPage: ((captureId: String) -> Unit)?,
    state: State<LearningUiState>,
    onJumpToPhoto: (RecordRef) -> Unit,
) {
    // An empty result means the id is not a selected page, so it is looked up among the captures
    // instead of attached.
    if (model.photoPages(listOf(captureId), selectedOnly = true).isEmpty()) {
        // Not a selected page: find the confirmed capture whose pages contain it.
        val confirmed = state.value.captures.firstOrNull { envelope: RecordEnvelope ->
            envelope.taskId == state.value.taskId &&
                envelope.payload["confirmed"] == JsonPrimitive(true) &&
                Json.decodeFromJsonElement<List<PhotoPage>>(envelope.payload.getValue("pages"))
                    .any { page: PhotoPage -> page.selected.id == captureId }
        }
        // Only the first matching capture is used. With no match, the selection does nothing.
        confirmed?.let { onJumpToPhoto(it.ref) }
    } else {
        // A null onAttachPage makes the selection do nothing.
        onAttachPage?.invoke(captureId)
    }
}

/** Drops a photo from the draft and saves the composer. */
private fun removeAndSaveComposer(
    model: LearningViewModel,
    text: String,
    draftCaptureIds: List<String>,
    captureId: String,
) {
    // List minus drops only the first equal id. If the id is absent, the same ids are saved again.
    model.saveComposer(text, draftCaptureIds - captureId)
}

/**
 * Runs on every edit and saves the text with the draft photo ids unchanged.
 */
private fun onComposerValueChange(
    model: LearningViewModel,
    draftCaptureIds: List<String>,
    composer: MutableState<TextFieldValue>,
    tfv: TextFieldValue,
) {
    // The field updates first, so typing shows even though a save follows on each keystroke.
    composer.value = tfv
    model.saveComposer(tfv.text, draftCaptureIds)
}
