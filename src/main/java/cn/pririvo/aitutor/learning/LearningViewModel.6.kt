package cn.pririvo.aitutor.learning

import android.util.Log

import androidx.lifecycle.ViewModel

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.exam.examTaskIds
import cn.pririvo.aitutor.skill.api.SkillRef

import java.io.Closeable

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class LearningViewModel : ViewModel() {
  private lateinit var graph: AppGraph
  private lateinit var workspaceId: String
  private var selected: String? = null
  private var parent: String? = null
  private lateinit var scope: CoroutineScope
  private lateinit var mutable: MutableStateFlow<LearningUiState>
  private lateinit var composerMutable: MutableStateFlow<ChatComposerState>
  private lateinit var coordinator: TeachingCoordinator
  private lateinit var state: StateFlow<LearningUiState>
  private lateinit var solverReady: () -> Boolean
  private lateinit var questionFlow: InlineQuestionFlow
  private var photoRecognition: ((SkillRef) -> RecognitionService)? = null

  // Attaches the selected crops of a confirmed capture from this workspace to the composer.
  fun attachConfirmed(ref: RecordRef, refreshAfter: Boolean): Boolean {
    if (state.value.busy || ref.kind !in setOf("question", "submission")) return false
    val envelope = runCatching { graph.records.read(workspaceId, ref) }.getOrNull() ?: return false
    if (envelope.workspaceId != workspaceId || envelope.payload["confirmed"] != JsonPrimitive(true)) return false
    val taskId = envelope.taskId ?: return false
    // Rejects a capture for a different selected task, and, under a parent, one whose task is the
    // parent or already has a task record.
    if (selected != null && selected != taskId || parent != null && (parent == taskId || graph.records.current(workspaceId, "task", taskId) != null)) return false
    val pages = runCatching {
      Json.decodeFromJsonElement<List<PhotoPage>>(envelope.payload.getValue("pages"))
    }.getOrNull() ?: return false
    if (pages.isEmpty() || pages.any {
        it.selected.workspaceId != workspaceId || it.original.workspaceId != workspaceId
      }) return false
    val current = composerMutable.value
    // The first attachment selects the task and saves an empty composer for the unselected state.
    if (selected == null) {
      selected = taskId
      persistSelection()
      graph.chatSessions.saveComposer(workspaceId, null, parent, ChatComposerState())
    }
    // New page ids are appended sorted by id, after any assets already in the draft.
    saveComposer(current.text, current.assetIds + pages.sortedBy { it.selected.id }.map { it.selected.id })
    if (refreshAfter) refresh()
    return true
  }

  private var operation: Job? = null
  private var stopping = false

  private fun action(
    onAccepted: () -> Unit = {},
    keepAlive: Boolean = false,
    deliver: Boolean = true,
    block: suspend () -> Unit,
  ): Boolean {
    // The job starts lazily, only after protection is acquired and `busy` is published.
    if (stopping || operation?.isActive == true) return false
    val protection = Ref.ObjectRef<Closeable?>()
    // Lazy start lets protection and onAccepted fail and cancel the job before its body has run.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      try {
        try {
          block()
          if (deliver) deliverTurn()
        } finally {
          // Flush failures are swallowed so they cannot replace an exception thrown by block or
          // deliverTurn.
          if (keepAlive) runCatching { coordinator.flushModel() }
        }
      } catch (thrown: Throwable) {
        // Cancellation is rethrown rather than reported, so a stopped operation shows no generic
        // error.
        if (thrown is CancellationException) throw thrown
        mutable.update {
          it.copy(
            busy = false,
            keepAlive = false,
            error = graph.uiCopy["chat.error.generic"],
          )
        }
      } finally {
        if (keepAlive) protection.element?.close()
        // Clears the slot only if it still holds this job, so a finishing job never drops the
        // reference to a later operation.
        if (coroutineContext[Job] === operation) operation = null
      }
    }
    operation = job
    if (keepAlive && (solverReady() || graph.models.selected(ModelRole.VISION) != null || photoRecognition != null)) {
      try {
        protection.element = graph.generation.acquire(job)
      } catch (thrown: Exception) {
        // The job never started; clearing operation lets the next action be accepted.
        job.cancel()
        operation = null
        mutable.update { it.copy(error = graph.uiCopy["chat.error.generic"]) }
        Log.w("GenerationService", "Background protection could not start", thrown)
        return false
      }
    }
    try {
      onAccepted()
    } catch (thrown: Exception) {
      // Busy has not been published yet, so releasing protection and cancelling is enough before
      // the exception reaches the caller.
      protection.element?.close()
      job.cancel()
      operation = null
      throw thrown
    }
    // Begin the model round synchronously before the launch body receives control.
    coordinator.modelStream.roundStarted()
    mutable.update { it.copy(error = null, busy = true, keepAlive = keepAlive) }
    job.start()
    return true
  }

  // Acknowledges pending records while the selected task awaits display, for at most 32 rounds.
  private suspend fun deliverTurn() {
    val task = selected ?: return
    repeat(32) {
      coroutineContext.ensureActive()
      val records = graph.records.records(workspaceId).toList()
      if (task in records.examTaskIds()) return
      val current = records.singleOrNull { it.ref.kind == "task" && it.ref.id == task } ?: return
      if (current.payload["status"] != JsonPrimitive("AWAITING_DISPLAY")) return
      val pending =
        current.payload["pending"]?.let { Json.decodeFromJsonElement<List<RecordRef>>(it) }
          ?: emptyList()
      if (pending.isEmpty()) return
      read()
      coordinator.acknowledgePublished(task, pending)
      read()
    }
    // Thrown inside the action job, so it surfaces as the generic chat error.
    error("Publication continuation limit exceeded")
  }

  fun refresh() = action { read() }

  fun newTask() {
    // Taken before onAccepted resets selected and parent.
    val photoScope = photoScope()
    action(
      onAccepted = {
        selected = null
        parent = null
        setResponse("MESSAGE")
        persistSelection()
        loadComposer()
        val retained = state.value
        mutable.value = LearningUiState(
          progress = graph.uiCopy["chat.progress.idle"],
          tasks = retained.tasks,
          captures = retained.captures,
          stage = retained.stage,
          grade = retained.grade,
        )
      },
    ) {
      questionFlow.queues.deselect(workspaceId)
      questionFlow.close(photoScope)
      read()
    }
  }
}
