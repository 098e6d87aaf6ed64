/*
 * Renders a learning chat screen from a LearningViewModel: a top bar with menu and export actions,
 * a bottom bar holding an optional safety-confirmation card above the composer, and a scrolling
 * message list. The model's state flow is collected once, and every child reads that snapshot
 * while user actions go back as model calls. Only UI flags and the chosen study intent are kept in
 * remembered local state. A pending intent published in state is copied into that local intent
 * whenever it changes.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * photoMaxBytes is passed unchanged to the composer and, converted to Int, as the argument of
 * pickImages.
 */
@Composable
fun LearningScreen(
    model: LearningViewModel,
    copy: UiCopy,
    photoMaxBytes: Long,
    pickImages: suspend (Int) -> List<PickedImage>,
    modifier: Modifier = Modifier,
    // Opens the conversation history from the chat's more-options menu.
    onOpenHistory: () -> Unit = {},
):
    Unit {
    // collectAsState recomposes the screen on each emission, so every lambda below reads the
    // latest state snapshot when it runs.
    val state by model.state.collectAsState()
    // Coroutines launched here for image picking are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Both values start at LearnNew and persist across recompositions only, because remember
    // rather than rememberSaveable holds them.
    var intentName by remember { mutableStateOf(StudyIntent.LearnNew.name) }
    var intent by remember { mutableStateOf(StudyIntent.LearnNew) }
    var pickerOpen by remember { mutableStateOf(false) }
    // menuOpen and previewOpen are handed to the top bar together with callbacks that set or flip
    // them.
    var menuOpen by remember { mutableStateOf(false) }
    var previewOpen by remember { mutableStateOf(false) }
    // Keyed on pendingIntent, the effect reruns only when that value changes; a null value leaves
    // the local intent untouched.
    LaunchedEffect(state.pendingIntent) {
        state.pendingIntent?.let { pendingIntent ->
            // Apply the intent requested for the opened conversation.
            intent = pendingIntent
            intentName = pendingIntent.name
        }
    }
    // Insets come from safeDrawing, and the content padding passed to the body keeps the message
    // list clear of both bars.
    Scaffold(
        modifier = modifier,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            ChatTopBar(
                copy = copy,
                state = state,
                model = model,
                menuOpen = menuOpen,
                onMenuExpandedChange = { menuOpen = it },
                onMenuDismiss = { menuOpen = false },
                onProviderClick = { pickerOpen = true },
                onOpenHistory = onOpenHistory,
                onExportImageClick = {
                    menuOpen = false
                    previewOpen = false
                    when (state.exportChoice) {
                        // The menu and preview are both closed before dispatching, and
                        // state.exportChoice picks which export the model runs.
                        ExportChoice.Complete -> model.exportComplete()
                        ExportChoice.Progress -> model.exportProgress()
                    }
                },
                onExportPreviewClick = { previewOpen = !previewOpen },
                previewOpen = previewOpen,
                onExportAsset = model::recordExported,
                onFollowUpClick = {
                    menuOpen = false
                    model.followUp()
                },
                onIntentSelected = { selected ->
                    menuOpen = false
                    if (state.taskId == null) {
                        // Without a task the selection is only a pre-agreement, not the current stage.
                        intentName = selected.name
                    } else {
                        // With a task, the top bar displays state.intent rather than this local
                        // value, but the composer options below are still built from the local
                        // intent.
                        intent = selected
                    }
                },
                intent = if (state.taskId == null) intent else state.intent,
            )
        },
        bottomBar = {
            Column {
                // Comparing with true makes a null action or a null flag hide the card.
                if (state.pendingExternalAction?.requireExplicitUserInstruction == true) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .testTag("safety-confirmation-card"),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(copy.get("safety.confirmation.title"))
                            Text(copy.get("safety.confirmation.body"))
                            // The proceed button passes true and the cancel button passes false;
                            // the same model call handles both outcomes.
                            Button(
                                onClick = { model.confirmPendingExternalAction(true) },
                                modifier = Modifier.testTag("safety-confirm"),
                            ) { Text(copy.get("safety.confirmation.proceed")) }
                            Button(
                                onClick = { model.confirmPendingExternalAction(false) },
                                modifier = Modifier.testTag("safety-cancel"),
                            ) { Text(copy.get("safety.confirmation.cancel")) }
                        }
                    }
                }
                // Typing needs a task and an idle model, while sending also needs content: blank
                // text with one staged image still enables send. The error is looked up as a copy
                // key, so a null error shows nothing. Composer options follow the local intent,
                // the phase and the staged image count. Picked images are stitched and staged
                // after the picker returns from Dispatchers.Default. The message list's prefill
                // callback reuses useSuggestedAction.
                ComposerBar(
                    copy = copy,
                    text = state.draftText,
                    enabled = !state.busy && state.taskId != null,
                    sendEnabled = !state.busy && (
                        state.draftText.isNotBlank() ||
                        state.draftImages.isNotEmpty() ||
                        state.draftPdfs.isNotEmpty()
                        ),
                    busy = state.busy,
                    error = state.error?.let(copy::get),
                    options = intent.composerOptions(phase = state.phase, draftImageCount = state.draftImages.size),
                    draftImages = state.draftImages,
                    photoMaxBytes = photoMaxBytes,
                    onTextChange = model::updateDraft,
                    onSend = model::send,
                    onPickImages = {
                        scope.launch {
                            // Picking runs off the UI thread; the picked images are stitched before staging.
                            model.stageImages(stitchSelection(withContext(Dispatchers.Default) { pickImages(photoMaxBytes.toInt()) }, copy))
                        }
                    },
                    onAttachPdf = model::stagePdfs,
                    onAttachImages = model::stageImages,
                    onRemoveImage = model::removeDraftImage,
                    onSuggestedAction = model::useSuggestedAction,
                    stopEnabled = state.canStop,
                    stopped = state.stopped,
                    onStop = model::stopGeneration,
                )
            }
        },
    ) { padding ->
        ChatScrollColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            messages = state.messages,
            copy = copy,
            onPrefillDraft = model::useSuggestedAction,
            onExportImproved = {}
        )
    }
}
