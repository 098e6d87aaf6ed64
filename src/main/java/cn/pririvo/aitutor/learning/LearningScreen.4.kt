package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.capture.CaptureEntry
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.navigation.ChromeSpec
import cn.pririvo.aitutor.navigation.ScreenBackButton
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.ui.UiIcons

// Pauses the running answer, or submits the response; photo sends that need no model go to actionable.
private fun sendResponse(
    paused: Boolean,
    viewModel: LearningViewModel,
    response: String,
    confirmedIntent: StudyIntent,
    pages: List<UseImageContent>,
    actionable: ((String, StudyIntent, List<UseImageContent>, String?) -> Unit)?,
    state: State<LearningUiState>
) {
    if (paused) {
        viewModel.pause()
    } else {
        // The response is marked as an answer to the task only while a task exists and is awaiting
        // input.
        viewModel.setResponse(studentResponseFor(
            response,
            learningScreenLambda5(state).taskId != null && learningScreenLambda5(state).awaitingInput
        ))
        // Outside a task the intent is worked out from the message and the confirmed intent.
        // Inside a task the task's own intent is kept.
        val resolvedIntent =
            if (learningScreenLambda5(state).taskId == null) intentForMessage(response, confirmedIntent) else learningScreenLambda5(state).intent
        // Photo sends go to actionable only when the state needs no model, photoPages finds at
        // least one page and actionable is set. Every other case submits through the view model
        // with the same response, intent and pages.
        if (learningScreenLambda5(state).modelRequired || viewModel.photoPages(
                pages,
                true
            ).isEmpty() || actionable == null
        ) viewModel.submit(response, resolvedIntent, pages) else actionable(
            response,
            resolvedIntent,
            pages,
            null
        )
    }
}

private fun sendContentDescription(copy: UiCopy, paused: Boolean, semantics: SemanticsPropertyReceiver) {
    // paused is true while an answer is running, so the same button is announced as stop.
    semantics.contentDescription = copy.get(if (paused) "chat.stop" else "chat.send")
}

private fun onCameraPicked(
    onMediaAction: (String, CaptureEntry) -> Unit,
    tempName: String,
    pendingCapture: MutableState<String?>
) {
    learningScreenLambda11(pendingCapture, null)
    onMediaAction(tempName, CaptureEntry.CAMERA)
}

private fun onAlbumPicked(
    onMediaAction: (String, CaptureEntry) -> Unit,
    tempName: String,
    pendingCapture: MutableState<String?>
) {
    learningScreenLambda11(pendingCapture, null)
    onMediaAction(tempName, CaptureEntry.ALBUM)
}

private fun onLinkedContinuation(
    viewModel: LearningViewModel,
    retryPending: MutableState<Boolean>,
    fallbackPending: MutableState<Boolean>
) {
    // Retry is cleared before the continuation is prepared, and the fallback is marked pending
    // only after that.
    learningScreenLambda33(retryPending, false)
    viewModel.prepareLinkedContinuation()
    learningScreenLambda18(fallbackPending, true)
}

private fun onCorrectIntent(viewModel: LearningViewModel, intent: StudyIntent, pendingIntent: MutableState<StudyIntent?>) {
    learningScreenLambda36(pendingIntent, null)
    viewModel.correctIntent(intent)
}

/**
 * A busy state always blocks sending. Blank text can still be sent when assets are selected, such
 * as a photo with no caption.
 */
fun canSend(text: String, hasSelectedAssets: Boolean, busy: Boolean): Boolean = !busy && (text.isNotBlank() || hasSelectedAssets)

/**
 * A rejected send keeps the typed text so it is not lost. Only an accepted send clears the
 * composer.
 */
fun composerAfterSend(accepted: Boolean, typed: String): String = if (accepted) "" else typed

@Composable
private fun ChromeFallbackBar(copy: UiCopy, chrome: ChromeSpec, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .testTag("screen-top-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        chrome.onBack?.let { ScreenBackButton(it, copy.get("common.back")) }
        // A weight of 1 lets the title take the free width, which pushes content to the end of the
        // row.
        ScreenTitle(
            chrome.title,
            chrome.subtitle,
            chrome.titleTag,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        content()
    }
}

@Composable
private fun HistoryEntry(copy: UiCopy, onHistory: () -> Unit) {
    // The 48dp minimum keeps the icon at the Material touch-target size.
    IconButton(
        onClick = onHistory,
        modifier = Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .testTag("history-entry")
    ) {
        Icon(UiIcons.history, copy.get("shell.history.entry"))
    }
}

@Composable
private fun ModelUnavailableRow(copy: UiCopy, onSettings: (() -> Unit)?) {
    Row(
        modifier = Modifier.testTag("model-unavailable"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(copy.get("model.error.unavailable"))
        // Without onSettings the row only reports the error and shows no change button.
        onSettings?.let { open ->
            TextButton(
                onClick = open,
                modifier = Modifier.testTag("model-unavailable-change")
            ) { Text(copy.get("model.error.change")) }
        }
    }
}
