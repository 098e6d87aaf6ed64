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
 * Chat screen. Conversation data comes from the model; menu, preview, picker and intent selection
 * are local UI state and reset when this leaves composition.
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
    // Recomposes on every emission of the model's state.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // While no task exists, a chosen intent is only recorded here as a pre-agreement; the chip and
    // composer options keep reading intent.
    var intentName by remember { mutableStateOf(StudyIntent.LearnNew.name) }
    // Drives the composer options below and is the chip's value until a task exists. Set by a
    // pending intent, or by a selection made while a task exists.
    var intent by remember { mutableStateOf(StudyIntent.LearnNew) }
    var pickerOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var previewOpen by remember { mutableStateOf(false) }
    // Keyed on pendingIntent, so this reruns only when that value changes. A null value leaves the
    // current choice untouched.
    LaunchedEffect(state.pendingIntent) {
        state.pendingIntent?.let { pendingIntent ->
            // Apply the intent requested for the opened conversation.
            intent = pendingIntent
            intentName = pendingIntent.name
        }
    }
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
                        // The stored export choice picks which export runs. The menu and the
                        // preview are closed first.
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
                        // With a task, the chip reads state.intent, so this local value only
                        // changes the composer options.
                        intent = selected
                    }
                },
                intent = if (state.taskId == null) intent else state.intent,
            )
        },
        bottomBar = {
            Column {
                // The card shows only when the flag is exactly true. A null action or a null or
                // false flag hides it.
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
                            // Passing true proceeds with the pending external action.
                            Button(
                                onClick = { model.confirmPendingExternalAction(true) },
                                modifier = Modifier.testTag("safety-confirm"),
                            ) { Text(copy.get("safety.confirmation.proceed")) }
                            // Passing false declines the pending external action.
                            Button(
                                onClick = { model.confirmPendingExternalAction(false) },
                                modifier = Modifier.testTag("safety-cancel"),
                            ) { Text(copy.get("safety.confirmation.cancel")) }
                        }
                    }
                }
                // Typing requires a task and an idle model. Sending only requires an idle model
                // and some text, image or PDF in the draft.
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
                    onSend = {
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

// Items of the chat's more-options dropdown menu.
@Composable
private fun ColumnScope.ChatMoreMenuItems(
    copy: UiCopy,
    state: LearningUiState,
    model: LearningViewModel,
    previewOpen: Boolean,
    onPreviewToggle: () -> Unit,
    onExportAsset: (AssetRef) -> Unit,
    onMenuDismiss: () -> Unit,
    onProviderClick: () -> Unit,
    onExportImageClick: () -> Unit,
    onFollowUpClick: () -> Unit,
    onOpenHistory: () -> Unit,
    intent: StudyIntent,
    onIntentSelected: (StudyIntent) -> Unit,
) {
    // The menu is dismissed before the picker opens, so the two never show together. Disabled
    // while a reply is in progress.
    DropdownMenuItem(
        text = { Text(copy.get("model.picker.title")) },
        onClick = {
            onMenuDismiss()
            onProviderClick()
        },
        modifier = Modifier.testTag("chat-more-models"),
        enabled = !state.busy,
    )

    // 会话记录：点开先收起菜单，再交给父级切到记录区。
    DropdownMenuItem(
        text = { Text(copy.get("shell.history.entry")) },
        onClick = {
            onMenuDismiss()
            onOpenHistory()
        },
        modifier = Modifier.testTag("history-entry"),
        enabled = !state.busy,
    )
    HorizontalDivider()

    // Uses the same rule as the top bar: the local intent before a task exists, the model's intent
    // after.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Before a task exists, the chip shows the pre-selected intent.
        val effectiveIntent = if (state.taskId == null) intent else state.intent
        IntentModeChip(
            copy = copy,
            current = effectiveIntent,
            enabled = !state.busy,
            onSelect = onIntentSelected,
        )
    }
    // The phase label is shown whether or not a task exists.
    Text(
        text = phaseChipLabel(copy, state.phase),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelMedium,
    )

    // Export and follow-up entries only exist once the conversation has a task.
    if (state.taskId != null) {
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text(copy.get("chat.export.imageAction")) },
            onClick = onExportImageClick,
            modifier = Modifier.testTag("chat-more-export-image"),
            enabled = !state.busy,
        )

        // Unlike the other items, this toggle stays enabled while busy and does not dismiss the
        // menu, so the preview opens inline below it.
        DropdownMenuItem(
            text = { Text(copy.get("chat.export.preview")) },
            onClick = onPreviewToggle,
            modifier = Modifier.testTag("chat-more-export-preview"),
        )
        // The preview renders inside the dropdown, directly under its toggle.
        if (previewOpen) {
            ExportPreview(copy, state, model, onExportAsset)
        }

        // Follow-up needs both a task and state.canFollowUp.
        if (state.canFollowUp) {
            DropdownMenuItem(
                text = { Text(copy.get("chat.action.followUp")) },
                onClick = onFollowUpClick,
                modifier = Modifier.testTag("chat-more-follow-up"),
                enabled = !state.busy,
            )
        }
    }
}
