package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

// Chat transcript with the retry, resume and scroll-to-latest controls, followed by the
// knowledge and practice cards.
@Composable
private fun Discussion(
  copy: UiCopy,
  model: LearningViewModel,
  state: LearningUiState,
  modifier: Modifier,
  teacherOnly: Boolean = false,
  onDisplayed: (cn.pririvo.aitutor.core.records.RecordRef) -> Unit,
  onPracticeStart: () -> Unit,
  practiceReady: Boolean,
  onExam: (String) -> Unit,
  onConfigureModel: (() -> Unit)? = null,
  onChooseModel: (() -> Unit)? = null,
  onPreparePhotoSend: ((String, StudyIntent, List<String>, RecordRef) -> Unit)? = null,
  onRephoto: () -> Unit = {},
) {
  val scroll = rememberScrollState()
  // Each question session starts following the latest message. Once the learner scrolls away,
  // following stops until they choose the latest-message button.
  val followLatest = remember(state.taskId) { mutableStateOf(true) }
  // Shared by both programmatic scroll paths, so the watcher can tell a learner's drag apart from
  // our own scrolling.
  val autoScrolling = remember { mutableStateOf(false) }
  // Keyed on the scroll state only, so this watcher outlives task changes. Our own scrollTo calls
  // also set isScrollInProgress, which is why they raise autoScrolling first.
  LaunchedEffect(scroll) {
    snapshotFlow { scroll.isScrollInProgress }.collect { moving ->
      // Ignore our own programmatic movement; a drag or fling by the learner stops following.
      if (moving && !autoScrolling.value) followLatest.value = false
    }
  }
  LaunchedEffect(state.taskId) {
    // Content growth, such as a streaming reply, keeps the latest message in view while following.
    snapshotFlow { scroll.maxValue }.collect { maxValue ->
      if (followLatest.value) {
        autoScrolling.value = true
        try {
          scroll.scrollTo(maxValue)
        } finally {
          autoScrolling.value = false
        }
      }
    }
  }
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
      // The title shows only when nothing else would fill the transcript.
      if (state.messages.isEmpty() && state.photoReview == null && state.questionQueue == null && !state.photoRecognizing && !state.photoRetryAvailable) {
        Text(copy.get("chat.empty.title"), style = MaterialTheme.typography.headlineSmall)
      }
      // In teacher-only mode, messages whose role is missing or not exactly "teacher" are dropped.
      state.messages
        .filter { !teacherOnly || it.payload["role"] == JsonPrimitive("teacher") }
        .forEach { envelope ->
        key(envelope.ref) {
          // Remembered per model and action so the callback stays the same across recompositions.
          // The busy check reads the model at click time, not this composition's snapshot.
          MessageCard(copy, model.graph, model.workspaceId, envelope, onDisplayed, onConfigure = onConfigureModel?.let { action -> remember(model, action) { { if (!model.state.value.busy) action() } } }, configureEnabled = !state.busy)
        }
      }
      InlineQuestionReview(copy, model, state, onRephoto)
      InlineQuestionQueue(copy, model, state)
      TeacherStreamBubble(copy, model.graph, model.workspaceId, state.teacherStream)
      if (state.photoRetryAvailable && !state.busy) TextButton({ model.retryPhotoQuestions() }, Modifier.padding(top = 12.dp).testTag("chat-photo-retry")) { Text(copy.get("chat.retry")) }
      // A missing body becomes an empty string. assetIds must be present as an array of
      // primitives.
      state.pendingPhotoInput?.takeIf { !state.busy && !state.modelRequired }?.let { candidate ->
        TextButton({ onPreparePhotoSend?.invoke((candidate.payload["body"] as? JsonElement)?.jsonPrimitive?.content.orEmpty(), state.intent, (candidate.payload.getValue("assetIds") as JsonElement).jsonArray.map { it.jsonPrimitive.content }, candidate.ref) }, Modifier.testTag("chat-photo-resume")) { Text(copy.get("chat.photo.review")) }
      }
      // Hidden while a photo retry is offered, so only one recovery button shows.
      if (!state.busy && state.interrupted && !state.photoRetryAvailable) TextButton({ model.resumeInterrupted() }, Modifier.padding(top = 12.dp).testTag("chat-interrupted-continue")) { Text(copy.get("chat.interrupted.continue")) }
      state.error?.takeIf { !state.busy && !state.modelRequired }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      if (state.missingSkill && !state.busy) Text(copy.get("chat.continuation.body"))
      // Only the first message whose examRef decodes gets a button. Messages with an absent or
      // undecodable examRef are skipped.
      state.messages.firstNotNullOfOrNull { runCatching { Json.decodeFromJsonElement<RecordRef>((it.payload["examRef"] ?: return@runCatching null)).id }.getOrNull() }?.let { id ->
        Button(onClick = { onExam(id) }, modifier = Modifier.testTag("exam-resume")) { Text(copy.get("chat.exam.resume")) }
      }
      if (state.knowledge.isNotEmpty()) KnowledgeCard(copy, state.knowledge)
      if (state.practiceCount > 0) PracticeCard(copy, state.practiceCount, practiceReady, onPracticeStart)
    }
    // Scroll values are in pixels. With maxValue 1000 and value 970 the gap is 30, so the button
    // stays hidden near the bottom.
    if (!followLatest.value && scroll.maxValue - scroll.value > 40) FilledTonalButton({ followLatest.value = true }, Modifier.align(Alignment.BottomCenter).padding(8.dp).testTag("chat-scroll-latest")) { Text(copy.get("chat.latest")) }
    // The maxValue flow emits only when the content size changes, so turning following back on
    // needs its own jump to the bottom.
    LaunchedEffect(followLatest.value) {
      if (!followLatest.value) return@LaunchedEffect
      autoScrolling.value = true
      try {
        scroll.scrollTo(scroll.maxValue)
      } finally {
        autoScrolling.value = false
      }
    }
  }
}

@Composable
private fun KnowledgeCard(copy: cn.pririvo.aitutor.copy.UiCopy, points: List<KnowledgePoint>) {
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(copy.get("chat.knowledge.title"), style = MaterialTheme.typography.titleMedium)
      points.forEach { point -> Text(point.title, style = MaterialTheme.typography.bodyMedium); Text(point.summary) }
    }
  }
}

@Composable
private fun PracticeCard(copy: cn.pririvo.aitutor.copy.UiCopy, count: Int, ready: Boolean, onPractice: () -> Unit) {
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(copy.get("chat.practice.title"), style = MaterialTheme.typography.titleMedium)
      Text(copy.get("chat.practice.body"))
      Button(onClick = onPractice, enabled = ready, modifier = Modifier.testTag("chat-practice-start")) { Text(copy.get(if (ready) "chat.practice.start" else "chat.practice.pending")) }
    }
  }
}
