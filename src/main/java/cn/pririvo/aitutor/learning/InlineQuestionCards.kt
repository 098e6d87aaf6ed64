/*
 * Renders two inline chat panels from LearningUiState: a card for reviewing recognised photo
 * questions, and a question queue with per-item and queue-wide controls. Each composable returns
 * early and draws nothing when its part of the state is null. The queue also hides itself while a
 * photo review is pending, so the review takes its place. All user actions go to LearningViewModel
 * methods; the only local UI state is the queue's saved expand/collapse flag, and queue-changing
 * buttons are disabled while state.busy is true.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.capture.RecognitionReviewScreen
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.queue.QueueItemStatus
import cn.pririvo.aitutor.skill.api.ContentBlock

/**
 * Wraps RecognitionReviewScreen in a card and sends its confirm, back and confirm-selected
 * callbacks straight to the view model; only the rephoto action is passed back to the caller.
 */
@Composable
fun InlineQuestionReview(
    copy: UiCopy,
    model: LearningViewModel,
    state: LearningUiState,
    onRephoto: () -> Unit,
) {
    // A null photoReview means no review is in progress, so nothing is drawn.
    val review = state.photoReview ?: return
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("inline-photo-review"),
        shape = MaterialTheme.shapes.large,
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            RecognitionReviewScreen(
                draft = review.draft,
                photos = model.graph.photos,
                copy = copy,
                onConfirm = model::confirmLegacyPhotoQuestion,
                onBack = model::cancelPhotoQuestions,
                onConfirmSelected = model::confirmPhotoQuestions,
                onRephoto = onRephoto,
                declareChrome = false,
            )
        }
    }
}

/**
 * Shows the queue as a header toggle, an optional item list and action buttons; the expanded flag
 * is saved under queue.id, so a queue with a new id starts again from its own default.
 */
@Composable
fun InlineQuestionQueue(
    copy: UiCopy,
    model: LearningViewModel,
    state: LearningUiState,
) {
    val queue = state.questionQueue ?: return
    // A pending photo review takes precedence, so the queue is not shown alongside it.
    if (state.photoReview != null) return
    // The list starts expanded while the current item has no task yet.
    val expanded = rememberSaveable(queue.id) { mutableStateOf(queue.currentItem?.taskId == null) }
    // When the queue has no current item, active is null and none of the bottom action buttons are
    // drawn.
    val active = queue.currentItem
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("inline-question-queue"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 0.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = { expanded.value = !expanded.value },
                modifier = Modifier.fillMaxWidth().testTag("question-queue-toggle"),
            ) {
                // minOf caps the shown position at the item count; for example, currentIndex 3
                // with 3 items shows 3 of 3 rather than 4 of 3.
                Text(copy.format("chat.queue.title", "current" to minOf(queue.currentIndex + 1, queue.items.size).toString(), "total" to queue.items.size.toString()))
                Text(if (expanded.value) "⌄" else "›", modifier = Modifier.padding(start = 8.dp))
            }
            // The done message appears whether or not the list is expanded.
            if (queue.completed) {
                Text(copy.get("chat.queue.done"), style = MaterialTheme.typography.bodyMedium)
            }
            if (expanded.value) {
                queue.items.forEachIndexed { index, item ->
                    Column(modifier = Modifier.fillMaxWidth().testTag("queue-item-${item.questionRef.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${index + 1}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        // Question text is looked up by questionRef, and a missing entry renders
                        // as empty text; the click handler does nothing.
                        RichBlock(copy, model.graph, model.workspaceId, ContentBlock.Text(state.queueQuestionTexts[item.questionRef].orEmpty())) {}
                        // This when has no else branch, so any new QueueItemStatus value needs its
                        // own copy key here.
                        val statusKey = when (item.status) {
                            QueueItemStatus.WAITING -> "chat.queue.waiting"
                            QueueItemStatus.ACTIVE -> "chat.queue.active"
                            QueueItemStatus.EXPLAINED -> "chat.queue.explained"
                            QueueItemStatus.SKIPPED -> "chat.queue.skipped"
                            QueueItemStatus.NEEDS_ATTENTION -> "chat.queue.attention"
                        }
                        Text(copy.get(statusKey), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Only waiting items can be moved up or removed.
                        if (item.status == QueueItemStatus.WAITING) {
                            Row(verticalAlignment = Alignment.Top) {
                                TextButton(onClick = { model.moveQueuedQuestion(item.questionRef) }, enabled = !state.busy, modifier = Modifier.testTag("queue-up-${item.questionRef.id}")) { Text(copy.get("chat.queue.up")) }
                                TextButton(onClick = { model.removeQueuedQuestion(item.questionRef) }, enabled = !state.busy, modifier = Modifier.testTag("queue-remove-${item.questionRef.id}")) { Text(copy.get("chat.queue.remove")) }
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
            // The primary button is chosen in order: paused always shows Resume, whatever the
            // status; otherwise WAITING shows Start and EXPLAINED shows Next, while ACTIVE,
            // SKIPPED and NEEDS_ATTENTION show no primary button.
            if (active != null) {
                if (queue.paused) {
                    // Resume and Start both call startQuestionQueue.
                    Button(onClick = model::startQuestionQueue, enabled = !state.busy, modifier = Modifier.testTag("queue-resume")) { Text(copy.get("chat.queue.resume")) }
                } else if (active.status == QueueItemStatus.WAITING) {
                    Button(onClick = model::startQuestionQueue, enabled = !state.busy, modifier = Modifier.testTag("queue-start")) { Text(copy.get("chat.queue.start")) }
                } else if (active.status == QueueItemStatus.EXPLAINED) {
                    // Next passes the current item's ref so the view model can advance past that
                    // specific question.
                    Button(onClick = { model.nextQueueQuestion(active.questionRef) }, enabled = !state.busy, modifier = Modifier.testTag("queue-next")) { Text(copy.get("chat.queue.next")) }
                }
                // Skip and Pause are shown only while the list is expanded and the queue is
                // running, so collapsing the list hides them.
                if (expanded.value && !queue.paused) {
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { model.skipQueueQuestion(active.questionRef) }, enabled = !state.busy, modifier = Modifier.testTag("queue-skip")) { Text(copy.get("chat.queue.skip")) }
                        TextButton(onClick = model::pauseQuestionQueue, enabled = !state.busy, modifier = Modifier.testTag("queue-pause")) { Text(copy.get("chat.queue.pause")) }
                    }
                }
            }
        }
    }
}
